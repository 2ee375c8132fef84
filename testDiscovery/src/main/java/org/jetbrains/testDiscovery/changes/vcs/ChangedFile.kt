/*
 * One changed file, with its change kind and its repository root.
 */
package org.jetbrains.testDiscovery.changes.vcs

class ChangedFile(
  val path: String,
  val changeType: ChangeType,
  val repositoryRoot: String
)
