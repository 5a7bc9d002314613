/*
 * Pairs a crew type with an optional assigned crew, an active flag and start and finish times, all
 * held in public, mutable fields.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.Date;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import app.crew5.AssignedCrew;

public class CrewSlot {
    public CrewType crewType;
    public boolean active;
    public AssignedCrew crewInfo;
    public Date startTime;
    public Date finishTime;

    /**
     * This constructor leaves active false and leaves the crew and both times null.
     */
    public CrewSlot(CrewType crewType) {
        this.crewType = crewType;
    }

    CrewSlot(CrewType crewType, AssignedCrew crewInfo, Date startTime, Date finishTime,
             boolean active) {
        this.crewType = crewType;
        this.active = active;
        this.crewInfo = crewInfo;
        this.startTime = startTime;
        this.finishTime = finishTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CrewSlot crewSlot = (CrewSlot) o;

        // A null crew type on either side makes the slots unequal even when everything else
        // matches; only the very same instance gets past this with a null type.
        if (crewType == null || crewSlot.crewType == null) return false;

        boolean activeEqual = (active == crewSlot.active);

        // A null time equals only another null time, so a slot with no start never equals a slot
        // that has one.
        boolean startEquals = (startTime != null && crewSlot.startTime != null)
                ? startTime.equals(crewSlot.startTime)
                : (startTime == null && crewSlot.startTime == null);
        boolean finishEquals = (finishTime != null && crewSlot.finishTime != null)
                ? finishTime.equals(crewSlot.finishTime)
                : (finishTime == null && crewSlot.finishTime == null);

        // The assigned crew is not part of the comparison.
        return crewType.getTypeId().equals(crewSlot.crewType.getTypeId()) && activeEqual && startEquals && finishEquals;
    }
}
