/*
 * Declares an empty final class with no fields or methods.
 */
package ru.alneria.sdk;

public final class a_2 {
}
