/*
 * Read-only pair of a path string and the change type recorded for it.
 */
package org.jetbrains.testDiscovery.changes

import org.jetbrains.testDiscovery.changes.vcs.ChangeType

internal class ChangedSource(val path: String,
                             val changeType: ChangeType)
