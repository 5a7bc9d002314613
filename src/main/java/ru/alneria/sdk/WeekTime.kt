/*
 * Pairs a WeekDay with a DayTime, giving value equality and copy.
 */
package ru.alneria.sdk

data class WeekTime(
    val weekDay: WeekDay,
    val time: DayTime
){
    companion object{

    }
}
