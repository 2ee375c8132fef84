/*
 * Runs tests with discovery tracking: the discovery run is prepared before the tests, the result
 * processor reports each test to a listener, and the run finishes in a doLast action.
 */
package org.jetbrains.testDiscovery.gradle.discovery

import org.gradle.api.internal.tasks.testing.TestResultProcessor
import org.gradle.api.tasks.Internal
import org.jetbrains.testDiscovery.discovery.TestDiscoveryRun
import org.jetbrains.testDiscovery.gradle.testTask.TestTaskClone

open class DiscoveryTask : TestTaskClone() {
    /**
     * Must be set before execution, because both bootstrapTests and the doLast action read it.
     */
    @Internal
    lateinit var discoveryRun: TestDiscoveryRun

    override fun bootstrapTests() {
        discoveryRun.beforeTests()
    }

    override fun wrapTestResultProcessor(): (TestResultProcessor, Boolean) -> DiscoveryResultProcessor = { base, verbose ->
        DiscoveryResultProcessor(base, verbose)
    }

    init {
        description = """
               Discover and upload tests trace file
        """.trimIndent()

        doLast {
            discoveryRun.afterTests()
        }
    }
}
