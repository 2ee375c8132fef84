/*
 * Pairs source roots with build output directories, answering which root holds a source file and
 * where a compiled class file lies.
 */
package org.jetbrains.testDiscovery

import java.io.File

class SourceSet(internal val sourceRoots: Collection<SourceRoot>, private val buildDirs: Collection<File>) {
  internal fun findSource(file: String): String? {
    val destination = ArrayList<String>()
    for (root in sourceRoots) {
      root.findSource(file)?.let(destination::add)
    }
    // Every root is queried, and the first match in the collection's iteration order wins; no
    // match gives null.
    return destination.firstOrNull()
  }

  /** First class from builddirs */
  internal fun findClassFile(classFile: String): String? {
    for (buildDir in buildDirs) {
      // Build dirs are searched in order, and the first file whose path ends with the given name
      // is returned as an absolute path.
      buildDir.walkBottomUp()
        .find { it.isFile && it.path.endsWith(classFile) }
        ?.let {
          return it.absolutePath
        }
    }
    return null
  }

  override fun toString(): String {
    return "sourceRoots=" + sourceRoots.joinToString() + ",buildDirs=" + buildDirs.joinToString()
  }
}
