/*
 * Finds changed methods by checking each original descriptor against the new list. The new list is
 * indexed by class and then method name. A descriptor counts as changed when its counterpart is
 * missing or its bytes differ. Methods present only in the new list are never reported.
 */
package org.jetbrains.testDiscovery.changes.diff

import org.jetbrains.testDiscovery.TestDiscoveryBuildInterface
import org.jetbrains.testDiscovery.changes.code.CodeDescriptor

class DiffAnalyser(private val build: TestDiscoveryBuildInterface) {
  fun findChangedMethods(original: List<CodeDescriptor>, new: List<CodeDescriptor>): Sequence<CodeDescriptor> {
    // Rebuilds the per-class map once per descriptor, and a later duplicate method name overwrites
    // an earlier one.
    val classChecksums = new
      .associate {
        it.className to new
          .asSequence()
          .filter { method -> method.className == it.className }
          .associate { method -> method.method to method }
      }

    var changedMethods = sequenceOf<CodeDescriptor>()
    original
      .asSequence()
      .filter {
        val checksum = classChecksums[it.className]?.get(it.method)?.checksum
        // contentEquals compares the bytes, whereas == on arrays would compare references.
        checksum == null || !checksum.contentEquals(it.checksum)
      }
      .forEach {
        // A descriptor named after its class stands for the class itself
        if (it.method == it.className) {
          build.log("\tClass descriptor changed: so all methods changed")
          // This non-local return exits the whole function on the first changed class descriptor.
          return original.asSequence()
        }
        build.log("\t${it.method} method changed")
        changedMethods += it
      }

    return changedMethods
  }

}
