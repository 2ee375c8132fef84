package org.jetbrains.testDiscovery

import java.io.File
import org.jetbrains.testDiscovery.server.TestDiscoveryAPIBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.TestDiscoveryServer

/** Job 2: gradle testDiscovery; job 5: the server client that the library builds */
class DiscoveryTest {
  @Test
  fun testsRunUnderTheAgentAndTheTraceIsUploaded() {
    val server = TestDiscoveryServer.start(0)
    try {
      val url = "http://localhost:${server.address.port}"
      val dir = Example.copy(git = false)
      val output = Example.gradle(dir, "testDiscovery", "-PtestDiscoveryUrl=$url")
      assertTrue(output, output.contains("Started calc.AddTest#adds"))
      assertTrue(output, output.contains("Import id is 1. Uploading..."))
      assertTrue(output, output.contains("Import(id=1, status=COMPLETE)"))
      assertTrue(File(dir, "td.ijtc").isFile)

      val api = TestDiscoveryAPIBuilder.build(LocalBuild(dir), url)
      // A method is named by its class, a dot, and its method id, which is the name followed by
      // the descriptor.
      assertEquals(mapOf("calc.AddTest" to listOf("adds")), api.searchByMethods(listOf("calc.Calc.add(II)I")).tests)
      // The trace holds the resource path without the leading slash the test passed.
      assertEquals(mapOf("calc.ResourceTest" to listOf("readsName")), api.searchByResourceFiles(listOf("name.txt")).tests)
      // ResourceTest appears only with greets, since readsName never calls Calc.
      assertEquals(mapOf("calc.MultiplyTest" to listOf("multiplies"), "calc.AddTest" to listOf("adds"), "calc.ResourceTest" to listOf("greets")),
        api.searchByClasses(listOf("calc.Calc")).tests)
      // Metadata is looked up by a source path relative to its root, and its files list holds that
      // same path.
      assertEquals(listOf("calc/Calc.java"), api.getClassesMetadata(listOf("calc/Calc.java")).single().files)
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun uploadDisabledKeepsTheTrace() {
    val dir = Example.copy(git = false)
    File(dir, "build.gradle").appendText("\ntestDiscovery { upload = false }\n")
    // No server is started at port 1; even so, the run must keep the trace file.
    val output = Example.gradle(dir, "testDiscovery", "-PtestDiscoveryUrl=http://localhost:1")
    assertTrue(output, output.contains("Uploading is disabled"))
    assertTrue(File(dir, "td.ijtc").isFile)
  }

  @Test
  fun noUrlNoUpload() {
    val output = Example.gradle(Example.copy(git = false), "testDiscovery")
    assertTrue(output, output.contains("No uploading, url is not specified"))
  }
}
