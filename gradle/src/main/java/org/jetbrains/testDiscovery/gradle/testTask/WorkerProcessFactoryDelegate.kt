package org.jetbrains.testDiscovery.gradle.testTask

import java.net.URL

import org.gradle.api.Action
import org.gradle.api.internal.tasks.testing.TestResultProcessor
import org.gradle.api.internal.tasks.testing.WorkerTestClassProcessorFactory
import org.gradle.api.internal.tasks.testing.worker.TestWorker
import org.gradle.process.internal.worker.MultiRequestWorkerProcessBuilder
import org.gradle.process.internal.worker.SingleRequestWorkerProcessBuilder
import org.gradle.process.internal.worker.WorkerProcessBuilder
import org.gradle.process.internal.worker.WorkerProcessContext
import org.gradle.process.internal.worker.WorkerProcessFactory

/**
 * Only create() is intercepted. Multi- and single-request workers come straight from base, without
 * wrapping or extra classpath.
 */
class WorkerProcessFactoryDelegate(
    private val verbose: Boolean,
    private val factory: WorkerTestClassProcessorFactory,
    private val base: WorkerProcessFactory,
    private val wrapper: (TestResultProcessor, Boolean) -> TestResultProcessor,
    private val workerClasspath: List<URL>,
) : WorkerProcessFactory {


    override fun <P : Any?, W : P> multiRequestWorker(
        workerType: Class<W>?,
        superType: Class<P>?,
        implementationType: Class<out P>?
    ): MultiRequestWorkerProcessBuilder<W?>? {
        return base.multiRequestWorker(workerType, superType, implementationType)
    }

    override fun <P : Any?> singleRequestWorker(
        superType: Class<P>?,
        implementationType: Class<out P>?
    ): SingleRequestWorkerProcessBuilder<P?>? {
        return base.singleRequestWorker(superType, implementationType)
    }

    // Replaces the test worker with a delegate that wraps the result processor
    override fun create(workerAction: Action<in WorkerProcessContext?>?): WorkerProcessBuilder {
        // Any TestWorker action is replaced by a new TestWorkerDelegate built from factory, and
        // other actions pass through unchanged. Either way the builder gets workerClasspath
        // appended, and the agent's data package is shared from the test classes' loader, so that
        // DiscoveryListener reaches the data that the instrumented classes record into.
        return WorkerProcessBuilderDelegate(
            workerClasspath,
            base.create((if (workerAction is TestWorker) TestWorkerDelegate(verbose, wrapper, factory) else workerAction) as Action<in WorkerProcessContext>)
                .sharedPackages("com.intellij.rt.coverage.data")
        )
    }
}
