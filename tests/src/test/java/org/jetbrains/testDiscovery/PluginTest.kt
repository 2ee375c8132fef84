/*
 * Runs Gradle on copies of the example project to check the plug-in's task descriptions and the
 * metadata it records, both with and without a git repository. Each test appends a printMetadata
 * task to the copy's build script, runs Gradle and searches the combined output.
 */
package org.jetbrains.testDiscovery

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 1: the plug-in applied in a Gradle build */
class PluginTest {
  private fun addMetadataTask(dir: File) =
    File(dir, "build.gradle").appendText("\ntask printMetadata { doLast { println 'metadata: ' + testDiscovery.metadata } }\n")

  @Test
  fun tasksAndMetadataFromGit() {
    val dir = Example.copy(git = true)
    addMetadataTask(dir)
    val output = Example.gradle(dir, "tasks", "--all", "printMetadata")
    assertTrue(output, output.contains("testDiscovery - Discover and upload tests trace file"))
    assertTrue(output, output.contains("testChanges - Run tests affected by the local changes."))
    val branch = Example.run(dir, "git", "rev-parse", "--abbrev-ref", "HEAD").trim()
    val revision = Example.run(dir, "git", "rev-parse", "HEAD").trim()
    // The branch and revision must match what git reports for the copy's single commit.
    assertTrue(output, output.contains("metadata: [project:example, branch:$branch, revision:$revision]"))
  }

  @Test
  fun noVersionControlFallsBack() {
    val dir = Example.copy(git = false)
    addMetadataTask(dir)
    // The --debug flag is passed so that the version-control message checked below appears in the
    // output.
    val output = Example.gradle(dir, "printMetadata", "--debug")
    assertTrue(output, output.contains("Version control system is not determined: No .git directory found!"))
    // Without git, the branch is master and the text after "revision:" is left unchecked.
    assertTrue(output, output.contains("metadata: [project:example, branch:master, revision:"))
  }
}
