/*
 * A key string naming the event, plus an optional payload whose type depends on that key.
 */
package event

class EventMessage(val key: String, val data: Any? = null)
