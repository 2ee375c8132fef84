/*
 * Wires test discovery into a build: it resolves a version control system, builds one shared
 * context from config, VCS and build tool, and hands that context to the build's discovery and
 * changes runs. VCS detection tries Git for each root and uses NoVersionControlSystem when Git
 * cannot be opened. Several roots are merged into a composite with one primary.
 */
package org.jetbrains.testDiscovery

import java.io.File

import org.jetbrains.testDiscovery.changes.TestChangesRun
import org.jetbrains.testDiscovery.changes.vcs.TestDiscoveryVersionControlSystemInterface
import org.jetbrains.testDiscovery.changes.vcs.impl.CompositeVersionControlSystem
import org.jetbrains.testDiscovery.changes.vcs.impl.NoVersionControlSystem
import org.jetbrains.testDiscovery.changes.vcs.impl.git.openGit
import org.jetbrains.testDiscovery.config.TestDiscoveryConfig
import org.jetbrains.testDiscovery.discovery.TestDiscoveryRun

fun initTestDiscovery(config: TestDiscoveryConfig, buildTool: TestDiscoveryBuildInterface, vcs: TestDiscoveryVersionControlSystemInterface? = null, vcsRoots: List<File> = listOf(buildTool.projectDir())) {
  val tdvcs = vcs ?: guessVCS(buildTool, vcsRoots)
  // Set before the setup calls below, so overridden hooks can read the field.
  if (buildTool is AbstractTestDiscoveryBuild) {
    buildTool.vcs = tdvcs
  }
  config.defaultMetadata(tdvcs, buildTool)
  val context = TestDiscoveryContext(config, tdvcs, buildTool);
  buildTool.setupTestDiscoveryRun(TestDiscoveryRun(context, buildTool));
  buildTool.setupTestChangesRun(TestChangesRun(context, buildTool));
}

/**
 * With several roots the first entry starts as primary, and a later entry replaces it only if its
 * path prefixes the primary's: [/p/sub, /p] picks /p, and the rest become secondaries. An empty
 * list throws on the index.
 */
fun guessVCS(build: TestDiscoveryBuildInterface, vcsRoots: List<File> = listOf(build.projectDir())): TestDiscoveryVersionControlSystemInterface {
  when (vcsRoots.size) {
    1 -> return guessVCS(vcsRoots[0], build)
    else -> {
      var vcsRoot: TestDiscoveryVersionControlSystemInterface? = null
      var vcsRootFile = vcsRoots[0]
      val vcsList = arrayListOf<TestDiscoveryVersionControlSystemInterface>()
      for (vcsFile in vcsRoots) {
        val tdvcsi = guessVCS(vcsFile, build)
        if (vcsRootFile.absolutePath.startsWith(vcsFile.absolutePath)) {
          vcsRootFile = vcsFile
          vcsRoot = tdvcsi
        }
        vcsList += tdvcsi
      }
      vcsRoot ?: throw IllegalStateException("No vcs root found")
      return CompositeVersionControlSystem(vcsRoot, vcsList.filter { it != vcsRoot })
    }
  }
}

private fun guessVCS(vcsRoot: File, build: TestDiscoveryBuildInterface): TestDiscoveryVersionControlSystemInterface {
  return try {
    openGit(build, vcsRoot)
  } catch (e: Exception) {
    build.log("Version control system is not determined: ${e.message ?: e.javaClass.simpleName}");
    NoVersionControlSystem(vcsRoot)
  }
}
