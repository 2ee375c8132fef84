/*
 * Passes every WorkerProcessBuilder call on to base, changing only how the implementation
 * classpath is set. The one change is that workerClasspath is added to the end of that classpath.
 * Getters read straight from base, and build creates the process from base's state.
 */
package org.jetbrains.testDiscovery.gradle.testTask

import java.io.File
import java.net.URL

import org.gradle.api.Action
import org.gradle.api.logging.LogLevel
import org.gradle.process.internal.JavaExecHandleBuilder
import org.gradle.process.internal.worker.WorkerProcess
import org.gradle.process.internal.worker.WorkerProcessBuilder
import org.gradle.process.internal.worker.WorkerProcessContext

internal class WorkerProcessBuilderDelegate(
    private val workerClasspath: List<URL>,
    private val base: WorkerProcessBuilder,
) : WorkerProcessBuilder {

    // Appends the worker classpath to the implementation classpath
    override fun setImplementationClasspath(implementationClasspath: List<URL>?) {
        // For example, [a, b] with workerClasspath [p] becomes [a, b, p]; a null list becomes just
        // [p].
        base.setImplementationClasspath(implementationClasspath?.plus(workerClasspath) ?: workerClasspath)
    }

    override fun applicationClasspath(classpath: MutableIterable<out File?>?): WorkerProcessBuilder {
        return base.applicationClasspath(classpath)
    }

    override fun build(): WorkerProcess {
        return base.build()
    }

    override fun enableJvmMemoryInfoPublishing(enabled: Boolean) {
        base.enableJvmMemoryInfoPublishing(enabled)
    }

    override fun getApplicationClasspath(): Set<File?>? {
        return base.applicationClasspath
    }

    override fun getBaseName(): String? {
        return base.baseName
    }

    override fun getJavaCommand(): JavaExecHandleBuilder? {
        return base.javaCommand
    }

    override fun getLogLevel(): LogLevel? {
        return base.logLevel
    }

    override fun getSharedPackages(): Set<String> {
        return base.sharedPackages
    }

    override fun getWorker(): Action<in WorkerProcessContext>? {
        return base.worker
    }

    /**
     * The setters return base's result rather than this delegate, so calls chained on that result
     * reach base directly and skip the classpath change above.
     */
    override fun setBaseName(baseName: String?): WorkerProcessBuilder? {
        return base.setBaseName(baseName)
    }

    override fun setLogLevel(logLevel: LogLevel?): WorkerProcessBuilder? {
        return base.setLogLevel(logLevel)
    }

    override fun sharedPackages(vararg packageNames: String?): WorkerProcessBuilder? {
        return base.sharedPackages(*packageNames)
    }

    override fun sharedPackages(packageNames: Iterable<String?>?): WorkerProcessBuilder? {
        return base.sharedPackages(packageNames)
    }
}
