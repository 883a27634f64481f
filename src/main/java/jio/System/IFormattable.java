/*
 * Empty interface with no members, so implementing it adds only a type.
 */
package jio.System;

public interface IFormattable {
}
