/*
 * Runs three requests on one background thread: shrinking image bytes or an image file to fit a
 * bounding box and re-encoding as JPEG, or copying a video to an output path with progress events
 * keyed by request id. Missing arguments are rejected at once on the calling thread; everything
 * else replies from the worker by posting to the main looper. dispose stops the worker.
 */
package app.zaldevik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlin.math.min

class ZaldeVikHandler(
  private val context: Context,
  private val progressHandler: ProgressStreamHandler,
) : MethodCallHandler {
  /**
   * Requests run one at a time in arrival order, so a long video copy holds up images queued
   * behind it; shutdownNow in dispose drops queued tasks, which then never reply.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "compressImageBytes" -> handleCompressImageBytes(call, result)
      "compressImageFile" -> handleCompressImageFile(call, result)
      "compressVideo" -> handleCompressVideo(call, result)
      else -> result.notImplemented()
    }
  }

  fun dispose() {
    executor.shutdownNow()
  }

  private fun handleCompressImageBytes(call: MethodCall, result: Result) {
    val bytes = call.argument<ByteArray>("bytes")
    if (bytes == null || bytes.isEmpty()) {
      result.error("INVALID_ARGUMENT", "bytes are required", null)
      return
    }

    executor.execute {
      try {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
          ?: throw IllegalStateException("Unable to decode image")
        // Read on the worker; absent values fall back to 1920x1080 at quality 85.
        val maxWidth = call.argument<Int>("maxWidth") ?: 1920
        val maxHeight = call.argument<Int>("maxHeight") ?: 1080
        val quality = call.argument<Int>("quality") ?: 85

        val compressed = compressBitmap(bitmap, maxWidth, maxHeight, quality)
        mainHandler.post { result.success(compressed) }
      } catch (e: Exception) {
        postError(result, "IMAGE_COMPRESSION_ERROR", e.message ?: "Image compression failed")
      }
    }
  }

  private fun handleCompressImageFile(call: MethodCall, result: Result) {
    val sourcePath = call.argument<String>("sourcePath")
    val targetPath = call.argument<String>("targetPath")
    if (sourcePath.isNullOrBlank() || targetPath.isNullOrBlank()) {
      result.error("INVALID_ARGUMENT", "sourcePath and targetPath are required", null)
      return
    }

    executor.execute {
      try {
        val bitmap = BitmapFactory.decodeFile(sourcePath)
          ?: throw IllegalStateException("Unable to decode image")
        val maxWidth = call.argument<Int>("maxWidth") ?: 1920
        val maxHeight = call.argument<Int>("maxHeight") ?: 1080
        val quality = call.argument<Int>("quality") ?: 85

        val compressed = compressBitmap(bitmap, maxWidth, maxHeight, quality)
        val output = File(targetPath)
        // If the directories can't be made, the stream below throws and the caller gets
        // IMAGE_COMPRESSION_ERROR.
        output.parentFile?.mkdirs()
        FileOutputStream(output).use { stream ->
          stream.write(compressed)
        }
        mainHandler.post { result.success(output.absolutePath) }
      } catch (e: Exception) {
        postError(result, "IMAGE_COMPRESSION_ERROR", e.message ?: "Image compression failed")
      }
    }
  }

  private fun handleCompressVideo(call: MethodCall, result: Result) {
    val path = call.argument<String>("path")
    val outputPath = call.argument<String>("outputPath")
    val id = call.argument<String>("id") ?: ""
    if (path.isNullOrBlank() || outputPath.isNullOrBlank()) {
      result.error("INVALID_ARGUMENT", "path and outputPath are required", null)
      return
    }

    executor.execute {
      try {
        val source = File(path)
        if (!source.exists() || !source.isFile) {
          postError(result, "VIDEO_NOT_FOUND", "Video file not found")
          return@execute
        }

        // A source the retriever rejects throws here and ends as COMPRESSION_ERROR before any
        // output is written.
        readVideoMetadata(path)
        val targetFile = File(outputPath)
        targetFile.parentFile?.mkdirs()

        // Opening an output stream on the same path would truncate the file being read, so it is
        // reported complete and returned unchanged.
        if (source.absolutePath == targetFile.absolutePath) {
          progressHandler.reportProgress(id, 1.0)
          postSuccessPath(result, targetFile.absolutePath)
          return@execute
        }

        copyWithProgress(source, targetFile, id)

        progressHandler.reportProgress(id, 1.0)
        // Keep the original unless the output is at least 5% smaller.
        val minSavings = 5
        // Scaling by 100 keeps the comparison in whole numbers: a 1000-byte source gives 95000, so
        // a 960-byte output (96000) is deleted and the source returned, while a 940-byte one
        // (94000) is kept.
        val compressedSize = targetFile.length() * 100
        val originalSize = source.length() * (100 - minSavings)

        val resultPath = if (compressedSize >= originalSize) {
          targetFile.delete()
          source.absolutePath
        } else {
          targetFile.absolutePath
        }
        postSuccessPath(result, resultPath)
      } catch (e: Exception) {
        postError(result, "COMPRESSION_ERROR", e.message ?: "Video compression failed")
      }
    }
  }

  /**
   * Uses the smaller ratio so the image fits the box, capped at 1 so it never upscales and floored
   * at 0.01; e.g. 4000x3000 into 1920x1080 gives 0.48 and 0.36, so 1440x1080, while 800x600 stays
   * as is.
   */
  private fun compressBitmap(
    bitmap: Bitmap,
    maxWidth: Int,
    maxHeight: Int,
    quality: Int,
  ): ByteArray {
    val widthRatio = maxWidth.toFloat() / bitmap.width
    val heightRatio = maxHeight.toFloat() / bitmap.height
    val ratio = min(widthRatio, heightRatio).coerceAtMost(1f).coerceAtLeast(0.01f)

    val scaled = if (ratio < 1f) {
      val width = (bitmap.width * ratio).toInt().coerceAtLeast(1)
      val height = (bitmap.height * ratio).toInt().coerceAtLeast(1)
      Bitmap.createScaledBitmap(bitmap, width, height, true)
    } else {
      bitmap
    }

    val stream = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), stream)
    // The identity check avoids recycling twice when no scaled copy was made; the caller's bitmap
    // is recycled too, so it can't be used afterwards.
    if (scaled !== bitmap) {
      scaled.recycle()
    }
    bitmap.recycle()
    return stream.toByteArray()
  }

  private fun copyWithProgress(source: File, target: File, id: String) {
    // The floor of 1 keeps the division valid for an empty source, where the loop ends at once and
    // only the caller's final 1.0 is reported.
    val totalBytes = source.length().coerceAtLeast(1L)
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var copiedBytes = 0L

    source.inputStream().use { input ->
      target.outputStream().use { output ->
        while (true) {
          val bytesRead = input.read(buffer)
          if (bytesRead < 0) {
            break
          }
          output.write(buffer, 0, bytesRead)
          copiedBytes += bytesRead
          progressHandler.reportProgress(id, copiedBytes.toDouble() / totalBytes.toDouble())
        }
      }
    }
  }

  /**
   * The duration is read and discarded; the retriever is released even when setDataSource throws.
   */
  private fun readVideoMetadata(path: String) {
    val retriever = MediaMetadataRetriever()
    try {
      retriever.setDataSource(path)
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
    } finally {
      retriever.release()
    }
  }

  /**
   * Flutter replies must be sent on the platform thread, hence the post to the main looper.
   */
  private fun postError(result: Result, code: String, message: String) {
    mainHandler.post { result.error(code, message, null) }
  }

  private fun postSuccessPath(result: Result, value: String) {
    mainHandler.post { result.success(mapOf("compressedFilePath" to value)) }
  }
}
