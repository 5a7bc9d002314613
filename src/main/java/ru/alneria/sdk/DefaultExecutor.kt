package ru.alneria.sdk

import java.util.concurrent.Executor

/**
 * Executor по-умолчанию. Для SDK он устнавливается главным потоком приложения.
 */
lateinit var defaultExecutor: Executor
