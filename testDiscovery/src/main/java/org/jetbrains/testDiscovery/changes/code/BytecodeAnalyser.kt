/*
 * Computes bytecode checksums for selected methods of one compiled class. The class file is read
 * from disk and walked by an ASM ClassReader, using a CheckSumCalculator subclass that filters
 * methods. Each resulting checksum entry becomes a CodeDescriptor.
 */
package org.jetbrains.testDiscovery.changes.code

import java.io.File
import java.io.FileInputStream

import com.intellij.rt.coverage.testDiscovery.instrumentation.CheckSumCalculator
import com.intellij.rt.coverage.testDiscovery.instrumentation.TestDiscoveryInstrumentationUtils

import org.jetbrains.coverage.org.objectweb.asm.ClassReader
import org.jetbrains.coverage.org.objectweb.asm.MethodVisitor
import org.jetbrains.coverage.org.objectweb.asm.Opcodes
import org.jetbrains.testDiscovery.TestDiscoveryBuildInterface

class BytecodeAnalyser(private val build: TestDiscoveryBuildInterface) {
  fun analyse(className: String, classFile: String, methods: List<String>): List<CodeDescriptor> {
    build.log("Analysing bytecode of class $className")

    val visitor = object : CheckSumCalculator(Opcodes.ASM6, className) {
      // Only the requested methods get a checksum
      override fun visitMethod(access: Int, name: String, desc: String, signature: String?,
                               exceptions: Array<out String>?): MethodVisitor? {
        // Returning null makes ASM skip this method entirely, so unlisted methods never reach the
        // superclass visitor; matching uses the id built from name plus descriptor, so overloads
        // are told apart.
        if (!methods.contains(TestDiscoveryInstrumentationUtils.getMethodId(name, desc))) {
          return null
        }
        return super.visitMethod(access, name, desc, signature, exceptions)
      }
    }

    // use closes the stream even when parsing throws, but a missing file throws from the
    // FileInputStream constructor before use starts.
    FileInputStream(File(classFile)).use { input ->
      ClassReader(input).accept(visitor, 0)
    }

    // Each checksum entry yields one descriptor tagged with the analysed class name.
    return visitor.checksums.map { (methodName, checksum) -> CodeDescriptor(className, methodName, checksum) }
  }
}
