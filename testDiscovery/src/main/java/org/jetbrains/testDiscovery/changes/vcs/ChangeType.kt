/*
 * The kind of change reported for one file by version control.
 */
package org.jetbrains.testDiscovery.changes.vcs

enum class ChangeType {
  ADDED,
  REMOVED,
  MODIFIED
}
