/*
 * Declares an empty final class with no fields or methods.
 */
package ru.alneria.sdk.map;

public final class MapPlaceholder {}
