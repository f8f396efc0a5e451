package br.com.dalterio.facesdk

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hands tasks on to [executor] until [shutdown] is set; from then on tasks are dropped, also those
 * handed on before but not yet run, so a released detector sends no more callbacks.
 */
internal class ShutdownAwareExecutor(private val executor: Executor) : Executor {
    val shutdown = AtomicBoolean(false)

    override fun execute(command: Runnable) {
        if (shutdown.get()) return
        executor.execute {
            if (!shutdown.get()) command.run()
        }
    }
}
