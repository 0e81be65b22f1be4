package cz.melvavio.orischat.ui

/**
 * Cíl nahlášení – uchovává typ obsahu, jeho id a krátký popis.
 */
private data class ReportTarget(
    val type: String,
    val id: Long,
    val title: String
)
