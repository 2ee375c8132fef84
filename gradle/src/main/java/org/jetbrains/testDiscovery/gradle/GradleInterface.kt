/*
 * Adapts a Gradle project to AbstractTestDiscoveryBuild by reporting its source sets, name,
 * directory and logging, and by creating and configuring the tasks that run discovery and changed
 * tests. The two lateinit tasks are shared state: setupTestDiscoveryRun must run before
 * setupDiscoveryAgent and addDiscoveryProperty, and setupTestChangesRun before setupTestChanges,
 * or Kotlin throws UninitializedPropertyAccessException. Source sets are gathered lazily, once, on
 * the first projectSourceSets call, and vcsRoot is ignored.
 */
package org.jetbrains.testDiscovery.gradle

import java.io.File
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPluginConvention
import org.jetbrains.testDiscovery.AbstractTestDiscoveryBuild
import org.jetbrains.testDiscovery.SourceRoot
import org.jetbrains.testDiscovery.SourceSet
import org.jetbrains.testDiscovery.changes.TestChangesRun
import org.jetbrains.testDiscovery.discovery.DiscoveryListener
import org.jetbrains.testDiscovery.discovery.TestDiscoveryRun
import org.jetbrains.testDiscovery.gradle.changes.ChangesTask
import org.jetbrains.testDiscovery.gradle.config.TestDiscoveryPluginConfig
import org.jetbrains.testDiscovery.gradle.discovery.DiscoveryTask

class GradleInterface(private val project: Project, private val config: TestDiscoveryPluginConfig) : AbstractTestDiscoveryBuild() {
  private lateinit var discoveryTask: DiscoveryTask
  private lateinit var changesTask: ChangesTask

  override fun projectSourceSets(vcsRoot: String?): List<SourceSet> = sourceSets

  // Every project (subprojects and the root) must have the Java plugin applied
  private val sourceSets : List<SourceSet> by lazy {
    (project.subprojects + project).flatMap {
      it.convention.findPlugin(JavaPluginConvention::class.java)?.sourceSets?.map { sourceSet ->
        val isTest = sourceSet.name.toLowerCase().contains("test")
        SourceSet(
          (sourceSet.resources.srcDirs + sourceSet.allSource.srcDirs).map { sourceDir -> vcs.asSourceRoot(sourceDir, isTest) ?: SourceRoot(sourceDir, project.rootDir, isTest)  },
          sourceSet.output.files
        )
      } ?: throw IllegalStateException("No source roots")
    }
  }

  override fun projectName(): String = project.name

  override fun projectDir(): File = project.projectDir

  override fun log(msg: String, vararg args: Any) {
    // Verbose mode logs at quiet level, which Gradle prints by default; otherwise the messages
    // only appear with --debug.
    if(config.verbose) {
      project.logger.quiet(msg, *args)
    } else {
      project.logger.debug(msg, *args)
    }
  }

  override fun onBuildFinish(action: Runnable) {
    project.gradle.buildFinished { action.run() }
  }

  override fun setupTestDiscoveryRun(run: TestDiscoveryRun) {
    discoveryTask = project.tasks.create(TEST_DISCOVERY, DiscoveryTask::class.java) {
      it.discoveryRun = run
      it.config = config
    }
  }

  override fun setupDiscoveryAgent(group: String, name: String) {
    val agentJar = project.configurations.detachedConfiguration(
      project.dependencies.create("$group:$name:${config.agentVersion}")
    )
    // singleFile resolves the detached configuration right here and fails unless it yields exactly
    // one file.
    discoveryTask.jvmArgs("-javaagent:${agentJar.singleFile.absolutePath}")
  }

  override fun addDiscoveryProperty(name: String, value: Any) {
    discoveryTask.systemProperty(name, value)
  }

  override fun setupDiscoveryTestListener(listener: DiscoveryListener) {

  }

  override fun setupTestChangesRun(run: TestChangesRun) {
    changesTask = project.tasks.create(TEST_CHANGES, ChangesTask::class.java) {
      it.testChangesRun = run
      it.config = config
    }
  }

  override fun setupTestChanges(tests: Map<String, Collection<String>>) {
    var testMethods = 0
    if(tests.isEmpty()) {
      changesTask.setIncludes(listOf(""))
    } else {
      changesTask.filter { testFilter ->
        testFilter.isFailOnNoMatchingTests = false
        tests.forEach { cl, ms ->
          if (ms.isEmpty()) {
            testMethods++
            testFilter.includeTestsMatching(cl)
          } else {
            ms.forEach { testMethods++; testFilter.includeTestsMatching("$cl.$it") }
          }
        }
      }
    }
    log("Discovered ~$testMethods test methods to run")
  }
}
