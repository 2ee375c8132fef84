/*
 * Works out, before a test run, which tests are affected by the files changed in version control,
 * and hands that map to the build tool. beforeTests turns changed VCS files into project sources
 * and records each source's source set in sourcesToSourceSets. Later class-file lookups read that
 * map, and it is cleared at the end of the run. Removed classes count all their stored methods as
 * changed. Modified classes are narrowed by comparing stored metadata with freshly analysed
 * bytecode. Method-based and resource-based server searches are then merged.
 */
package org.jetbrains.testDiscovery.changes

import org.jetbrains.testDiscovery.SourceSet
import org.jetbrains.testDiscovery.TestDiscoveryBuildInterface
import org.jetbrains.testDiscovery.TestDiscoveryContext
import org.jetbrains.testDiscovery.changes.code.BytecodeAnalyser
import org.jetbrains.testDiscovery.changes.code.CodeDescriptor
import org.jetbrains.testDiscovery.changes.diff.DiffAnalyser
import org.jetbrains.testDiscovery.changes.vcs.ChangeType
import org.jetbrains.testDiscovery.changes.vcs.ChangedFile
import java.io.File

class TestChangesRun(private val context: TestDiscoveryContext, private val buildTool: TestDiscoveryBuildInterface) {
  private val bytecodeAnalyser = BytecodeAnalyser(buildTool)
  private val diffAnalyser = DiffAnalyser(buildTool)
  private val sourcesToSourceSets = mutableMapOf<String, SourceSet>()

  fun beforeTests() {
    val changedFiles = context.vcs.getChangedFiles().mapNotNull { resolveAsSource(it) }

    val added = mutableListOf<String>()
    // onEach runs when groupBy in getClassesMetadata consumes the sequence, so added is filled
    // before the searches below. Added sources are recorded there before being filtered out of
    // the metadata lookup.
    val changedMethods = getClassesMetadata(changedFiles.asSequence().onEach { checkAddedSource(it, added) })
      .flatMap(::findChangedMethods)
      .map { "${it.className}.${it.method}" }
      .toList()

    // The two searches run on a parallel stream, and reduce merges them per key: it unions the
    // keys and concatenates, then deduplicates, the test lists. For example, {A:[t1]} and
    // {A:[t1,t2]} give {A:[t1,t2]}.
    val methodsThatUseChanges = listOf(
      { searchByMethods(changedMethods) },
      { searchByResources(changedFiles) }
    ).parallelStream().map { it() }
      .reduce { t1, t2 -> (t1.keys + t2.keys).associateWith { (t1[it].orEmpty() + t2[it].orEmpty()).distinct() } }
      .orElse(emptyMap())

    // Added classes map to empty lists, and since map plus keeps the right-hand value, an added
    // class overrides any search result with the same key.
    buildTool.setupTestChanges(methodsThatUseChanges + added.associateWith { listOf<String>() })
    sourcesToSourceSets.clear()
  }

  // Newly added test sources are reported as test classes without known tests
  private fun checkAddedSource(source: ChangedSource, added: MutableList<String>) {
    // The source counts only when its recorded source set has a test root in which the relative
    // path exists. For example, "org/a/FooTest.kt" is added as "org.a.FooTest".
    if (source.changeType == ChangeType.ADDED && sourcesToSourceSets[source.path]?.sourceRoots?.any {
        it.isTest && File(it.dir, source.path).exists()
      } == true) {
      added += source.path.substringBeforeLast(".").replace("/", ".")
    }
  }

  private fun findChangedMethods(meta: ChangedClassMetadata) = meta.methods.entries.map { CodeDescriptor(meta.fqn, it.key, it.value) }
    .let {
      // getClassesMetadata drops ADDED sources, so any change type other than REMOVED or MODIFIED
      // throws here.
      when (meta.changeType) {
        ChangeType.REMOVED -> it.asSequence()
        ChangeType.MODIFIED -> analyseBytecode(meta, it)
        else -> throw IllegalStateException()
      }
    }

  /**
   * When no class file is found, every stored method of the class is treated as changed.
   */
  private fun analyseBytecode(meta: ChangedClassMetadata, originCode: List<CodeDescriptor>) =
    findClassFile(meta.fqn, meta.sources)?.let { classFile ->
      bytecodeAnalyser.analyse(meta.fqn, classFile, originCode.map { it.method }).let { newCode ->
        diffAnalyser.findChangedMethods(originCode, newCode)
      }
    } ?: originCode.asSequence()

  private fun getClassesMetadata(sources: Sequence<ChangedSource>) =
    sources.filter { it.changeType != ChangeType.ADDED }.groupBy { it.changeType }.flatMap { (type, sources) -> getClassesMetadata(sources, type) }.asSequence()

  /**
   * An empty group skips the server call.
   */
  private fun getClassesMetadata(sources: List<ChangedSource>, changeType: ChangeType): List<ChangedClassMetadata> = when {
    sources.isEmpty() -> emptyList()
    else -> context.serverAPI.getClassesMetadata(sources.map { it.path }).map { ChangedClassMetadata(changeType, it.fqn, it.files, it.methods) }
  }

  /**
   * Empty input and a null server response both yield an empty map.
   */
  private fun searchByMethods(methods: List<String>) = when {
    methods.isNotEmpty() -> context.serverAPI.searchByMethods(methods)?.tests
    else -> null
  } ?: emptyMap()

  private fun searchByResources(changedFiles: List<ChangedSource>) = when {
    changedFiles.isNotEmpty() -> context.serverAPI.searchByResourceFiles(changedFiles.map { it.path })?.tests
    else -> null
  } ?: emptyMap()

  /**
   * The first source set that resolves the path wins, and the return inside forEach exits
   * resolveAsSource itself.
   */
  private fun resolveAsSource(file: ChangedFile): ChangedSource? {
    buildTool.projectSourceSets(file.repositoryRoot).forEach { sourceSet ->
      sourceSet.findSource(file.path)?.let {
        buildTool.log("Found ${file.changeType} source file $it from VCS ${file.repositoryRoot}")
        sourcesToSourceSets[it] = sourceSet
        return ChangedSource(it, file.changeType)
      }
    }
    return null
  }

  private fun findClassFile(fqn: String, sources: List<String>) = buildTool.withTimer("Searching for $fqn classfile") {
    // For example, fqn "org.a.Foo" becomes "org/a/Foo.class", which is looked up in each source's
    // recorded source set.
    val classFile = "${fqn.replace('.', '/')}.class"
    sources.firstNotNullOfOrNull { source -> sourcesToSourceSets[source]?.findClassFile(classFile) }
      ?: null.also { buildTool.log("$classFile not found in ${sources.mapNotNull { sourcesToSourceSets[it] }}") }
  }
}
