package org.jetbrains.testDiscovery.config

import java.util.Properties

import org.jetbrains.testDiscovery.TestDiscoveryBuildInterface
import org.jetbrains.testDiscovery.changes.vcs.TestDiscoveryVersionControlSystemInterface

open class TestDiscoveryConfig {
  /**
   * Loaded when the config is constructed, so agentVersion below is read from the bundled resource
   * at that point.
   */
  private val configProps = properties("test-discovery.properties")

  /**
   * URL of backend server
   */
  var url: String? = null

  /**
   * If we should upload import to server.
   * Can be set to false to just store trace file locally.
   */
  var upload: Boolean = true

  var discoveryListener: String = "com.intellij.rt.coverage.data.SingleTrFileDiscoveryProtocolDataListener"
  var output: String = "td.ijtc"
  var protocolVersion: Int? = null

  /**
   * This metadata will be sent to server to be stored with this import
   * It can contain, for example, commit and branch.
   */
  var metadata: MutableMap<String, String> = LinkedHashMap()

  /**
   * Version of intellij test discovery agent to use in build.
   */
  val agentVersion: String = configProps.get("test.discovery.agent.version") as String

  var verbose: Boolean = false

  /**
   * Fills defaults only when no metadata is set; a single user-supplied entry suppresses all
   * three. Insertion order is kept, so project, branch, revision.
   */
  internal fun defaultMetadata(vcs: TestDiscoveryVersionControlSystemInterface, buildTool: TestDiscoveryBuildInterface) {
    if (metadata.isEmpty()) {
      sequenceOf(
          "project" to buildTool.projectName(),
          "branch" to vcs.currentBranchName(),
          "revision" to vcs.currentRevision()
      ).forEach { metadata[it.first] = it.second }
    }
  }

  protected fun properties(file: String): Properties {
    val properties = Properties()
    // Resolved through this class's loader, so the file must sit beside the plugin classes. The
    // stream is closed after loading.
    TestDiscoveryConfig::class.java.classLoader.getResourceAsStream(file).use(properties::load)
    return properties
  }
}
