/*
 * Holds whether the server said the target was already reported.
 */
package cz.melvavio.orischat.ui

internal data class ReportResult(val alreadyReported: Boolean)
