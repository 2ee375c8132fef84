/*
 * Tests DiffAnalyser.findChangedMethods on descriptors of class a.C with one-byte checksums, where
 * an entry named a.C stands for the class itself. The build interface is a proxy that answers
 * every call with null.
 */
package org.jetbrains.testDiscovery.changes.diff

import java.lang.reflect.Proxy
import org.jetbrains.testDiscovery.TestDiscoveryBuildInterface
import org.jetbrains.testDiscovery.changes.code.CodeDescriptor
import org.junit.Assert.assertEquals
import org.junit.Test

class DiffAnalyserTest {
  private val build = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TestDiscoveryBuildInterface::class.java)) { _, _, _ -> null }
  private val analyser = DiffAnalyser(build as TestDiscoveryBuildInterface)

  private fun code(method: String, checksum: Int) = CodeDescriptor("a.C", method, byteArrayOf(checksum.toByte()))

  private fun changed(original: List<CodeDescriptor>, new: List<CodeDescriptor>) =
    analyser.findChangedMethods(original, new).map { it.method }.toList()

  @Test
  fun changedAndMissingMethodsAreChanged() {
    // The checksum of g moves from 2 to 9 and h is missing from the new list, so both count as
    // changed, while f and the class entry match.
    assertEquals(listOf("g()V", "h()V"), changed(
      listOf(code("a.C", 0), code("f()V", 1), code("g()V", 2), code("h()V", 3)),
      listOf(code("a.C", 0), code("f()V", 1), code("g()V", 9))))
  }

  @Test
  fun changedClassDescriptorChangesAllMethods() {
    // The class entry's checksum moves from 0 to 5, so all three entries are reported in list
    // order, including g, whose own checksum is unchanged.
    assertEquals(listOf("f()V", "a.C", "g()V"), changed(
      listOf(code("f()V", 1), code("a.C", 0), code("g()V", 2)),
      listOf(code("f()V", 9), code("a.C", 5), code("g()V", 2))))
  }
}
