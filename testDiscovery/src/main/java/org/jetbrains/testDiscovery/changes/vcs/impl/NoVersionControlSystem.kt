/*
 * Treats one directory as an unversioned repository that never reports changes or source roots,
 * with a fixed branch name and a time-based revision.
 */
package org.jetbrains.testDiscovery.changes.vcs.impl

import java.io.File
import java.util.Date
import org.jetbrains.testDiscovery.SourceRoot
import org.jetbrains.testDiscovery.changes.vcs.ChangedFile
import org.jetbrains.testDiscovery.changes.vcs.TestDiscoveryVersionControlSystemInterface

class NoVersionControlSystem(private val root: File) : TestDiscoveryVersionControlSystemInterface {
    override fun roots() = listOf(root)
    override fun currentBranchName(): String = "master"
    /**
     * Milliseconds since the epoch at call time, so separate calls can return different revisions.
     */
    override fun currentRevision(): String = "${Date().time}"
    override fun getChangedFiles(): List<ChangedFile> = emptyList()
    override fun asChangedFiles(changedFiles: List<ChangedFile>): List<ChangedFile> = emptyList()
    override fun asSourceRoot(file: File, isTest: Boolean): SourceRoot? = null
}
