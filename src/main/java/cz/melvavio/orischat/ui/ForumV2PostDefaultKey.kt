package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.ForumPost

// Default content type for post items: none.
internal object ForumV2PostDefaultKey : (ForumPost) -> Any? {
    /**
     * Every post shares the null content type.
     */
    override fun invoke(post: ForumPost): Any? {
        return null
    }
}
