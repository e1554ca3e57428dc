/*
 * Forwards progress as id/progress maps to the current event-stream listener; with no listener,
 * updates are dropped.
 */
package app.zaldevik

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

class ProgressStreamHandler : EventChannel.StreamHandler {
  private var eventSink: EventChannel.EventSink? = null
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }

  fun reportProgress(id: String, progress: Double) {
    // Posts to the main thread so workers can report; values are clamped, e.g. 1.2 becomes 1.0.
    mainHandler.post {
      val clamped = progress.coerceIn(0.0, 1.0)
      eventSink?.success(
        mapOf(
          "id" to id,
          "progress" to clamped,
        ),
      )
    }
  }
}
