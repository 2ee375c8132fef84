/*
 * Version control queries that change discovery relies on; asSourceRoot may return null, so
 * callers must handle files with no source root.
 */
package org.jetbrains.testDiscovery.changes.vcs

import java.io.File

import org.jetbrains.testDiscovery.SourceRoot

interface TestDiscoveryVersionControlSystemInterface {
  fun roots(): List<File>
  fun currentBranchName(): String
  fun currentRevision(): String
  fun getChangedFiles(): List<ChangedFile>
  fun asChangedFiles(changedFiles: List<ChangedFile>): List<ChangedFile>
  fun asSourceRoot(file: File, isTest: Boolean): SourceRoot?
}
