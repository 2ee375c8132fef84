/*
 * Runs tests as a Gradle Test task that borrows its filter and test framework from the project's
 * task named "test" and steers its worker processes through delegates. executeTests saves two
 * settings of that shared filter, copies the test task's settings onto this task, calls the
 * subclass hook bootstrapTests, runs the tests, then puts the saved settings back. Worker creation
 * goes through WorkerProcessFactoryDelegate, which gets the resolved plugin artifacts and the
 * subclass's result-processor wrapper. config must be set before execution, since pluginConf and
 * the factory read it.
 */
package org.jetbrains.testDiscovery.gradle.testTask

import org.gradle.api.Action
import org.gradle.api.internal.tasks.testing.TestResultProcessor
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.testing.Test
import org.gradle.api.tasks.testing.TestFilter
import org.gradle.api.internal.tasks.testing.TestFramework
import org.gradle.process.internal.worker.WorkerProcessFactory
import org.jetbrains.testDiscovery.gradle.config.TestDiscoveryPluginConfig

abstract class TestTaskClone : Test() {
    @Internal
    lateinit var config: TestDiscoveryPluginConfig

    /**
     * Looked up on first use, so the "test" task only has to exist by then; it fails with an error
     * otherwise.
     */
    private val testTask: Test by lazy { project.tasks.withType(Test::class.java).firstOrNull { it.name == "test" } ?: error("Test task not found") }

    init {
        // Never consider this task up to date
        outputs.upToDateWhen { false }
    }

    /**
     * Resolved once, on first use, into URLs of the plugin artifact and its dependencies, at the
     * version set in config.
     */
    private val pluginConf by lazy {
        project.configurations
            .detachedConfiguration(project.dependencies.create("org.jetbrains.testDiscovery:test-discovery-gradle-plugin:${config.pluginVersion}"))
            .resolve()
            .map { it.toURI().toURL() }
    }

    abstract fun bootstrapTests()

    override fun executeTests() {
        testTask.filter.let { filter ->
            val includes = filter.includePatterns.toTypedArray()
            val failOnNoMatchingTests = filter.isFailOnNoMatchingTests
            // Because getFilter returns the test task's own filter object, any change made during
            // the run lands on that task; the finally block restores it even if execution throws.
            try {
                // Runs before bootstrapTests, so the hook sees the copied settings.
                testTask.copyTo(this)
                bootstrapTests()
                super.executeTests()
            } finally {
                // Restore the original task's filter settings
                testTask.filter.let {
                    it.setIncludePatterns(*includes)
                    it.isFailOnNoMatchingTests = failOnNoMatchingTests
                }
            }
        }
    }

    override fun filter(action: Action<TestFilter>) {
        testTask.filter(action)
    }

    override fun getFilter(): TestFilter = testTask.filter

    override fun getTestFramework(): TestFramework = testTask.testFramework

    /**
     * Each call wraps Gradle's own WorkerProcessFactory service with the test task's processor
     * factory, the wrapper and pluginConf.
     */
    override fun getProcessBuilderFactory(): WorkerProcessFactory = WorkerProcessFactoryDelegate(
            config.verbose,
            testFramework.processorFactory,
            getServices().get(WorkerProcessFactory::class.java),
            wrapTestResultProcessor(),
            pluginConf,
        )

    abstract fun wrapTestResultProcessor(): (TestResultProcessor, Boolean) -> TestResultProcessor
}
