/*
 * Base for build-tool adapters: it holds the version control handle and gives empty default bodies
 * for the setup hooks plus a logging timer, so a subclass overrides only the hooks its tool
 * supports.
 */
package org.jetbrains.testDiscovery

import java.util.concurrent.Callable

import org.jetbrains.testDiscovery.changes.vcs.TestDiscoveryVersionControlSystemInterface
import org.jetbrains.testDiscovery.discovery.DiscoveryListener
import org.jetbrains.testDiscovery.discovery.TestDiscoveryRun

abstract class AbstractTestDiscoveryBuild: TestDiscoveryBuildInterface {
  /**
   * Assigned by initTestDiscovery before any setup hook is called; reading it before assignment
   * throws.
   */
  lateinit var vcs: TestDiscoveryVersionControlSystemInterface

  /**
   * The finally block logs the elapsed milliseconds even when the callable throws, and the
   * exception still propagates.
   */
  override fun <T> withTimer(name: String, function: Callable<T>): T {
    val start = System.currentTimeMillis();
    try {
      return function.call()
    } finally {
      log("$name took ${System.currentTimeMillis() - start} ms")
    }
  }

  override fun setupTestDiscoveryRun(run: TestDiscoveryRun) {
    //no op
  }

  override fun setupDiscoveryAgent(group: String, name: String) {
    //no op
  }

  override fun addDiscoveryProperty(name: String, value: Any) {
    //no op
  }

  override fun setupDiscoveryTestListener(listener: DiscoveryListener) {
    //no op

  }
}
