/*
 * Declares an abstract class with no members.
 */
package com.calroren.deformer;

public abstract class Saver {
}
