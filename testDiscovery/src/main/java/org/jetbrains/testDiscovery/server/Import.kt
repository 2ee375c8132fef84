/*
 * Holds an import's id and status; every property has a default, so a no-argument constructor
 * exists.
 */
package org.jetbrains.testDiscovery.server

data class Import(var id: String = "1", var status: ImportStatus = ImportStatus.PENDING_UPLOAD)
