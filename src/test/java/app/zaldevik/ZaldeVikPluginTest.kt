/*
 * Drives ZaldeVikPlugin through a fake binding whose BinaryMessenger keeps each handler in a map,
 * so the tests fetch the method and event handlers by channel name and call them directly. Each
 * call goes through call(), which stores whatever the Result receives and idles the Robolectric
 * main looper until a reply arrives. Progress events are collected through the sink once listen()
 * has been called. The tests cover channel registration and teardown, image resizing limits, file
 * output, video copy behaviour and the clamping of progress values.
 */
package app.zaldevik

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper.getMainLooper
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.concurrent.RejectedExecutionException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * Both names have to match the ones the plugin registers, because handlers are looked up by these
 * exact strings.
 */
private const val METHODS = "flutter_mm_core/media_compressor"
private const val EVENTS = "flutter_mm_core/media_compressor/events"

@RunWith(RobolectricTestRunner::class)
class ZaldeVikPluginTest {
  /**
   * JUnit builds a new instance for each test, so every test gets a freshly attached plugin, an
   * empty temp dir and an empty event list.
   */
  private val messenger = BinaryMessenger()
  private val binding = FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
  private val plugin = ZaldeVikPlugin().apply { onAttachedToEngine(binding) }
  private val dir = Files.createTempDirectory("zaldevik").toFile()
  private val events = mutableListOf<Map<*, *>>()
  private val sink = object : EventChannel.EventSink {
    override fun success(event: Any?) {
      events.add(event as Map<*, *>)
    }
  }

  /**
   * Detaching here also covers the test that detaches early: BinaryMessenger.setMessageHandler
   * with null just removes the entry, so a second detach only hits an empty map.
   */
  @After
  fun detach() {
    plugin.onDetachedFromEngine(binding)
    dir.deleteRecursively()
  }

  /**
   * Null means no answer yet; call() resets it before each call and polls until it is set.
   */
  private var reply: Any? = null
  private val result = object : MethodChannel.Result {
    override fun success(result: Any?) {
      reply = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
      // Only the code is stored, so tests compare error codes such as "INVALID_ARGUMENT".
      reply = errorCode
    }

    override fun notImplemented() {
      reply = "notImplemented"
    }
  }

  private fun handler() = messenger.handlers[METHODS] as MethodChannel.MethodCallHandler

  /**
   * Polls up to 2000 times with a 5 ms sleep, so it gives up after roughly 10 s and returns null
   * if no callback has fired.
   */
  private fun call(method: String, vararg args: Pair<String, Any?>): Any? {
    reply = null
    handler().onMethodCall(MethodCall(method, mapOf(*args)), result)
    repeat(2000) {
      shadowOf(getMainLooper()).idle()
      if (reply != null) return reply
      Thread.sleep(5)
    }
    return reply
  }

  private fun png(width: Int, height: Int): ByteArray {
    val out = ByteArrayOutputStream()
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
    return out.toByteArray()
  }

  /**
   * Checks the JPEG start-of-image marker 0xFF 0xD8 before decoding, so a PNG passed through
   * unchanged would fail here.
   */
  private fun size(jpeg: ByteArray): Pair<Int, Int> {
    assertEquals(0xFF.toByte(), jpeg[0])
    assertEquals(0xD8.toByte(), jpeg[1])
    val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    return bitmap.width to bitmap.height
  }

  private fun listen() = (messenger.handlers[EVENTS] as EventChannel.StreamHandler).onListen(null, sink)

  @Test
  fun attachRegistersBothChannelsAndDetachStopsWorkerAndUnregisters() {
    // An unknown method name is expected to reach notImplemented.
    assertEquals("notImplemented", call("resize"))
    val handler = handler()
    assertTrue(messenger.handlers[EVENTS] is ProgressStreamHandler)

    plugin.onDetachedFromEngine(binding)
    assertTrue(messenger.handlers.isEmpty())
    // The handler fetched before detaching should now reject work with RejectedExecutionException.
    assertThrows(RejectedExecutionException::class.java) {
      handler.onMethodCall(MethodCall("compressImageBytes", mapOf("bytes" to png(2, 2))), result)
    }
  }

  @Test
  fun compressImageBytesFitsInsideLimitsWithoutUpscaling() {
    // No limits given: 3840x100 comes back as 1920x50, so the width is capped at 1920 and the
    // height scales by the same factor of 1/2.
    assertEquals(1920 to 50, size(call("compressImageBytes", "bytes" to png(3840, 100)) as ByteArray))
    val bytes = png(400, 200)
    // 400x200 inside 100x100: the width is the binding limit, giving a scale of 1/4 and a 100x50
    // result with the aspect ratio kept.
    assertEquals(100 to 50, size(call("compressImageBytes", "bytes" to bytes, "maxWidth" to 100, "maxHeight" to 100) as ByteArray))
    // A limit larger than the image does not upscale, and a quality of 500 is still accepted.
    assertEquals(400 to 200, size(call("compressImageBytes", "bytes" to bytes, "maxWidth" to 1000, "quality" to 500) as ByteArray))
  }

  @Test
  fun compressImageBytesErrors() {
    assertEquals("INVALID_ARGUMENT", call("compressImageBytes", "bytes" to ByteArray(0)))
    assertEquals("INVALID_ARGUMENT", call("compressImageBytes"))
    assertEquals("IMAGE_COMPRESSION_ERROR", call("compressImageBytes", "bytes" to "not an image".toByteArray()))
  }

  @Test
  fun compressImageFileWritesJpegAtTarget() {
    val source = File(dir, "in.png").apply { writeBytes(png(300, 600)) }
    val target = File(dir, "a/b/out.jpg")
    // On 300x600 a maxHeight of 300 gives a scale of 1/2, so 150x300; the missing a/b directories
    // are expected to be created.
    val reply = call("compressImageFile", "sourcePath" to source.path, "targetPath" to target.path, "maxHeight" to 300)
    assertEquals(target.absolutePath, reply)
    assertEquals(150 to 300, size(target.readBytes()))

    assertEquals("INVALID_ARGUMENT", call("compressImageFile", "sourcePath" to source.path, "targetPath" to " "))
    assertEquals("IMAGE_COMPRESSION_ERROR", call("compressImageFile", "sourcePath" to "$dir/none.png", "targetPath" to target.path))
  }

  @Test
  fun compressVideoCopiesAndKeepsOriginalUnlessFivePercentSmaller() {
    listen()
    // The 20000 bytes are not media, so the compressed result is not expected to be at least 5%
    // smaller, and the reply points back to the source.
    val source = File(dir, "in.mp4").apply { writeBytes(ByteArray(20000) { it.toByte() }) }
    val target = File(dir, "out/v.mp4")
    val reply = call("compressVideo", "path" to source.path, "outputPath" to target.path, "id" to "v1")
    assertEquals(mapOf("compressedFilePath" to source.absolutePath), reply)
    assertFalse(target.exists())
    assertEquals(mapOf("id" to "v1", "progress" to 1.0), events.last())

    events.clear()
    // With outputPath equal to path the source must survive (its 20000 bytes are checked below),
    // and a call without an id reports progress under "".
    assertEquals(mapOf("compressedFilePath" to source.absolutePath), call("compressVideo", "path" to source.path, "outputPath" to source.path))
    assertEquals(listOf(mapOf("id" to "", "progress" to 1.0)), events)
    assertEquals(20000L, source.length())
  }

  @Test
  fun compressVideoErrors() {
    val source = File(dir, "bad.mp4").apply { writeText("x") }
    // Robolectric's retriever throws for this path, which should map to COMPRESSION_ERROR, whereas
    // a missing file gives VIDEO_NOT_FOUND.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(source.path), IllegalArgumentException("not media"))
    assertEquals("INVALID_ARGUMENT", call("compressVideo", "path" to "", "outputPath" to "$dir/o.mp4"))
    assertEquals("VIDEO_NOT_FOUND", call("compressVideo", "path" to "$dir/none.mp4", "outputPath" to "$dir/o.mp4"))
    assertEquals("COMPRESSION_ERROR", call("compressVideo", "path" to source.path, "outputPath" to "$dir/o.mp4"))
  }

  @Test
  fun progressEventsAreClampedAndStopAfterCancel() {
    listen()
    val progress = messenger.handlers[EVENTS] as ProgressStreamHandler
    progress.reportProgress("p", 1.5)
    progress.reportProgress("p", -1.0)
    // DEFAULT_BUFFER_SIZE is the Kotlin copy buffer (8192), so three full chunks produce progress
    // values of 1/3, 2/3 and 1.0 before the final 1.0.
    val source = File(dir, "in.mp4").apply { writeBytes(ByteArray(3 * DEFAULT_BUFFER_SIZE)) }
    call("compressVideo", "path" to source.path, "outputPath" to "$dir/o.mp4", "id" to "v")
    // 1.5 is clamped to 1.0 and -1.0 to 0.0, then follow the copy's chunk fractions and a closing
    // 1.0.
    assertEquals(listOf(1.0, 0.0, 1 / 3.0, 2 / 3.0, 1.0, 1.0), events.map { it["progress"] })

    // After onCancel no further events reach the sink, even while a video is being processed.
    progress.onCancel(null)
    events.clear()
    call("compressVideo", "path" to source.path, "outputPath" to "$dir/o.mp4", "id" to "v")
    assertTrue(events.isEmpty())
  }
}
