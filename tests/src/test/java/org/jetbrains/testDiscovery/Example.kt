package org.jetbrains.testDiscovery

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertTrue

/** Copies of the README's example, and the commands run on them as a user runs them */
object Example {
  private val source = File("../example")

  fun copy(git: Boolean): File {
    val dir = Files.createTempDirectory("example").toFile()
    source.walkTopDown().onEnter { it.name != "build" && it.name != ".gradle" }
      .filter { it.isFile && it.name != "td.ijtc" }
      .forEach { it.copyTo(File(dir, it.relativeTo(source).path)) }
    if (git) commitAll(dir)
    return dir
  }

  fun commitAll(dir: File) {
    run(dir, "git", "init", "-q")
    run(dir, "git", "add", "-A")
    run(dir, "git", "-c", "user.name=test", "-c", "user.email=test@localhost", "commit", "-qm", "example")
  }

  fun run(dir: File, vararg command: String): String {
    val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    process.waitFor()
    return output
  }

  /** Runs gradle in dir and checks that the build succeeded */
  fun gradle(dir: File, vararg args: String): String {
    val output = run(dir, "gradle", *args)
    assertTrue(output, output.contains("BUILD SUCCESSFUL"))
    return output
  }
}

/** A build for the library's callers, as a build tool other than Gradle would give it */
class LocalBuild(private val dir: File) : AbstractTestDiscoveryBuild() {
  override fun projectName() = dir.name
  override fun projectDir() = dir
  override fun projectSourceSets(vcsRoot: String?) = emptyList<SourceSet>()
  override fun log(msg: String, vararg args: Any) = println(msg)
  override fun onBuildFinish(action: Runnable) {}
  override fun setupTestChangesRun(run: org.jetbrains.testDiscovery.changes.TestChangesRun) {}
  override fun setupTestChanges(tests: Map<String, Collection<String>>) {}
}
