/*
 * Event payloads for a topic whose load failed or whose loading state changed.
 */
package app.topicevents

data class ErrorLoadingEvent(val topicKey: String)

data class TacoUpdatedEvent(val topicKey: String, val isLoading: Boolean)
