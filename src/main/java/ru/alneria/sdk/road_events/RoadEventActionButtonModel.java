/*
 * Describes one action button: a fixed icon and name, a highlight and a count exposed as stateful
 * channels, and a click handler.
 */
package ru.alneria.sdk.road_events;

import ru.alneria.sdk.StatefulChannel;

public interface RoadEventActionButtonModel {
    Icon getIcon();

    StatefulChannel<Highlight> getHighlightChannel();

    String getName();

    StatefulChannel<Integer> getCountChannel();

    void onClicked();

    enum Icon {
        Like,
        Dislike
    }

    enum Highlight {
        Positive,
        Negative
    }
}
