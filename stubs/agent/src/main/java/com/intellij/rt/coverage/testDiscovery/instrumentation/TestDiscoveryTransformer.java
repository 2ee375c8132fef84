// Stand-in for the test discovery agent (stubs/agent): the agent's entry point. It instruments the
// classes whose source file lies under one of test.discovery.affected.roots, so that they report
// each method entered and each resource opened to TestDiscoveryProjectData, and keeps their
// metadata. When the JVM ends, the listener named by test.discovery.data.listener writes it all.
package com.intellij.rt.coverage.testDiscovery.instrumentation;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;

import com.intellij.rt.coverage.data.ClassMetadata;
import com.intellij.rt.coverage.data.TestDiscoveryProjectData;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class TestDiscoveryTransformer implements ClassFileTransformer {
  private static final String DATA = "com/intellij/rt/coverage/data/TestDiscoveryProjectData";

  public static void premain(String args, Instrumentation instrumentation) throws Exception {
    final TestDiscoveryProjectData data = TestDiscoveryProjectData.getProjectData();
    for (String root : System.getProperty("test.discovery.affected.roots", "").split(";")) {
      if (!root.isEmpty()) data.getRoots().add(root);
    }
    final TestDiscoveryProjectData.Listener listener = (TestDiscoveryProjectData.Listener) Class.forName(System.getProperty(
        "test.discovery.data.listener", "com.intellij.rt.coverage.data.SingleTrFileDiscoveryProtocolDataListener"))
        .getDeclaredConstructor().newInstance();
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        try {
          listener.testDiscoveryFinished(data);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    instrumentation.addTransformer(new TestDiscoveryTransformer());
  }

  public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
    if (loader == null || className == null) return null;
    try {
      ClassReader reader = new ClassReader(bytes);
      String source = findSource(reader, className);
      if (source == null) return null;
      final String fqn = className.replace('/', '.');
      CheckSumCalculator checksums = new CheckSumCalculator(Opcodes.ASM9, fqn);
      reader.accept(checksums, 0);
      TestDiscoveryProjectData.getProjectData().addClass(new ClassMetadata(fqn, Collections.singletonList(source), checksums.getChecksums()));

      ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
      reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
          return new Instrumenter(fqn, TestDiscoveryInstrumentationUtils.getMethodId(name, desc),
              super.visitMethod(access, name, desc, signature, exceptions));
        }
      }, 0);
      return writer.toByteArray();
    } catch (Throwable e) {
      e.printStackTrace();
      return null;
    }
  }

  /** The class's source file relative to the affected root that holds it, or null */
  private static String findSource(ClassReader reader, String className) {
    final String[] file = new String[1];
    reader.accept(new ClassVisitor(Opcodes.ASM9) {
      @Override
      public void visitSource(String source, String debug) {
        file[0] = source;
      }
    }, ClassReader.SKIP_CODE);
    if (file[0] == null) return null;
    String path = className.substring(0, className.lastIndexOf('/') + 1) + file[0];
    return TestDiscoveryProjectData.getProjectData().isUnderRoots(path) ? path : null;
  }

  private static class Instrumenter extends MethodVisitor {
    private final String className;
    private final String methodId;

    Instrumenter(String className, String methodId, MethodVisitor next) {
      super(Opcodes.ASM9, next);
      this.className = className;
      this.methodId = methodId;
    }

    @Override
    public void visitCode() {
      super.visitCode();
      super.visitLdcInsn(className);
      super.visitLdcInsn(methodId);
      super.visitMethodInsn(Opcodes.INVOKESTATIC, DATA, "trace", "(Ljava/lang/String;Ljava/lang/String;)V", false);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
      if (opcode == Opcodes.INVOKEVIRTUAL && owner.equals("java/lang/Class")
          && (name.equals("getResource") || name.equals("getResourceAsStream"))) {
        super.visitMethodInsn(Opcodes.INVOKESTATIC, DATA, name, "(Ljava/lang/Class;" + desc.substring(1), false);
      } else {
        super.visitMethodInsn(opcode, owner, name, desc, isInterface);
      }
    }
  }
}
