// Stand-in for the in-app billing helper's inventory: the items bought, which here is none.
package com.calroren.deformerfree;

public class Inventory {
    public boolean hasPurchase(String sku) {
        return false;
    }
}
