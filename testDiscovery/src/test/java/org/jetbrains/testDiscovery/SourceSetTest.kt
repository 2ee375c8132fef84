/*
 * Tests source and class file lookup against empty files created in a temporary folder.
 * SourceRoot.findSource turns a project-relative path into one relative to its root, or null for a
 * path outside that root. SourceSet asks its roots in list order, and findClassFile searches its
 * class directories and returns an absolute path.
 */
package org.jetbrains.testDiscovery

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SourceSetTest {
  @get:Rule
  val temp = TemporaryFolder()

  /**
   * Creates the parent folders and an empty file, and returns that File.
   */
  private fun file(path: String) = File(temp.root, path).apply { parentFile.mkdirs(); writeText("") }

  @Test
  fun sourcesAreFoundRelativeToTheirRoot() {
    file("src/main/java/a/C.java")
    val main = SourceRoot(File(temp.root, "src/main/java"), temp.root, false)
    assertEquals("a/C.java", main.findSource("src/main/java/a/C.java"))
    assertNull(main.findSource("src/test/java/a/C.java"))
    // Both roots hold the file: the first root wins
    val whole = SourceRoot(temp.root, temp.root, false)
    assertEquals("a/C.java", SourceSet(listOf(main, whole), emptyList()).findSource("src/main/java/a/C.java"))
    assertEquals("src/main/java/a/C.java", SourceSet(listOf(whole, main), emptyList()).findSource("src/main/java/a/C.java"))
  }

  @Test
  fun classFilesAreFoundInTheBuildDirs() {
    val classFile = file("build/classes/a/C.class")
    val sourceSet = SourceSet(emptyList(), listOf(File(temp.root, "out"), File(temp.root, "build")))
    // The file is found under build even though out, listed first, does not exist.
    assertEquals(classFile.absolutePath, sourceSet.findClassFile("a/C.class"))
    assertNull(sourceSet.findClassFile("a/D.class"))
  }
}
