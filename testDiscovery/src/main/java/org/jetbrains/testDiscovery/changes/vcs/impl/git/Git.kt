/*
 * Adapts a Grgit repository handle to the test-discovery version-control interface by reporting
 * the current branch, the head revision and working-tree changes, and by re-expressing paths
 * relative to its working root. openGit opens the repository and defers closing it to the end of
 * the build. It then recurses into each checked-out submodule and combines the results into a
 * CompositeVersionControlSystem. Containment checks walk parent directories, so files outside the
 * root are dropped.
 */
package org.jetbrains.testDiscovery.changes.vcs.impl.git

import java.io.File
import org.ajoberstar.grgit.Grgit
import org.eclipse.jgit.submodule.SubmoduleWalk
import org.jetbrains.testDiscovery.TestDiscoveryBuildInterface
import org.jetbrains.testDiscovery.SourceRoot
import org.jetbrains.testDiscovery.changes.vcs.ChangeType
import org.jetbrains.testDiscovery.changes.vcs.ChangedFile
import org.jetbrains.testDiscovery.changes.vcs.TestDiscoveryVersionControlSystemInterface
import org.jetbrains.testDiscovery.changes.vcs.impl.CompositeVersionControlSystem

class Git(private val git: Grgit, private val root: File?) : TestDiscoveryVersionControlSystemInterface {

  override fun roots(): List<File> = listOf(root())

  override fun currentBranchName(): String {
    return git.branch.current().name
  }

  override fun currentRevision(): String {
    return git.head().id
  }

  override fun getChangedFiles(): List<ChangedFile> {
    val status = git.status()
    // Staged and unstaged sets are concatenated without merging, so a file modified in both yields
    // two MODIFIED entries.
    return sequenceOf(status.staged, status.unstaged)
            .flatMap { changes ->
              changes.added.toChangeFiles(ChangeType.ADDED) +
              changes.removed.toChangeFiles(ChangeType.REMOVED) +
              changes.modified.toChangeFiles(ChangeType.MODIFIED)
            }
            .toList()
  }

  // Without an explicit root, the working tree is the parent of the .git directory.
  private fun root(): File {
    return root ?: this.git.repository.rootDir.parentFile
  }

  private fun Set<String>.toChangeFiles(type: ChangeType): Sequence<ChangedFile> {
    return asSequence().map {
      ChangedFile(it, type, root().absolutePath)
    }
  }

  override fun asChangedFiles(changedFiles: List<ChangedFile>): List<ChangedFile> {
    return changedFiles.asSequence().map {
      val fullPath = File(it.repositoryRoot, it.path)
      // Rebases a change onto this root; e.g. repositoryRoot /r with path sub/a.kt under root
      // /r/sub becomes a.kt.
      if (root().isAncestorOf(fullPath)) {
        ChangedFile(fullPath.relativeTo(root()).toString(), it.changeType, root().absolutePath)
      }
      else {
        null
      }
    }.filterNotNull().toList()
  }

  override fun asSourceRoot(file: File, isTest: Boolean): SourceRoot? {
    if (file.isDirectory && root().isAncestorOf(file)) {
      return SourceRoot(file, root(), isTest)
    }

    return null
  }

  private fun File.isAncestorOf(file: File): Boolean {
    // File.equals compares pathnames without resolving them, so a relative path never matches an
    // absolute root.
    if (equals(file)) return true
    return file.parentFile?.let { isAncestorOf(it) } ?: false
  }
}

fun openGit(build: TestDiscoveryBuildInterface, gitDir: File, repoDir: File? = null): TestDiscoveryVersionControlSystemInterface {
  val grGit = Grgit.open(mapOf("currentDir" to gitDir))
  // The handle stays open until the build finishes, because the returned object keeps querying it.
  build.onBuildFinish(Runnable {
    grGit.close()
  })

  val root = Git(grGit, repoDir)
  val submodules = findGitSubmodules(grGit)
  if (submodules.isEmpty()) {
    return root
  } 
  else {
    // Each key is a submodule's git directory, opened with its working directory as the explicit
    // root.
    return CompositeVersionControlSystem(root, submodules.map { openGit(build, it.key, it.value) })
  }
}

// Maps each checked-out submodule's git directory to its working directory.
private fun findGitSubmodules(git: Grgit): Map<File, File> {
  val submodules: MutableMap<File, File> = mutableMapOf()
  SubmoduleWalk.forIndex(git.repository.jgit.repository).use {
    while (it.next()) {
      it.getRepository()?.use { repository -> submodules += repository.getDirectory() to it.getDirectory() }
    }
  }
  return submodules
}
