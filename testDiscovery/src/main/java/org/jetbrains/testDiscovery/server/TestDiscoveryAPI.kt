/*
 * Declares the test discovery server's HTTP endpoints as a Feign interface, where Feign turns each
 * annotated method into a request. addImport posts metadata as JSON, upload posts bytes for an
 * import id, and getImport reads that import's status. The search methods post lists of names and
 * decode JSON results.
 */
package org.jetbrains.testDiscovery.server

import com.intellij.rt.coverage.data.ClassMetadata
import feign.Headers
import feign.Param
import feign.RequestLine

interface TestDiscoveryAPI {
    
    @RequestLine("POST /import")
    @Headers("Content-type: application/json")
    fun addImport(metadata: Map<String, String?>): String
    
    /**
     * The path comes from UPLOAD_URL, whose {id} placeholder Feign fills from the id parameter;
     * for example, id 42 gives POST /import/42/upload/tr-single.
     */
    @RequestLine(value = "POST /$UPLOAD_URL")
    fun upload(@Param("id") id: String, file: ByteArray): String
    
    @RequestLine("GET /import/{id}")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getImport(@Param("id") id: String): Import
    
    @RequestLine("POST /search/tests/by-classes")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun searchByClasses(classes: List<String>): TestsSearchResult
    
    @RequestLine("POST /search/tests/by-methods")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun searchByMethods(methods: List<String>): TestsSearchResult
    
    @RequestLine("POST /search/classes-metadata")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getClassesMetadata(sources: List<String>): List<ClassMetadata>
    
    @RequestLine("POST /search/tests/by-files")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun searchByResourceFiles(resourceFiles: List<String>): TestsSearchResult
}

const val UPLOAD_ID = "{id}"

const val UPLOAD_URL = "import/$UPLOAD_ID/upload/tr-single"
