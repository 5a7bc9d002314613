package ru.alneria.sdk.map

interface TouchEventsObserver {
    /**
     * Notifies that a long touch event occurred
     *
     * @param point Press point
     */
    fun onLongTouch(point: ScreenPoint) {
    }

    /**
     * Notifies that touch event was occurred
     *
     * @param point Press point
     */
    fun onTap(point: ScreenPoint) {
    }

    /**
     * Notifies that a user began to shift the map
     */
    fun onDragBegin(data: DragBeginData) {
    }

    /**
     * Notifies that a user finished dragging process
     */
    fun onDragEnd() {
    }

    /**
     * This method is in force as the user drags.
     *
     * @param point Touch point
     */
    fun onDragMove(point: ScreenPoint) {
    }
}
