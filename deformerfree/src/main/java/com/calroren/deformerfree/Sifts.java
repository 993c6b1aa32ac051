/*
 * An empty public class with no members and no behaviour.
 */
package com.calroren.deformerfree;

public class Sifts {
}
