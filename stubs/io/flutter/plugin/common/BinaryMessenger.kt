// Stand-in for the Flutter engine's API: keeps each channel's handler by the channel's name, so the
// host side can reach it; no byte codec.
package io.flutter.plugin.common

class BinaryMessenger {
  val handlers = HashMap<String, Any>()

  fun setMessageHandler(name: String, handler: Any?) {
    if (handler == null) handlers.remove(name) else handlers[name] = handler
  }
}
