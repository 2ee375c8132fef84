// Stand-in for the test discovery agent (stubs/agent): MD5 checksums of a class. Each visited
// method's bytecode, without line numbers and local variable names, gets one under its method id;
// the class itself (header and fields) gets one under the class name.
package com.intellij.rt.coverage.testDiscovery.instrumentation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class CheckSumCalculator extends ClassVisitor {
  private final String className;
  private final MessageDigest classDigest = md5();
  private final Map<String, byte[]> checksums = new LinkedHashMap<String, byte[]>();

  public CheckSumCalculator(int api, String className) {
    super(api);
    this.className = className;
  }

  public Map<String, byte[]> getChecksums() {
    return checksums;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    update(access, name, signature, superName, Arrays.toString(interfaces));
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    update(access, name, desc, signature, value);
    return null;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    final String methodId = TestDiscoveryInstrumentationUtils.getMethodId(name, desc);
    // The method alone is written into a class of its own, whose bytes are then checksummed
    final ClassWriter writer = new ClassWriter(0);
    writer.visit(Opcodes.V1_8, 0, "M", null, "java/lang/Object", null);
    return new MethodVisitor(api, writer.visitMethod(access, name, desc, signature, exceptions)) {
      @Override
      public void visitLineNumber(int line, Label start) {
      }

      @Override
      public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
      }

      @Override
      public void visitEnd() {
        super.visitEnd();
        checksums.put(methodId, md5().digest(writer.toByteArray()));
      }
    };
  }

  @Override
  public void visitEnd() {
    checksums.put(className, classDigest.digest());
  }

  private void update(Object... values) {
    for (Object value : values) {
      classDigest.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
      classDigest.update((byte) 0);
    }
  }

  private static MessageDigest md5() {
    try {
      return MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
