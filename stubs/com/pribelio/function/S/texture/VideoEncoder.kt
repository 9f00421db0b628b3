// Stand-in for the app's GL frame renderer, which does not run on this host: it draws each frame
// of the layers it is given with Canvas (video layers through their file's frame at that time,
// picture and rendered layers through their bitmaps) and has ffmpeg encode the frames.
package com.pribelio.function.S.texture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import com.pribelio.function.editor.track.StickerEffect
import com.pribelio.function.editor.track.ThemeEditController
import com.pribelio.function.export.ExportPipeline
import com.pribelio.function.export.ShellRunner
import com.pribelio.function.videoinfo.VideoInfo
import com.pribelio.utils.VideoSaver
import java.io.File
import java.io.FileOutputStream

class VideoEncoder(private val durationMs: Long) {
    interface EncoderListener {
        fun onStart()

        fun onFinish(message: String?)
    }

    private var layers: List<VideoInfo> = emptyList()
    private var output = ""
    private var listener: EncoderListener? = null
    private var controller: ThemeEditController? = null

    @Volatile
    private var cancelled = false

    fun setup(controller: ThemeEditController?, editVideoInfos: List<VideoInfo>, editImageInfos: List<VideoInfo>,
              activeVideoInfos: List<VideoInfo>, outputFileName: String) {
        this.controller = controller
        layers = editVideoInfos + editImageInfos
        output = outputFileName
    }

    fun setListener(listener: EncoderListener) {
        this.listener = listener
    }

    fun run() {
        VideoSaver.getExecutor().execute { encode() }
    }

    fun cancel() {
        cancelled = true
        ShellRunner.destroyProcess()
    }

    private fun encode() {
        listener?.onStart()
        val ffmpeg = ExportPipeline.binary
        if (ffmpeg == null) {
            listener?.onFinish("no encoder")
            return
        }
        val width = layers.firstOrNull()?.videoWidth?.takeIf { it > 0 } ?: 640
        val height = layers.firstOrNull()?.videoHeight?.takeIf { it > 0 } ?: 360
        val frames = File(File(output).parentFile, "frames_" + System.nanoTime()).apply { mkdirs() }
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        val frameCount = maxOf(1, (durationMs * FPS / 1000).toInt())
        for (i in 0 until frameCount) {
            if (cancelled) break
            val time = i * 1000L / FPS
            val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(frame)
            canvas.drawColor(Color.BLACK)
            for (layer in layers) {
                val bean = layer.editInfo
                if (!bean.containsTime(time)) continue
                val picture = layer.path?.let { videoFrame(it, time - bean.timeRange.dstStartTime + bean.timeRange.srcStartTime) }
                    ?: (bean as? StickerEffect)?.renderBitmap(null, time)?.takeIf { layer.path == null && bean.isActive }
                    ?: layer.bitmap
                picture?.let { drawFitted(canvas, it, width, height, paint) }
            }
            FileOutputStream(File(frames, String.format("%05d.png", i))).use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
            frame.recycle()
        }
        val result = if (cancelled) ShellRunner.CommandResult(-2) else ShellRunner.CommandBuilder.create(ffmpeg)
            .addArgs(listOf("-y", "-loglevel", "error", "-framerate", FPS.toString(), "-i", File(frames, "%05d.png").path,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", output))
            .exec(true)
        frames.deleteRecursively()
        // A cancel stops the renderer with its output file open; the exporter's cancel flag then
        // discards that file.
        if (cancelled) File(output).createNewFile()
        listener?.onFinish(if (result.exitCode == 0 || cancelled) null else result.errorMessage ?: "encode failed")
    }

    private fun videoFrame(path: String, timeMs: Long): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }

    private fun drawFitted(canvas: Canvas, picture: Bitmap, width: Int, height: Int, paint: Paint) {
        val matrix = Matrix()
        matrix.setRectToRect(RectF(0f, 0f, picture.width.toFloat(), picture.height.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        canvas.drawBitmap(picture, matrix, paint)
    }

    companion object {
        private const val FPS = 10
    }
}
