@file:JvmName("TestDiscoveryPluginKt")

package org.jetbrains.testDiscovery.gradle

/**
 * The task names that GradleInterface registers. Each can be created only once per project.
 */
const val TEST_DISCOVERY = "testDiscovery"
const val TEST_CHANGES = "testChanges"
