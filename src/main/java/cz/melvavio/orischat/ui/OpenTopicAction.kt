/*
 * A click handler that hands its stored topic to the open-topic callback.
 */
package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.ForumTopic

class OpenTopicAction(
    private val onOpenTopic: (ForumTopic) -> Unit,
    private val topic: ForumTopic,
) : () -> Unit {
    override fun invoke() {
        onOpenTopic(topic)
    }
}
