package geo;

import city.City;

/**
 * Stands in for the active city while none is known; crew type filters treat it as matching every
 * type.
 */
public class PlaceholderCity extends City {
}
