// Stand-in for the test discovery agent (stubs/agent): records, for the test that runs between
// testDiscoveryStarted and testDiscoveryEnded, the methods that instrumented classes enter and the
// resource files under the affected roots that they open.
package com.intellij.rt.coverage.data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestDiscoveryProjectData {
  /** Writes the recorded data when the test JVM ends; named by test.discovery.data.listener */
  public interface Listener {
    void testDiscoveryFinished(TestDiscoveryProjectData data) throws IOException;
  }

  /** What one test used: method ids by class, and resource files */
  public static class TestData {
    public final String className;
    public final String name;
    public final Map<String, Set<String>> methods = new LinkedHashMap<String, Set<String>>();
    public final Set<String> files = new LinkedHashSet<String>();

    TestData(String className, String name) {
      this.className = className;
      this.name = name;
    }
  }

  private static final TestDiscoveryProjectData DATA = new TestDiscoveryProjectData();

  private final List<String> roots = new ArrayList<String>();
  private final Map<String, ClassMetadata> classes = new LinkedHashMap<String, ClassMetadata>();
  private final List<TestData> tests = new ArrayList<TestData>();
  private TestData current;

  public static TestDiscoveryProjectData getProjectData() {
    return DATA;
  }

  public synchronized void testDiscoveryStarted(String testClassName, String testName) {
    current = new TestData(testClassName, testName);
    tests.add(current);
  }

  public synchronized void testDiscoveryEnded(String testClassName, String testName) {
    current = null;
  }

  public List<String> getRoots() {
    return roots;
  }

  /** Whether path, relative to a root, is a file under one of the affected roots */
  public boolean isUnderRoots(String path) {
    for (String root : roots) {
      if (new File(root, path).isFile()) return true;
    }
    return false;
  }

  public synchronized void addClass(ClassMetadata metadata) {
    classes.put(metadata.getFqn(), metadata);
  }

  public synchronized List<ClassMetadata> getClasses() {
    return new ArrayList<ClassMetadata>(classes.values());
  }

  public synchronized List<TestData> getTests() {
    return new ArrayList<TestData>(tests);
  }

  private synchronized void methodEntered(String className, String methodId) {
    if (current == null) return;
    Set<String> ids = current.methods.get(className);
    if (ids == null) current.methods.put(className, ids = new LinkedHashSet<String>());
    ids.add(methodId);
  }

  private synchronized void resourceOpened(Class<?> owner, String name) {
    if (current == null || name == null) return;
    // Class.getResource resolves a name without a leading slash against the class's package
    String path = name.startsWith("/") ? name.substring(1)
        : owner.getName().substring(0, owner.getName().lastIndexOf('.') + 1).replace('.', '/') + name;
    if (isUnderRoots(path)) current.files.add(path);
  }

  /** Called first in every method of an instrumented class */
  public static void trace(String className, String methodId) {
    DATA.methodEntered(className, methodId);
  }

  /** Replaces Class.getResource in instrumented classes */
  public static URL getResource(Class<?> owner, String name) {
    DATA.resourceOpened(owner, name);
    return owner.getResource(name);
  }

  /** Replaces Class.getResourceAsStream in instrumented classes */
  public static InputStream getResourceAsStream(Class<?> owner, String name) {
    DATA.resourceOpened(owner, name);
    return owner.getResourceAsStream(name);
  }
}
