/*
 * Runs Gradle's test worker with a WorkerProcessContextDelegate in place of the real context, so
 * verbose and the wrapper reach the server connection the worker uses.
 */
package org.jetbrains.testDiscovery.gradle.testTask

import org.gradle.api.internal.tasks.testing.TestResultProcessor
import org.gradle.api.internal.tasks.testing.WorkerTestClassProcessorFactory
import org.gradle.api.internal.tasks.testing.worker.TestWorker
import org.gradle.process.internal.worker.WorkerProcessContext

internal class TestWorkerDelegate(
    private val verbose: Boolean,
    private val wrapper: (TestResultProcessor, Boolean) -> TestResultProcessor,
    factory: WorkerTestClassProcessorFactory,
) : TestWorker(factory) {
    override fun execute(context: WorkerProcessContext) {
        super.execute(WorkerProcessContextDelegate(verbose, wrapper, context))
    }
}
