/*
 * Holds start and finish WeekTime values; no ordering between them is enforced here.
 */
package ru.alneria.sdk

data class WeekTimeInterval(
    val startTime: WeekTime,
    val finishTime: WeekTime
){
    companion object{

    }
}
