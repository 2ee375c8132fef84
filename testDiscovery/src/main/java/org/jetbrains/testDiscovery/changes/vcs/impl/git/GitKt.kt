@file:JvmName("GitKt")

package org.jetbrains.testDiscovery.changes.vcs.impl.git

import java.io.File
import org.ajoberstar.grgit.Grgit
import org.eclipse.jgit.submodule.SubmoduleWalk
import org.jetbrains.testDiscovery.TestDiscoveryBuildInterface
import org.jetbrains.testDiscovery.changes.vcs.TestDiscoveryVersionControlSystemInterface
import org.jetbrains.testDiscovery.changes.vcs.impl.CompositeVersionControlSystem

fun openGit(build: TestDiscoveryBuildInterface, gitDir: File, repoDir: File? = null): TestDiscoveryVersionControlSystemInterface {
  val grGit = Grgit.open(mapOf("currentDir" to gitDir))
  // The repository stays open until the build finishes, since the returned objects keep using it.
  build.onBuildFinish(Runnable {
    grGit.close()
  })

  val root = Git(grGit, repoDir)
  val submodules = findGitSubmodules(grGit)
  if (submodules.isEmpty()) {
    return root
  } 
  else {
    // Each submodule is opened recursively with its own working directory, so nested submodules
    // are included too.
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
