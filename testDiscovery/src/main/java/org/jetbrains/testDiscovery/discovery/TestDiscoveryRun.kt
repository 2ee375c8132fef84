/*
 * Drives one discovery run around a build's tests. beforeTests attaches the listener and agent and
 * hands settings to the agent as discovery properties. afterTests may then upload the trace file
 * the agent wrote. afterTests reads that file, so it must run after beforeTests and the tests.
 */
package org.jetbrains.testDiscovery.discovery

import java.nio.file.Files
import java.nio.file.Paths

import org.jetbrains.testDiscovery.TestDiscoveryBuildInterface
import org.jetbrains.testDiscovery.TestDiscoveryContext

class TestDiscoveryRun(private val context: TestDiscoveryContext, private val buildTool: TestDiscoveryBuildInterface) {
  fun beforeTests() {
    buildTool.setupDiscoveryTestListener(DiscoveryListener())
    buildTool.setupDiscoveryAgent(
        group = "org.jetbrains.intellij.deps",
        name = "intellij-test-discovery-agent"
    )
    buildTool.addDiscoveryProperty("test.discovery.data.listener", context.config.discoveryListener)

    context.config.protocolVersion?.let {
      buildTool.addDiscoveryProperty("org.jetbrains.instrumentation.trace.file.version", it)
    }

    // Every source root of every source set is made to end in '/' and the roots are joined with
    // ';', e.g. /a/src and /b/res/ give "/a/src/;/b/res/".
    buildTool.addDiscoveryProperty("test.discovery.affected.roots", buildTool.projectSourceSets()
        .asSequence()
        .flatMap { it.sourceRoots.asSequence() }
        .joinToString(";") {
          val root = it.dir.absolutePath
          if (root.endsWith("/")) root else "$root/"
        }
    )
  }

  fun afterTests() {
    buildTool.log("Discovery completed")

    if (!context.config.upload) {
      buildTool.log("Uploading is disabled")
    } else if (context.config.url == null) {
      buildTool.log("No uploading, url is not specified")
    } else {
      val serverAPI = context.serverAPI
      val id = serverAPI.addImport(context.config.metadata)
      buildTool.log("Import id is {}. Uploading...", id)
      // The trace path is the config output resolved under the project directory, e.g.
      // <projectDir>/td.ijtc by default.
      val trFile = Files.readAllBytes(Paths.get("${buildTool.projectDir()}/${context.config.output}"))
      buildTool.log(serverAPI.upload(id, trFile))
      buildTool.log(serverAPI.getImport(id).toString())
    }
  }
}
