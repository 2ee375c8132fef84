/*
 * Passes each test's start and end, with its class and test names, to the coverage runtime's
 * shared TestDiscoveryProjectData instance.
 */
package org.jetbrains.testDiscovery.discovery

import com.intellij.rt.coverage.data.TestDiscoveryProjectData

@Suppress("unused")
/**
 * Must have no dependencies to libs other than default
 */
class DiscoveryListener {
  fun testDiscoveryStarted(testClassName: String?, testName: String?) {
    TestDiscoveryProjectData.getProjectData().testDiscoveryStarted(testClassName, testName)
  }

  fun testDiscoveryEnded(testClassName: String?, testName: String?) {
    TestDiscoveryProjectData.getProjectData().testDiscoveryEnded(testClassName, testName)
  }
}
