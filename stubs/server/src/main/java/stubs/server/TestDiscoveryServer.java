// Stand-in for the test discovery server (stubs/server): it takes imports and their traces, in the
// format of the agent's stand-in (stubs/agent), and answers the searches of TestDiscoveryAPI from
// the newest complete import. Start: java -jar test-discovery-server-stub-1.0-shaded.jar PORT
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.rt.coverage.data.ClassMetadata;
import com.intellij.rt.coverage.data.SingleTrFileDiscoveryProtocolDataListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TestDiscoveryServer {
  /** One test of a trace: the "fqn.methodId" names it ran, their classes, and the files it opened */
  static class TestTrace {
    final String className;
    final String name;
    final Set<String> methods = new LinkedHashSet<>();
    final Set<String> classes = new LinkedHashSet<>();
    final Set<String> files = new LinkedHashSet<>();

    TestTrace(String className, String name) {
      this.className = className;
      this.name = name;
    }
  }

  private final ObjectMapper json = new ObjectMapper();
  private final Map<String, Map<String, String>> imports = new LinkedHashMap<>();
  private List<ClassMetadata> classes = Collections.emptyList();
  private List<TestTrace> tests = Collections.emptyList();

  public static HttpServer start(int port) throws IOException {
    TestDiscoveryServer server = new TestDiscoveryServer();
    HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    http.createContext("/", server::handle);
    http.start();
    return http;
  }

  public static void main(String[] args) throws IOException {
    HttpServer http = start(Integer.parseInt(args[0]));
    System.out.println("Test discovery server stand-in at http://localhost:" + http.getAddress().getPort());
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
    byte[] body = readAll(exchange.getRequestBody());
    Object answer;
    if (path.length == 1 && path[0].equals("import")) {
      String id = String.valueOf(imports.size() + 1);
      imports.put(id, newImport(id, "PENDING_UPLOAD"));
      answer = id;
    } else if (path.length == 2 && path[0].equals("import")) {
      answer = imports.get(path[1]);
    } else if (path.length == 4 && path[0].equals("import") && imports.containsKey(path[1])) {
      String text;
      try {
        readTrace(body);
        imports.put(path[1], newImport(path[1], "COMPLETE"));
        text = "Trace of " + tests.size() + " tests and " + classes.size() + " classes stored";
      } catch (IOException e) {
        imports.put(path[1], newImport(path[1], "FAILED"));
        text = "Trace not read: " + e;
      }
      send(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
      return;
    } else if (path.length == 2 && path[1].equals("classes-metadata")) {
      Set<String> sources = strings(body);
      List<ClassMetadata> found = new ArrayList<>();
      for (ClassMetadata metadata : classes) {
        if (!Collections.disjoint(metadata.getFiles(), sources)) found.add(metadata);
      }
      answer = found;
    } else if (path.length == 3 && path[2].equals("by-methods")) {
      Set<String> methods = strings(body);
      answer = search(test -> !Collections.disjoint(test.methods, methods));
    } else if (path.length == 3 && path[2].equals("by-files")) {
      Set<String> files = strings(body);
      answer = search(test -> !Collections.disjoint(test.files, files));
    } else if (path.length == 3 && path[2].equals("by-classes")) {
      Set<String> names = strings(body);
      answer = search(test -> !Collections.disjoint(test.classes, names));
    } else {
      answer = null;
    }
    if (answer == null) {
      send(exchange, 404, new byte[0]);
    } else {
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      send(exchange, 200, json.writeValueAsBytes(answer));
    }
  }

  private static Map<String, String> newImport(String id, String status) {
    Map<String, String> result = new LinkedHashMap<>();
    result.put("id", id);
    result.put("status", status);
    return result;
  }

  private Set<String> strings(byte[] body) throws IOException {
    return new LinkedHashSet<>(json.readValue(body, new TypeReference<List<String>>() {}));
  }

  /** A TestsSearchResult: test class to test names, and how many tests */
  private Map<String, Object> search(Predicate<TestTrace> uses) {
    Map<String, List<String>> found = new LinkedHashMap<>();
    int count = 0;
    for (TestTrace test : tests) {
      if (uses.test(test)) {
        found.computeIfAbsent(test.className, name -> new ArrayList<>()).add(test.name);
        count++;
      }
    }
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("found", count);
    result.put("tests", found);
    return result;
  }

  /** Reads what SingleTrFileDiscoveryProtocolDataListener writes; the import becomes the newest */
  private void readTrace(byte[] trace) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(trace));
    if (in.readInt() != SingleTrFileDiscoveryProtocolDataListener.MAGIC) throw new IOException("not a trace file");
    in.readInt();
    List<ClassMetadata> newClasses = new ArrayList<>();
    for (int i = in.readInt(); i > 0; i--) {
      String fqn = in.readUTF();
      List<String> files = new ArrayList<>(readStrings(in));
      Map<String, byte[]> methods = new LinkedHashMap<>();
      for (int j = in.readInt(); j > 0; j--) {
        String id = in.readUTF();
        byte[] checksum = new byte[in.readInt()];
        in.readFully(checksum);
        methods.put(id, checksum);
      }
      newClasses.add(new ClassMetadata(fqn, files, methods));
    }
    List<TestTrace> newTests = new ArrayList<>();
    for (int i = in.readInt(); i > 0; i--) {
      TestTrace test = new TestTrace(in.readUTF(), in.readUTF());
      for (int j = in.readInt(); j > 0; j--) {
        String className = in.readUTF();
        test.classes.add(className);
        for (String id : readStrings(in)) test.methods.add(className + "." + id);
      }
      test.files.addAll(readStrings(in));
      newTests.add(test);
    }
    classes = newClasses;
    tests = newTests;
  }

  private static Collection<String> readStrings(DataInputStream in) throws IOException {
    List<String> strings = new ArrayList<>();
    for (int i = in.readInt(); i > 0; i--) strings.add(in.readUTF());
    return strings;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    return out.toByteArray();
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
