/*
 * Maps a repository-relative file path to a path under one source directory, and reports it only
 * when that file exists there.
 */
package org.jetbrains.testDiscovery

import java.io.File

open class SourceRoot(val dir: File, val repository: File, val isTest: Boolean) {
  /** Relative path to dir to the repository */
  private val path = dir.relativeTo(repository).toString().let {
    // Adds a trailing slash so the prefix strips cleanly, e.g. repo/src/main gives "src/main/"; a
    // root equal to the repository keeps an empty prefix.
    if (it.isNotBlank() && !it.endsWith("/")) {
      "$it/"
    } else {
      it
    }
  }

  open fun findSource(file: String): String? {
    val source = file.removePrefix(path)
    return source.takeIf {
      dir.resolve(File(it)).exists()
    }
  }

  override fun toString(): String = path
}
