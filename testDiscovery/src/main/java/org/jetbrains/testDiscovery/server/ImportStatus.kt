/*
 * Lifecycle states an import reports, decoded by name from getImport responses.
 */
package org.jetbrains.testDiscovery.server

enum class ImportStatus { PENDING_UPLOAD, PENDING_PROCESSING, IN_PROGRESS, COMPLETE, FAILED }
