package com.pribelio.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Saving videos: the app's shared background executor.
 */
object VideoSaver {
    private val executor: ExecutorService = Executors.newFixedThreadPool(maxOf(2, Runtime.getRuntime().availableProcessors()))

    @JvmStatic
    fun getExecutor(): ExecutorService = executor
}
