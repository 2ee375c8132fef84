/*
 * A test task that calls the changes run's beforeTests before the tests start and reports each
 * test start through ChangesResultProcessor.
 */
package org.jetbrains.testDiscovery.gradle.changes

import org.gradle.api.internal.tasks.testing.TestResultProcessor
import org.gradle.api.tasks.Internal
import org.jetbrains.testDiscovery.changes.TestChangesRun
import org.jetbrains.testDiscovery.gradle.testTask.TestTaskClone

open class ChangesTask: TestTaskClone() {
    /**
     * Must be assigned before the task executes, because bootstrapTests reads it and an unassigned
     * lateinit throws.
     */
    @Internal lateinit var testChangesRun: TestChangesRun

    override fun bootstrapTests() {
        testChangesRun.beforeTests()
    }

    override fun wrapTestResultProcessor(): (TestResultProcessor, Boolean) -> ChangesResultProcessor = { base, verbose ->
        ChangesResultProcessor(base, verbose)
    }

    init {
        description = """
            Run tests affected by the local changes.
        """.trimIndent()
    }
}
