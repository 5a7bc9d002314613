package ru.alneria.sdk

import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Продолжительность.
 */
data class Duration(internal val value: Long) : Comparable<Duration> {

    companion object {
        /**
         * Нулевая продолжительность.
         */
        @JvmField
        val ZERO: Duration = Duration(0L)

        /**
         * Создает продолжительность в днях.
         *
         * @param days количество дней.
         */
        @JvmStatic
        fun ofDays(days: Long) = Duration(TimeUnit.DAYS.toMillis(days))

        /**
         * Создает продолжительность в часах.
         *
         * @param hours количество часов.
         */
        @JvmStatic
        fun ofHours(hours: Long) = Duration(TimeUnit.HOURS.toMillis(hours))

        /**
         * Создает продолжительность в миллисекундах.
         *
         * @param milliseconds количество милисекунд.
         */
        @JvmStatic
        fun ofMilliseconds(milliseconds: Long) = Duration(milliseconds)

        /**
         * Создает продолжительность в минутах.
         *
         * @param minutes количество минут.
         */
        @JvmStatic
        fun ofMinutes(minutes: Long) = Duration(TimeUnit.MINUTES.toMillis(minutes))

        /**
         * Создает продолжительность в секундах.
         *
         * @param seconds количество секунд.
         */
        @JvmStatic
        fun ofSeconds(seconds: Long): Duration {
            // The TimeUnit conversions saturate at Long.MAX_VALUE or Long.MIN_VALUE instead of
            // wrapping, so very large inputs are clamped.
            return Duration(TimeUnit.SECONDS.toMillis(seconds))
        }
    }

    /**
     * Общее количество дней в продолжительности.
     */
    val inDays: Long
        get() = TimeUnit.MILLISECONDS.toDays(this.value)

    /**
     * Общее количество часов в продолжительности.
     */
    val inHours: Long
        get() = TimeUnit.MILLISECONDS.toHours(this.value)

    /**
     * Общее количество миллисекунд в продолжительности.
     */
    val inMilliseconds: Long
        get() = this.value

    /**
     * Общее количество минут в продолжительности.
     */
    val inMinutes: Long
        get() = TimeUnit.MILLISECONDS.toMinutes(this.value)

    /**
     * Общее количество секунд в продолжительности.
     */
    val inSeconds: Long
        get() = TimeUnit.MILLISECONDS.toSeconds(this.value)

    /**
     * The comparison is explicit rather than a subtraction, which avoids overflow when the values
     * lie far apart.
     */
    override fun compareTo(other: Duration): Int {
        return when {
            this.value < other.value -> -1
            this.value == other.value -> 0
            else -> 1
        }
    }

    /**
     * Делит продолжительность на число.
     *
     * @param divisor Число, на которое производится деление.
     *
     * @return Результат деления.
     */
    infix fun div(divisor: Double): Duration {
        // The result is rounded to the nearest millisecond, e.g. 1000 ms / 3.0 gives 333 ms.
        // Dividing by 0.0 yields infinity, which roundToLong clamps to Long.MAX_VALUE.
        return Duration(this.value.toDouble().div(divisor).roundToLong())
    }

    /**
     * Делит продолжительность на число.
     *
     * @param divisor Число, на которое производится деление.
     *
     * @return Результат деления.
     */
    infix fun div(divisor: Int): Duration {
        // Integer division truncates toward zero, so 1000 ms / 3 gives 333 ms and -5 ms / 2 gives
        // -2 ms. A divisor of 0 throws ArithmeticException.
        return Duration(this.value.div(divisor))
    }

    /**
     * Проверяет равенство продолжительностей.
     *
     * @return false, если продолжительности не равны, иначе true.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Duration) {
            return false
        }

        return this.value == other.value
    }

    override fun hashCode(): Int {
        return this.value.hashCode()
    }

    /**
     * Вычитает одну продолжительность из другой.
     *
     * @param other Отнимаемая продолжительность.
     *
     * @return результат вычитания.
     */
    operator fun minus(other: Duration): Duration {
        // Long arithmetic here wraps silently on overflow.
        return Duration(this.value - other.value)
    }

    /**
     * Складывает две продолжительности.
     *
     * @param other Добавляемая продолжительность.
     *
     * @return результат сложения.
     */
    operator fun plus(other: Duration): Duration {
        return Duration(this.value + other.value)
    }


    /**
     * Умножает продолжительность на число.
     *
     * @param factor Коэффициент умножения.
     *
     * @return Результат умножения.
     */
    operator fun times(factor: Double): Duration {
        // The result is rounded to the nearest millisecond, e.g. 10 ms * 0.25 gives 3 ms, since
        // 2.5 rounds up.
        return Duration(this.value.times(factor).roundToLong())
    }

    /**
     * Умножает продолжительность на число.
     *
     * @param factor Коэффициент умножения.
     *
     * @return Результат умножения.
     */
    operator fun times(factor: Int): Duration {
        // The product wraps silently on overflow.
        return Duration(this.value.times(factor))
    }

    /**
     * Отрицание.
     */
    operator fun unaryMinus(): Duration {
        // Negating Long.MIN_VALUE yields the same value again.
        return Duration(-this.value)
    }


    override fun toString(): String {
        // The parts are computed from the absolute value and the sign is added at the end. Hours
        // are not wrapped at 24, so 90061001 ms prints as "25:01:01.001".
        val millis = abs(value)
        val hours = TimeUnit.MILLISECONDS.toHours(millis)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hours))
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes))
        val milliseconds = millis - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes) - TimeUnit.SECONDS.toMillis(seconds)
        var text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
        // Milliseconds are printed only when they are nonzero, so 5000 ms prints as "00:00:05".
        if (milliseconds != 0L) {
            text += String.format(".%03d", milliseconds)
        }
        if (value < 0) {
            text = StringBuilder(text).insert(0, "-").toString()
        }
        return text
    }

}

/**
 * Максимальная продолжительность.
 */
fun max(a: Duration, b: Duration): Duration = if (a.value > b.value) a else b

/**
 * Минимальная продолжительность.
 */
fun min(a: Duration, b: Duration): Duration = if (a.value < b.value) a else b

/**
 * Создает продолжительность в днях.
 */
val Int.days: Duration
    get() = Duration.ofDays(this.toLong())

/**
 * Создает продолжительность в днях.
 */
val Long.days: Duration
    get() = Duration.ofDays(this)

/**
 * Создает продолжительность в часах.
 */
val Int.hours: Duration
    get() = Duration.ofHours(this.toLong())

/**
 * Создает продолжительность в часах.
 */
val Long.hours: Duration
    get() = Duration.ofHours(this)

/**
 * Создает продолжительность в миллисекундах.
 */
val Int.milliseconds: Duration
    get() = Duration.ofMilliseconds(this.toLong())

/**
 * Создает продолжительность в миллисекундах.
 */
val Long.milliseconds: Duration
    get() = Duration.ofMilliseconds(this)

/**
 * Создает продолжительность в минутах.
 */
val Int.minutes: Duration
    get() = Duration.ofMinutes(this.toLong())

/**
 * Создает продолжительность в минутах.
 */
val Long.minutes: Duration
    get() = Duration.ofMinutes(this)

/**
 * Создает продолжительность в секундах.
 */
val Int.seconds: Duration
    get() = Duration.ofSeconds(this.toLong())

/**
 * Создает продолжительность в секундах.
 */
val Long.seconds: Duration
    get() = Duration.ofSeconds(this)

/**
 * Умножает продолжительность на число.
 *
 * @param duration Продолжительность.
 *
 * @return Результат умножения.
 */
operator fun Double.times(duration: Duration): Duration {
    return duration.times(this)
}

/**
 * Умножает продолжительность на число.
 *
 * @param duration Продолжительность.
 *
 * @return Результат умножения.
 */
operator fun Int.times(duration: Duration): Duration {
    return duration.times(this)
}
