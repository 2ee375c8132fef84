/*
 * Checks how the library handles several git roots: one repository ignored inside another, and a
 * submodule. Each test instance builds a fresh temporary tree in which outer ignores inner, and
 * commits both. The tests then change files and check which repository root each changed file is
 * reported under, and the revision recorded in the metadata.
 */
package org.jetbrains.testDiscovery

import java.io.File
import java.nio.file.Files
import org.jetbrains.testDiscovery.changes.vcs.ChangeType
import org.jetbrains.testDiscovery.changes.vcs.ChangedFile
import org.jetbrains.testDiscovery.changes.vcs.impl.CompositeVersionControlSystem
import org.jetbrains.testDiscovery.config.TestDiscoveryConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 4: the library over several version control roots: a repository nested in another, a submodule */
class LibraryTest {
  private val outer = Files.createTempDirectory("outer").toFile()
  private val inner = File(outer, "inner")

  init {
    File(inner, "b.txt").apply { parentFile.mkdirs() }.writeText("b")
    File(outer, "a.txt").writeText("a")
    // Outer ignores inner, so inner's files are tracked only by the inner repository and their
    // changes are reported there.
    File(outer, ".gitignore").writeText("inner\n")
    Example.commitAll(inner)
    Example.commitAll(outer)
  }

  @Test
  fun initOverSeveralRoots() {
    File(outer, "a.txt").appendText("changed")
    File(inner, "b.txt").appendText("changed")
    val build = LocalBuild(outer)
    val config = TestDiscoveryConfig()
    initTestDiscovery(config, build, vcsRoots = listOf(inner, outer))

    val vcs = build.vcs as CompositeVersionControlSystem
    assertEquals(Example.run(outer, "git", "rev-parse", "HEAD").trim(), config.metadata["revision"])
    // Each changed file must resolve against its own root: a.txt under outer and b.txt under
    // inner.
    assertEquals(setOf(File(outer, "a.txt"), File(inner, "b.txt")),
      vcs.getChangedFiles().map { File(it.repositoryRoot, it.path) }.toSet())
  }

  @Test
  fun eachChangedFileGoesToTheDeepestRepository() {
    val vcs = guessVCS(LocalBuild(outer), listOf(outer, inner))
    val changes = vcs.asChangedFiles(listOf(
      ChangedFile("inner/b.txt", ChangeType.MODIFIED, outer.path),
      ChangedFile("a.txt", ChangeType.ADDED, outer.path),
      ChangedFile("c.txt", ChangeType.ADDED, "/elsewhere")))
    // "inner/b.txt", given relative to outer, is moved to inner as "b.txt". c.txt lies under no
    // known root and is dropped.
    assertEquals(listOf("b.txt" to inner.path, "a.txt" to outer.path), changes.map { it.path to it.repositoryRoot })
  }

  @Test
  fun submoduleChangesAreFound() {
    // Git refuses to add a submodule from a local path unless the file protocol is allowed.
    Example.run(outer, "git", "-c", "protocol.file.allow=always", "submodule", "add", "-q", inner.path, "sub")
    Example.commitAll(outer)
    File(outer, "sub/b.txt").appendText("changed")
    val vcs = guessVCS(LocalBuild(outer), listOf(outer))
    // The change inside the submodule is reported with the submodule directory as its root and a
    // path relative to it.
    assertTrue(vcs.getChangedFiles().any { it.repositoryRoot == File(outer, "sub").path && it.path == "b.txt" })

    // A clone leaves the submodule unchecked-out; the clone's own changes are still found
    val clone = Files.createTempDirectory("clone").toFile()
    Example.run(clone, "git", "clone", "-q", outer.path, ".")
    File(clone, "a.txt").appendText("changed")
    // Only a.txt is expected, so the empty submodule adds no changes.
    assertEquals(listOf("a.txt"), guessVCS(LocalBuild(clone), listOf(clone)).getChangedFiles().map { it.path })
  }
}
