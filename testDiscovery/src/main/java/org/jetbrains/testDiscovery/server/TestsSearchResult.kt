/*
 * Search response holding a found count and a nullable map of tests.
 */
package org.jetbrains.testDiscovery.server

data class TestsSearchResult(var found: Int = 0, var tests: Map<String, List<String>>? = emptyMap())
