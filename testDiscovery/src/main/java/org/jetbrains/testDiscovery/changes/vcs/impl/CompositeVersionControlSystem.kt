/*
 * Presents a root repository plus nested ones as one repository: branch and revision queries go to
 * the root alone, roots and changed files are gathered from all of them, and per-file queries go
 * to the deepest-rooted repository first.
 */
package org.jetbrains.testDiscovery.changes.vcs.impl

import java.io.File
import kotlin.streams.toList
import org.jetbrains.testDiscovery.SourceRoot
import org.jetbrains.testDiscovery.changes.vcs.ChangedFile
import org.jetbrains.testDiscovery.changes.vcs.TestDiscoveryVersionControlSystemInterface

class CompositeVersionControlSystem(root: TestDiscoveryVersionControlSystemInterface, nestedRepos: List<TestDiscoveryVersionControlSystemInterface>) : TestDiscoveryVersionControlSystemInterface by root {
    /**
     * Nested repositories come before the root, so their roots and changes are listed first.
     */
    private val repos = nestedRepos + root

    // Repositories ordered so that the one with the longest (deepest) root path comes first
    private fun depthFirst(): Sequence<TestDiscoveryVersionControlSystemInterface> =
        repos.asSequence()
            .flatMap { vcs -> vcs.roots().asSequence().map { Pair(it, vcs) } }
            .sortedByDescending { (root, _) -> root.absolutePath.length }
            .map { (_, vcs) -> vcs }

    override fun roots() = repos.asSequence().flatMap { it.roots().asSequence() }.toList()
    override fun getChangedFiles(): List<ChangedFile> =
        repos.parallelStream()
            .flatMap { it.getChangedFiles().stream() }.toList()

    override fun asChangedFiles(changedFiles: List<ChangedFile>): List<ChangedFile> {
        val filesToProcess = ArrayList(changedFiles)
        return depthFirst().flatMap { vcs ->
            var result = emptyList<ChangedFile>()
            val iterator = filesToProcess.iterator()
            while (iterator.hasNext()) {
                val fileToProcess = iterator.next()
                // Once a repository converts a file, that file is removed, so shallower
                // repositories never see it; files that no repository converts are dropped.
                vcs.asChangedFiles(listOf(fileToProcess)).forEach {
                    iterator.remove()
                    result = result + it
                }
            }
            result.asSequence()
        }.toList()
    }

    override fun asSourceRoot(file: File, isTest: Boolean): SourceRoot? {
        // The sequence is lazy, so no repository after the first non-null answer is asked.
        return depthFirst().mapNotNull { vcs -> vcs.asSourceRoot(file, isTest) }.firstOrNull()
    }
}
