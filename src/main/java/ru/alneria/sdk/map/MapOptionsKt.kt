/*
 * Maps a TypedArray integer to an enum by ordinal; absent or negative gives the default.
 */
@file:JvmName("MapOptionsKt")

package ru.alneria.sdk.map

import android.content.res.TypedArray

internal inline fun <reified T : Enum<T>> TypedArray.getEnum(index: Int, default: T) =
    getInt(index, -1).let { if (it >= 0) enumValues<T>()[it] else default }
