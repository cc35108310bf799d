/*
 * Declares a final class with no fields, methods or constructors.
 */
package ru.caltaria.stosps;

public final class EmptyClass {
}
