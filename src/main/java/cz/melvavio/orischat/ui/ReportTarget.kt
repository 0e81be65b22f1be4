package cz.melvavio.orischat.ui

/**
 * Cíl nahlášení – uchovává typ obsahu, jeho id a krátký popis.
 */
data class ReportTarget(
    val type: String,
    val id: Long,
    val title: String
)
