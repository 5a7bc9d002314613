package ru.alneria.sdk.traffic

/**
 * Состояние контрола
 */
data class TrafficControlState(
    /**
     * Текущее состояние контрола для отображения/скрытия интерфейса
     */
    val status: TrafficControlStatus = TrafficControlStatus.HIDDEN,
    /**
     * Балл загруженности дорог
     */
    val score: Int?
) {
    /**
     * Score is nullable: null means no score to show, and the control then hides the circle and
     * text.
     */
    companion object {
    }
}
