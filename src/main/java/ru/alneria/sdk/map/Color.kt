package ru.alneria.sdk.map

/**
 * ARGB color representation.
 *
 */
data class Color(val argb: Int = 0xFF000000u.toInt()) {
  /**
   * The default 0xFF000000 is opaque black; the unsigned literal is converted because it exceeds
   * Int.MAX_VALUE.
   */
  companion object
}
