/*
 * Pairs a class and member name with checksum bytes, compared by content when diffing.
 */
package org.jetbrains.testDiscovery.changes.code

class CodeDescriptor(val className: String,
                     val method: String,
                     val checksum: ByteArray)
