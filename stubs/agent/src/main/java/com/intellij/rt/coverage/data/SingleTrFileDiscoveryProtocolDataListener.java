// Stand-in for the test discovery agent (stubs/agent): writes all that was recorded to td.ijtc in
// the working directory, in this stand-in's own format (stubs/server reads it):
// int magic, int version; the classes (fqn, files, checksums by method id); the tests (class,
// name, method ids by class, files). Counts come before lists.
package com.intellij.rt.coverage.data;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SingleTrFileDiscoveryProtocolDataListener implements TestDiscoveryProjectData.Listener {
  public static final int MAGIC = 0x54445452;

  public void testDiscoveryFinished(TestDiscoveryProjectData data) throws IOException {
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream("td.ijtc")));
    try {
      out.writeInt(MAGIC);
      out.writeInt(Integer.getInteger("org.jetbrains.instrumentation.trace.file.version", 1));
      List<ClassMetadata> classes = data.getClasses();
      out.writeInt(classes.size());
      for (ClassMetadata metadata : classes) {
        out.writeUTF(metadata.getFqn());
        writeStrings(out, metadata.getFiles());
        out.writeInt(metadata.getMethods().size());
        for (Map.Entry<String, byte[]> method : metadata.getMethods().entrySet()) {
          out.writeUTF(method.getKey());
          out.writeInt(method.getValue().length);
          out.write(method.getValue());
        }
      }
      List<TestDiscoveryProjectData.TestData> tests = data.getTests();
      out.writeInt(tests.size());
      for (TestDiscoveryProjectData.TestData test : tests) {
        out.writeUTF(test.className);
        out.writeUTF(test.name);
        out.writeInt(test.methods.size());
        for (Map.Entry<String, Set<String>> methods : test.methods.entrySet()) {
          out.writeUTF(methods.getKey());
          writeStrings(out, methods.getValue());
        }
        writeStrings(out, test.files);
      }
    } finally {
      out.close();
    }
  }

  private static void writeStrings(DataOutputStream out, Collection<String> strings) throws IOException {
    out.writeInt(strings.size());
    for (String s : strings) out.writeUTF(s);
  }
}
