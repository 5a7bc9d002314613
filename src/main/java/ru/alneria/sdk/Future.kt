package ru.alneria.sdk

import java.util.concurrent.Executor

/**
 * Представляет собой асинхронное дополнение для некоего результата.
 *
 * @param <T> тип результата.
 */
interface Future<T : Any?> : AutoCloseable {

    /**
     * Устанавливает коллбек, который будет вызван, когда результат или ошибка получения результата будет готов.
     *
     * @param executor Executor для вызова коллбэков.
     * @param resultCallback коллбек, который будет вызван, когда результат готов.
     * @param errorCallback коллбек, который будет вызван, когда при получении результата произошла ошибка.
     */
    fun onComplete(executor: Executor, resultCallback: (T) -> Unit, errorCallback: (Exception) -> Unit)

    /**
     * Устанавливает коллбек, который будет вызван, когда результат или ошибка получения результата будет готов.
     * В качестве вызывающей нити используется defaultExecutor.
     *
     * @param resultCallback коллбек, который будет вызван, когда результат готов.
     * @param errorCallback коллбек, который будет вызван, когда при получении результата произошла ошибка.
     */
    fun onComplete(resultCallback: (T) -> Unit, errorCallback: (Exception) -> Unit) = this.onComplete(defaultExecutor, resultCallback, errorCallback)

    /**
     * Устанавливает коллбек, который будет вызван, когда результат или ошибка получения результата будет готов.
     * В качестве вызывающей нити используется defaultExecutor.
     *
     * @param errorCallback коллбек, который будет вызван, когда при получении результата произошла ошибка.
     */
    fun onError(errorCallback: (Exception) -> Unit) = this.onComplete(defaultExecutor, {}, errorCallback)

    /**
     * Устанавливает коллбек, который будет вызван, когда результат или ошибка получения результата будет готов.
     *
     * @param executor Executor для вызова коллбэков.
     * @param errorCallback коллбек, который будет вызван, когда при получении результата произошла ошибка.
     */
    fun onError(executor: Executor, errorCallback: (Exception) -> Unit) = this.onComplete(executor, {}, errorCallback)

    /**
     * Устанавливает коллбек, который будет вызван, когда результат или ошибка получения результата будет готов.
     * В качестве вызывающей нити используется defaultExecutor.
     *
     * @param resultCallback коллбек, который будет вызван, когда результат готов.
     */
    fun onResult(resultCallback: (T) -> Unit) = this.onComplete(defaultExecutor, resultCallback, {})

    /**
     * Устанавливает коллбек, который будет вызван, когда результат или ошибка получения результата будет готов.
     *
     * @param executor Executor для вызова коллбэков.
     * @param resultCallback коллбек, который будет вызван, когда результат готов.
     */
    fun onResult(executor: Executor, resultCallback: (T) -> Unit) = this.onComplete(executor, resultCallback, {})
}
