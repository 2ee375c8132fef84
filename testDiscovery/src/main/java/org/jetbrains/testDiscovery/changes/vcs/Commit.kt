/*
 * Wraps a commit's string id; instances compare by reference, not by id, since it isn't a data
 * class.
 */
package org.jetbrains.testDiscovery.changes.vcs

class Commit(val id: String) {
}
