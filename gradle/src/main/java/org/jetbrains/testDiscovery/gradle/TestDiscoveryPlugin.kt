/*
 * Gradle plugin entry point: applying it adds three Maven repositories to the project, registers a
 * testDiscovery extension holding TestDiscoveryPluginConfig, and hands that config to
 * initTestDiscovery together with a GradleInterface that wraps the project.
 */
package org.jetbrains.testDiscovery.gradle

import groovy.lang.Closure
import java.net.URI
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.jetbrains.testDiscovery.initTestDiscovery
import org.jetbrains.testDiscovery.gradle.config.TestDiscoveryPluginConfig

class TestDiscoveryPlugin: Plugin<Project> {
  override fun apply(project: Project) {
    project.repositories(object: Closure<Any?>(this@TestDiscoveryPlugin) {
      override fun call(): RepositoryHandler {
        // Gradle sets the closure's delegate to the project's RepositoryHandler, so this cast
        // gives access to maven().
        val that: RepositoryHandler = delegate as RepositoryHandler
        listOf(
          "https://cache-redirector.jetbrains.com/jetbrains.bintray.com/test-discovery",
          "https://cache-redirector.jetbrains.com/jetbrains.bintray.com/intellij-third-party-dependencies",
          "https://cache-redirector.jetbrains.com/jcenter.bintray.com"
        ).forEach {
          that.maven { repo -> repo.url = URI(it) }
        }
        return that
      }
    })
    val pluginConfig = project.extensions.create("testDiscovery", TestDiscoveryPluginConfig::class.java)
    initTestDiscovery(pluginConfig, GradleInterface(project, pluginConfig))
  }
}

/**
 * GradleInterface uses these names when it creates the discovery task and the changes task.
 */
const val TEST_DISCOVERY = "testDiscovery"
const val TEST_CHANGES = "testChanges"
