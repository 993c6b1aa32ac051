// Stand-in for the in-app billing helper's purchase record: the bought item's SKU.
package com.calroren.deformerfree;

public class Purchase {
    String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
