package ru.alneria.sdk.traffic

/**
 * Балл загруженности дорог.
 */
data class TrafficScore(
    /**
     * Состояние расчета балла.
     */
    val state: TrafficScoreState = TrafficScoreState.PENDING,
    /**
     * Балл загруженности дорог.
     */
    val value: Int?
) {
    /**
     * Value may be null, for example while the state is still PENDING.
     */
    companion object {
    }
}
