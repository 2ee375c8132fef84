// Stand-in for the test discovery agent (stubs/agent).
package com.intellij.rt.coverage.testDiscovery.instrumentation;

public class TestDiscoveryInstrumentationUtils {
  /** A method's id within its class: name and descriptor, such as add(II)I */
  public static String getMethodId(String name, String desc) {
    return name + desc;
  }
}
