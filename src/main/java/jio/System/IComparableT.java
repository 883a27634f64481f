/*
 * Generic interface with no members; the type parameter T is never used inside it.
 */
package jio.System;

public interface IComparableT<T> {
}
