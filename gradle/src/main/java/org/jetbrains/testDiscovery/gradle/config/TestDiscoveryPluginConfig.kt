/*
 * Reads the plugin version from a bundled properties resource and casts that entry to String when
 * the object is constructed.
 */
package org.jetbrains.testDiscovery.gradle.config

import org.jetbrains.testDiscovery.config.TestDiscoveryConfig

open class TestDiscoveryPluginConfig : TestDiscoveryConfig() {
    private val configProps = properties("test-discovery-plugin.properties")
    internal val pluginVersion = configProps["test.discovery.gradle.plugin.version"] as String
}
