/*
 * Bundles config, VCS and build tool for one discovery session, and creates the server client only
 * when first needed.
 */
package org.jetbrains.testDiscovery

import org.jetbrains.testDiscovery.changes.vcs.TestDiscoveryVersionControlSystemInterface
import org.jetbrains.testDiscovery.config.TestDiscoveryConfig
import org.jetbrains.testDiscovery.server.TestDiscoveryAPI
import org.jetbrains.testDiscovery.server.TestDiscoveryAPIBuilder

class TestDiscoveryContext(
  val config: TestDiscoveryConfig,
  val vcs: TestDiscoveryVersionControlSystemInterface,
  private val build: TestDiscoveryBuildInterface) {

  /**
   * Built on first access from config.url; with no url it throws, and because Kotlin's lazy caches
   * no failure, the next access tries again.
   */
  val serverAPI: TestDiscoveryAPI by lazy {
    config.url?.let {
      TestDiscoveryAPIBuilder.build(build, it)
    } ?: throw IllegalStateException("No server url specified")
  }
}
