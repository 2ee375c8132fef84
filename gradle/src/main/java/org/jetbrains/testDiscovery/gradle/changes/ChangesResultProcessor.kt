/*
 * Logs the first start of each affected leaf test through the delegate's logger, and does nothing
 * when a test completes.
 */
package org.jetbrains.testDiscovery.gradle.changes

import org.gradle.api.internal.tasks.testing.TestResultProcessor
import org.gradle.api.tasks.testing.TestDescriptor
import org.jetbrains.testDiscovery.gradle.testTask.TestResultProcessorDelegate

class ChangesResultProcessor(base: TestResultProcessor, verbose: Boolean) : TestResultProcessorDelegate(base, verbose) {
    override fun started(test: TestDescriptor) {
        log("Affected test started: ${test.getStringTestId()}")
    }

    /**
     * Completion needs no action here, but the delegate still forwards the event to the base
     * processor.
     */
    override fun completed(test: TestDescriptor) {
    }
}
