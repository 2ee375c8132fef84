/*
 * Tests a TestResultProcessorDelegate subclass over a proxy base that logs each call it gets as
 * "base", the method name and the first argument, using the name for descriptors. The subclass's
 * started and completed hooks log to the same list, so one assertion checks the order of hooks and
 * forwarded calls.
 */
package org.jetbrains.testDiscovery.gradle.testTask

import java.lang.reflect.Proxy
import org.gradle.api.internal.tasks.testing.DefaultTestDescriptor
import org.gradle.api.internal.tasks.testing.DefaultTestSuiteDescriptor
import org.gradle.api.internal.tasks.testing.TestCompleteEvent
import org.gradle.api.internal.tasks.testing.TestResultProcessor
import org.gradle.api.internal.tasks.testing.TestStartEvent
import org.gradle.api.tasks.testing.TestDescriptor
import org.junit.Assert.assertEquals
import org.junit.Test

class TestResultProcessorDelegateTest {
  private val events = mutableListOf<String>()
  private val base = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TestResultProcessor::class.java)) { _, method, args ->
    events += "base ${method.name} ${args[0].let { if (it is TestDescriptor) it.name else it }}"
    null
  } as TestResultProcessor
  private val processor = object : TestResultProcessorDelegate(base, false) {
    override fun started(test: TestDescriptor) { events += "started ${test.name}" }
    override fun completed(test: TestDescriptor) { events += "completed ${test.name}" }
  }

  @Test
  fun eachTestIsReportedOnceAndEverythingIsForwarded() {
    // By the expected log, the suite start is forwarded but gets no hook.
    processor.started(DefaultTestSuiteDescriptor(1, "suite"), TestStartEvent(0))
    processor.started(DefaultTestDescriptor(2, "a.T", "t"), TestStartEvent(0))
    // Completion goes by id, so the base logs 2, while the hook logs "completed t" from the
    // descriptor started under id 2.
    processor.completed(2, TestCompleteEvent(0))
    // A second test with the same class and name gets only the forwarded calls and no hooks.
    processor.started(DefaultTestDescriptor(3, "a.T", "t"), TestStartEvent(0))
    processor.completed(3, TestCompleteEvent(0))
    processor.completed(1, TestCompleteEvent(0))
    assertEquals(listOf("base started suite", "started t", "base started t", "completed t", "base completed 2",
      "base started t", "base completed 3", "base completed 1"), events)
  }

  @Test(expected = IllegalStateException::class)
  fun completingAnUnknownTestFails() {
    // Id 9 was never started, so completing it must throw.
    processor.completed(9, TestCompleteEvent(0))
  }
}
