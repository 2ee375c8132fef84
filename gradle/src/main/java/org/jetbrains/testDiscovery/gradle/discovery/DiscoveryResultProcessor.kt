/*
 * Reports the first run of each leaf test to a DiscoveryListener as start and end calls keyed by
 * class name and test name, and logs both.
 */
package org.jetbrains.testDiscovery.gradle.discovery

import org.gradle.api.internal.tasks.testing.TestResultProcessor
import org.gradle.api.tasks.testing.TestDescriptor
import org.jetbrains.testDiscovery.discovery.DiscoveryListener
import org.jetbrains.testDiscovery.gradle.testTask.TestResultProcessorDelegate

class DiscoveryResultProcessor(base: TestResultProcessor, verbose: Boolean): TestResultProcessorDelegate(base, verbose) {
    /**
     * There is one listener per processor, so the start and end calls for a test reach the same
     * instance.
     */
    private val listener = DiscoveryListener()

    override fun started(test: TestDescriptor) {
        log("Started ${test.getStringTestId()}")
        listener.testDiscoveryStarted(test.className, test.name)
    }

    override fun completed(test: TestDescriptor) {
        log("Ended ${test.getStringTestId()}")
        listener.testDiscoveryEnded(test.className, test.name)
    }
}
