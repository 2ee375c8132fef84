/*
 * Wraps another TestDiscoveryAPI and sends the trace upload itself over Apache HttpClient, while
 * every other call is passed unchanged to the wrapped API. The upload posts the raw bytes as the
 * request body. Its URL is the base url plus the upload path, with the import id put in place of
 * the id placeholder. It returns the server's response body as a string.
 */
package org.jetbrains.testDiscovery.server

import com.intellij.rt.coverage.data.ClassMetadata

import feign.Headers
import feign.Param
import feign.RequestLine

import java.io.ByteArrayInputStream

import kotlin.text.Charsets

import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.InputStreamEntity
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils

internal class BinaryPayloadDecorator(private val url: String, private val base: TestDiscoveryAPI) : TestDiscoveryAPI {
  override fun upload(id: String, file: ByteArray): String {
    // A new client is created for each upload, and use closes it after the response body has been
    // read.
    return HttpClients.createDefault().use {
      it.execute(
          HttpPost("$url/${UPLOAD_URL.replace(UPLOAD_ID, id)}").apply {
            // An InputStreamEntity built without a length reports an unknown content length, so
            // HttpClient streams the bytes rather than declaring their size.
            entity = InputStreamEntity(ByteArrayInputStream(file))
          }
      ).entity.let { EntityUtils.toString(it, Charsets.UTF_8) }
    }
  }

  @RequestLine("POST /import")
  @Headers("Content-type: application/json")
  override fun addImport(metadata: Map<String, String?>) = base.addImport(metadata)

  @RequestLine("POST /search/classes-metadata")
  @Headers("Accept: application/json", "Content-type: application/json")
  override fun getClassesMetadata(sources: List<String>): List<ClassMetadata> = base.getClassesMetadata(sources)

  @RequestLine("GET /import/{id}")
  @Headers("Accept: application/json", "Content-type: application/json")
  override fun getImport(@Param("id") id: String) = base.getImport(id)

  @RequestLine("POST /search/tests/by-classes")
  @Headers("Accept: application/json", "Content-type: application/json")
  override fun searchByClasses(classes: List<String>): TestsSearchResult = base.searchByClasses(classes)

  @RequestLine("POST /search/tests/by-methods")
  @Headers("Accept: application/json", "Content-type: application/json")
  override fun searchByMethods(methods: List<String>): TestsSearchResult = base.searchByMethods(methods)

  @RequestLine("POST /search/tests/by-files")
  @Headers("Accept: application/json", "Content-type: application/json")
  override fun searchByResourceFiles(resourceFiles: List<String>): TestsSearchResult = base.searchByResourceFiles(resourceFiles)
}
