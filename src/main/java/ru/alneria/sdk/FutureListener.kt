/*
 * Holds one onComplete registration, its executor and two callbacks, while FutureImpl is still
 * RUNNING.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class FutureListener<T>(
    val executor: Executor,
    val resultCallback: (result: T) -> Unit,
    val errorCallback: (exception: Exception) -> Unit
)
