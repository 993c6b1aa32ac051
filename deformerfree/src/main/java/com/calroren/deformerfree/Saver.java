/*
 * Declares an empty abstract base class with no members.
 */
package com.calroren.deformerfree;

public abstract class Saver {
}
