/*
 * Crew type with id 0 whose estimate always shows; resolveDefaultMapIcon ignores it.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.models;

public class PlaceholderCrewType extends CrewType {

    public PlaceholderCrewType() {
        this.typeId = 0;
    }

    @Override
    public boolean isEstimateVisible() {
        return true;
    }

}
