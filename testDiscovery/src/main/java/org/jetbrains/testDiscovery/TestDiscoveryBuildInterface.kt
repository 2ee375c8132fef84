/*
 * Contract a build tool implements so discovery code can read the project layout, log, time work,
 * and register its runs, agent, properties and listeners with the tool.
 */
package org.jetbrains.testDiscovery

import java.io.File
import java.util.concurrent.Callable

import org.jetbrains.testDiscovery.changes.TestChangesRun
import org.jetbrains.testDiscovery.discovery.DiscoveryListener
import org.jetbrains.testDiscovery.discovery.TestDiscoveryRun

interface TestDiscoveryBuildInterface {
  fun projectName(): String

  fun projectDir(): File

  fun projectSourceSets(vcsRoot: String? = null): List<SourceSet>

  fun log(msg: String, vararg args: Any)

  fun onBuildFinish(action: Runnable)

  /** Update build tool */
  fun setupTestDiscoveryRun(run: TestDiscoveryRun)

  /** Update build tool */
  fun setupDiscoveryAgent(group: String, name: String)

  /** Update build tool */
  fun addDiscoveryProperty(name: String, value: Any)

  /** Update build tool */
  fun setupDiscoveryTestListener(listener: DiscoveryListener)

  fun setupTestChangesRun(run: TestChangesRun)

  fun setupTestChanges(tests: Map<String, Collection<String>>)

  /**
   * Runs the callable under the given name and returns its result.
   */
  fun <T> withTimer(name: String, function: Callable<T>): T
}
