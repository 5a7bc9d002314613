/*
 * Holds a Context shared across the process. It must be assigned before the first read, or
 * lateinit throws.
 */
package ru.alneria.sdk

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("StaticFieldLeak")
internal lateinit var globalApplicationContext: Context
