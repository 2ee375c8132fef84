/*
 * Read-only holder grouping a change type, fqn, source strings and byte arrays keyed by string; it
 * has no logic of its own.
 */
package org.jetbrains.testDiscovery.changes

import org.jetbrains.testDiscovery.changes.vcs.ChangeType

internal class ChangedClassMetadata(val changeType: ChangeType,
                                    val fqn: String,
                                    val sources: List<String>,
                                    val methods: Map<String, ByteArray>)
