// Stand-in for the Flutter engine's API: registers the stream handler with the messenger.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setStreamHandler(handler: StreamHandler?) = messenger.setMessageHandler(name, handler)

  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink?)

    fun onCancel(arguments: Any?)
  }

  interface EventSink {
    fun success(event: Any?)
  }
}
