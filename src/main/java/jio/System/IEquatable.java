/*
 * Generic interface with no members; implementing it adds only a type.
 */
package jio.System;

public interface IEquatable<T> {
}
