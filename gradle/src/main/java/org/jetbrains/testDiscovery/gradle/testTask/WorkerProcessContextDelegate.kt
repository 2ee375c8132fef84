/*
 * Wraps a worker process context and changes only the server connection, which it hands to
 * ObjectConnectionBuilderDelegate with verbose and the wrapper. The class loader, display name,
 * service registry and worker id come straight from base.
 */
package org.jetbrains.testDiscovery.gradle.testTask

import org.gradle.api.internal.tasks.testing.TestResultProcessor
import org.gradle.internal.remote.ObjectConnection
import org.gradle.internal.service.ServiceRegistry
import org.gradle.process.internal.worker.WorkerProcessContext

internal class WorkerProcessContextDelegate(
    private val verbose: Boolean,
    private val wrapper: (TestResultProcessor, Boolean) -> TestResultProcessor,
    private val base: WorkerProcessContext,
) : WorkerProcessContext {

    override fun getServerConnection(): ObjectConnection {
        // Builds a new wrapper on every call, around whatever connection base returns at that
        // moment.
        return ObjectConnectionBuilderDelegate(verbose, wrapper, base.serverConnection)
    }

    override fun getApplicationClassLoader(): ClassLoader? {
        return base.applicationClassLoader
    }

    override fun getDisplayName(): String? {
        return base.displayName
    }

    override fun getServiceRegistry(): ServiceRegistry? {
        return base.serviceRegistry
    }

    override fun getWorkerId(): Any? {
        return base.workerId
    }
}
