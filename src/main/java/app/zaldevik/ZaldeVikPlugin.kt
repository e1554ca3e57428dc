/*
 * On attach, exposes compression calls on a method channel and progress on an event channel; on
 * detach, stops the worker and unregisters both channels.
 */
package app.zaldevik

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class ZaldeVikPlugin: FlutterPlugin {
  private var methodChannel: MethodChannel? = null
  private var eventChannel: EventChannel? = null
  private var handler: ZaldeVikHandler? = null
  private var progressHandler: ProgressStreamHandler? = null

  /**
   * One ProgressStreamHandler is shared by the method handler and the event channel, so progress
   * from compression tasks reaches the current Dart listener.
   */
  private fun setupChannels(messenger: BinaryMessenger, context: Context) {
    val streamHandler = ProgressStreamHandler()
    val methodCallHandler = ZaldeVikHandler(context, streamHandler)

    methodChannel = MethodChannel(messenger, "flutter_mm_core/media_compressor")
    methodChannel?.setMethodCallHandler(methodCallHandler)

    eventChannel = EventChannel(messenger, "flutter_mm_core/media_compressor/events")
    eventChannel?.setStreamHandler(streamHandler)

    progressHandler = streamHandler
    handler = methodCallHandler
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    setupChannels(
      binding.binaryMessenger,
      binding.applicationContext,
    )
  }

  /**
   * Disposing first stops the worker; clearing the handlers then keeps further calls and events
   * away from the discarded instances.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    handler?.dispose()
    methodChannel?.setMethodCallHandler(null)
    eventChannel?.setStreamHandler(null)
    handler = null
    progressHandler = null
    methodChannel = null
    eventChannel = null
  }
}
