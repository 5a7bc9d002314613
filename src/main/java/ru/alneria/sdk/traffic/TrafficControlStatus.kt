/*
 * States of the traffic control, with value codes 0 to 3 in declaration order.
 */
package ru.alneria.sdk.traffic

/**
 * Состояние контрола пробок.
 */
enum class TrafficControlStatus(val value: Int) {
    HIDDEN(0),
    DISABLED(1),
    ENABLED(2),
    LOADING(3);

    companion object
}
