/*
 * Declares an empty abstract class in this package; it has no members.
 */
package me.quavorix.andtunes;

public abstract class MenuActivity$$ExternalSyntheticApiModelOutline0 {
}
