/*
 * Decorates a TestResultProcessor by forwarding every event to the base, while subclasses get
 * started and completed callbacks only for leaf tests. Those callbacks fire only for the first
 * descriptor seen for each class#name. started records the descriptor by its id, and completed
 * looks it up, fires the callback if the id matches the first one recorded, then drops it. idsMap
 * is never cleared, so a repeated test that gets a new descriptor id is forwarded but not reported
 * again.
 */
package org.jetbrains.testDiscovery.gradle.testTask

import java.util.HashMap

import org.gradle.api.internal.tasks.testing.TestCompleteEvent
import org.gradle.api.internal.tasks.testing.TestDescriptorInternal
import org.gradle.api.internal.tasks.testing.TestResultProcessor
import org.gradle.api.internal.tasks.testing.TestStartEvent
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.api.tasks.testing.TestOutputEvent

abstract class TestResultProcessorDelegate(
    private val base: TestResultProcessor,
    private val verbose: Boolean,
) : TestResultProcessor {
    private val logger: Logger = Logging.getLogger(TestResultProcessor::class.java)
    // descriptor id of the first run of each "class#name" test
    private val idsMap = HashMap<String, Any>()
    /**
     * Holds the descriptors of tests that are currently running, keyed by id, and each entry is
     * removed when its test completes.
     */
    private val descriptorsMap = HashMap<Any, TestDescriptor>()

    protected fun TestDescriptor.getStringTestId() = "$className#${name}"

    protected fun log(msg: String) {
        if (verbose) {
            logger.quiet(msg)
        } else {
            logger.debug(msg)
        }
    }

    override fun started(test: TestDescriptorInternal, event: TestStartEvent) {
        descriptorsMap[test.id] = test

        val stringTestId = test.getStringTestId()

        // Composite descriptors such as suites, and later runs of a class#name already seen, skip
        // the subclass callback.
        if (!test.isComposite && stringTestId !in idsMap) {
            idsMap[stringTestId] = test.id
            started(test)
        }

        base.started(test, event)
    }

    protected abstract fun started(test: TestDescriptor)

    override fun completed(id: Any, event: TestCompleteEvent) {
        val descriptor = descriptorsMap[id]

        if (descriptor != null) {
            val testId = descriptor.getStringTestId()
            if (!descriptor.isComposite && idsMap[testId] == id) {
                completed(descriptor)
            }

            descriptorsMap.remove(id)
            base.completed(id, event)
            return
        }

        // A completion whose id was never started throws IllegalStateException through error().
        error("No $id in $descriptorsMap")
    }

    protected abstract fun completed(test: TestDescriptor)

    override fun failure(id: Any, throwable: Throwable) {
        base.failure(id, throwable)
    }

    override fun output(id: Any, event: TestOutputEvent) {
        base.output(id, event)
    }

}
