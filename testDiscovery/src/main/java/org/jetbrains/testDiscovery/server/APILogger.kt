/*
 * Wraps another TestDiscoveryAPI and writes to the build log around class-metadata and test-search
 * calls: first each request's inputs, then a summary of what came back. Method and resource-file
 * searches share one helper that labels every log line with the kind of search. Import,
 * class-based search and upload calls go straight to the wrapped API without logging.
 */
package org.jetbrains.testDiscovery.server

import com.intellij.rt.coverage.data.ClassMetadata

import feign.Headers
import feign.Param
import feign.RequestLine

import org.jetbrains.testDiscovery.TestDiscoveryBuildInterface

internal class APILogger(private val build: TestDiscoveryBuildInterface, private val base: TestDiscoveryAPI) : TestDiscoveryAPI {
  override fun getClassesMetadata(sources: List<String>): List<ClassMetadata> {
    build.log("Requesting class metadata for:")
    sources.forEach { build.log("\t$it") }
    val classesMetadata = base.getClassesMetadata(sources)
    // For each returned class, its fqn, source files and the keys of its method map are logged,
    // and the list itself is returned unchanged.
    classesMetadata.forEach {
      build.log("Class metadata for ${it.fqn}:")
      it.files.forEach { build.log("\tSource file: $it") }
      it.methods.forEach { build.log("\tChecksum for: ${it.key}") }
    }

    return classesMetadata
  }

  override fun searchByMethods(methods: List<String>) = searchBy(
      byWhat = "methods",
      list = methods,
      call = base::searchByMethods
  )

  override fun searchByResourceFiles(resourceFiles: List<String>) = searchBy(
      byWhat = "resource files",
      list = resourceFiles,
      call = base::searchByResourceFiles
  )

  /**
   * call is the matching method of the wrapped API, and its result is returned as is after its
   * found count is logged.
   */
  private fun searchBy(byWhat: String,
                       list: List<String>,
                       call: (List<String>) -> TestsSearchResult): TestsSearchResult {
    build.log("Searching tests by $byWhat")
    list.forEach { build.log("\t[$byWhat] $it") }
    val result = call(list)
    build.log("Found ${result.found} tests by $byWhat")
    return result
  }

  @RequestLine("POST /import")
  @Headers("Content-type: application/json")
  override fun addImport(metadata: Map<String, String?>) = base.addImport(metadata)

  @RequestLine("GET /import/{id}")
  @Headers("Accept: application/json", "Content-type: application/json")
  override fun getImport(@Param("id") id: String) = base.getImport(id)

  @RequestLine("POST /search/tests/by-classes")
  @Headers("Accept: application/json", "Content-type: application/json")
  override fun searchByClasses(classes: List<String>) = base.searchByClasses(classes)

  @RequestLine("POST /import/{id}/upload/tr-single")
  override fun upload(@Param("id") id: String, file: ByteArray) = base.upload(id, file)
}
