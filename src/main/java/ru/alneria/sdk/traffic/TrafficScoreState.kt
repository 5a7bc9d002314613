package ru.alneria.sdk.traffic

/**
 * Состояние расчёта балла пробок.
 */
enum class TrafficScoreState(val value: Int) {
    PENDING(0),
    READY(1);

    companion object
}
