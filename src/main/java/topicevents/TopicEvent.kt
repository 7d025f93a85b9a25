/*
 * A bus event carrying a topic key and one boolean flag.
 */
package topicevents

data class TopicEvent(val topicKey: String, val flag: Boolean)
