// Stand-in for the test discovery agent (stubs/agent): what it keeps of an instrumented class.
package com.intellij.rt.coverage.data;

import java.util.List;
import java.util.Map;

public class ClassMetadata {
  private String fqn;
  private List<String> files;
  private Map<String, byte[]> methods;

  public ClassMetadata() {
  }

  public ClassMetadata(String fqn, List<String> files, Map<String, byte[]> methods) {
    this.fqn = fqn;
    this.files = files;
    this.methods = methods;
  }

  public String getFqn() { return fqn; }

  public void setFqn(String fqn) { this.fqn = fqn; }

  /** Source files, relative to their source root, such as a/Calc.java */
  public List<String> getFiles() { return files; }

  public void setFiles(List<String> files) { this.files = files; }

  /** Checksums by method id, and the class's own under its fqn */
  public Map<String, byte[]> getMethods() { return methods; }

  public void setMethods(Map<String, byte[]> methods) { this.methods = methods; }
}
