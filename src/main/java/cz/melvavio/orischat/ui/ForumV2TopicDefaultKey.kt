package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.ForumTopic

// Default content type for topic items: none.
internal object ForumV2TopicDefaultKey : (ForumTopic) -> Any? {
    /**
     * Every topic shares the null content type.
     */
    override fun invoke(topic: ForumTopic): Any? {
        return null
    }
}
