package org.jetbrains.testDiscovery

import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import stubs.server.TestDiscoveryServer

/** Job 3: gradle testChanges, after gradle testDiscovery has uploaded the example's trace */
class ChangesTest {
  companion object {
    /**
     * Port 0 lets the system pick a free port, which is then read back from the server's address.
     */
    private val server = TestDiscoveryServer.start(0)
    private val url = "http://localhost:${server.address.port}"
    private val dir = Example.copy(git = true)

    @BeforeClass @JvmStatic
    fun discover() {
      Example.gradle(dir, "testDiscovery", "-PtestDiscoveryUrl=$url")
    }

    @AfterClass @JvmStatic
    fun stop() = server.stop(0)
  }

  // The test worker's warnings may stand on the same line
  private fun affectedTests() = Regex("Affected test started: (\\S+)")
    .findAll(Example.gradle(dir, "testChanges", "-PtestDiscoveryUrl=$url"))
    .map { it.groupValues[1] }
    .sorted().toList()

  /**
   * Replaces every occurrence of from in the file; if from is absent, the file is rewritten
   * unchanged.
   */
  private fun edit(path: String, from: String, to: String) =
    File(dir, path).let { it.writeText(it.readText().replace(from, to)) }

  @After
  fun reset() {
    Example.run(dir, "git", "reset", "-q", "--hard")
    Example.run(dir, "git", "clean", "-qfd")
  }

  @Test
  fun changedMethodsRunTheTestsThatUsedThem() {
    // Swapping the operands changes only multiply, so only the test traced through it is reported.
    edit("src/main/java/calc/Calc.java", "a * b", "b * a")
    assertEquals(listOf("calc.MultiplyTest#multiplies"), affectedTests())
    edit("src/main/java/calc/Calc.java", "a + b", "b + a")
    // Once both edits are staged, both tests are reported, so staged changes count as well.
    Example.run(dir, "git", "add", "-A")
    assertEquals(listOf("calc.AddTest#adds", "calc.MultiplyTest#multiplies"), affectedTests())
  }

  @Test
  fun changedResourceRunsTheTestThatReadsIt() {
    // Appending to the resource that readsName opens affects only that test, which is found
    // through its file trace.
    File(dir, "src/test/resources/name.txt").appendText("Bob\n")
    assertEquals(listOf("calc.ResourceTest#readsName"), affectedTests())
    // Both searches find ResourceTest, each with its own test
    edit("src/main/java/calc/Calc.java", "\"Hello, \" + name", "\"Hello, \".concat(name)")
    assertEquals(listOf("calc.ResourceTest#greets", "calc.ResourceTest#readsName"), affectedTests())
  }

  @Test
  fun addedTestClassRunsWhole() {
    // A copy of AddTest under a new name has no trace yet, and its single test is reported.
    File(dir, "src/test/java/calc/NewTest.java").writeText(
      File(dir, "src/test/java/calc/AddTest.java").readText().replace("AddTest", "NewTest"))
    assertEquals(listOf("calc.NewTest#adds"), affectedTests())
  }

  @Test
  fun noChangeRunsNoTest() {
    assertEquals(emptyList<String>(), affectedTests())
  }
}
