// The start: does the Flutter host's part for one call, with Robolectric as the Android host.
// mvn -q test -Dtest=Example -Dcall=NAME -DKEY=VALUE ... (see README.md)
package app.zaldevik

import android.os.Looper.getMainLooper
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    // Only the handler map is shared between the plugin and this code; no bytes are encoded.
    val messenger = BinaryMessenger()
    val binding = FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
    val plugin = ZaldeVikPlugin()
    plugin.onAttachedToEngine(binding)
    // The sink has to be set before the call, because progress events sent earlier would be lost.
    val events = messenger.handlers["flutter_mm_core/media_compressor/events"] as EventChannel.StreamHandler
    events.onListen(null, object : EventChannel.EventSink {
      override fun success(event: Any?) = println("event: $event")
    })

    // Each -DKEY=VALUE that is present becomes an argument; keys that are absent are left out of
    // the map entirely.
    val args = HashMap<String, Any>()
    for (key in listOf("path", "outputPath", "id", "sourcePath", "targetPath")) {
      System.getProperty(key)?.let { args[key] = it }
    }
    // These are parsed with toInt, so a value that is not a number throws before any call is made.
    for (key in listOf("maxWidth", "maxHeight", "quality")) {
      System.getProperty(key)?.let { args[key] = it.toInt() }
    }
    // "bytes" names a file whose contents are sent as the image.
    System.getProperty("bytes")?.let { args["bytes"] = File(it).readBytes() }

    var done = false
    val handler = messenger.handlers["flutter_mm_core/media_compressor"] as MethodChannel.MethodCallHandler
    // If -Dcall is missing, an empty method name is sent.
    handler.onMethodCall(MethodCall(System.getProperty("call", ""), args), object : MethodChannel.Result {
      override fun success(result: Any?) {
        done = true
        if (result is ByteArray) {
          // A byte reply is written to the file named by -Dsave when that property is given.
          System.getProperty("save")?.let { File(it).writeBytes(result) }
          println("reply: ${result.size} bytes")
        } else {
          println("reply: $result")
        }
      }

      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        done = true
        println("error: $errorCode: $errorMessage")
      }

      override fun notImplemented() {
        done = true
        println("not implemented")
      }
    })
    // Posted replies only run when the Robolectric main looper is idled, so it is drained every 5
    // ms until a callback sets done; with no reply this never ends.
    while (!done) {
      shadowOf(getMainLooper()).idle()
      Thread.sleep(5)
    }
    // Detaching removes both handlers from the messenger.
    plugin.onDetachedFromEngine(binding)
  }
}
