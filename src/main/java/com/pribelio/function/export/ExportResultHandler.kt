/*
 * Receives the encoder's start and finish events for one export. On finish it hands the encoded
 * temporary file to VideoSaver, deletes that file, and reports a timing or failure event before
 * passing the result to the export callback. onStart must run before onFinish, because the elapsed
 * time is measured from the timestamp onStart records.
 */
package com.pribelio.function.export

import com.android.absbase.utils.FileUtils
import com.milevio.StatsReporter
import com.pribelio.utils.VideoSaver
import com.pribelio.function.S.texture.VideoEncoder
import com.pribelio.function.editor.track.BeanGroup
import com.pribelio.function.editor.track.EditBean
import com.pribelio.function.editor.track.ThemeEditController
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.widget.gesture.GestureHost
import com.pribelio.utils.MediaTypeChecker
import java.io.File

/**
 * VideoExporter passes its temporary encoded file as outputPath here. outputFileName carries the
 * exporter's destination path on to saveVideo.
 */
class ExportResultHandler(
        private val callback: VideoExporter.ExportCallback?,
        private val outputPath: String,
        private val videoGroup: BeanGroup,
        private val staticGroup: BeanGroup,
        private val gestureHost: GestureHost,
        private val outputFileName: String,
        private val settings: ExportSettings.Resolution,
        private val controller: ThemeEditController?,
        private val effectBeans: MutableList<EditBean>
) : VideoEncoder.EncoderListener {
    private var startTime: Long = 0L

    override fun onStart() {
        startTime = System.currentTimeMillis()
        callback?.onStart()
    }

    override fun onFinish(message: String?) {
        var result: ShellRunner.CommandResult
        // The encoded file goes to VideoSaver only when `FileUtils.exists(outputPath)` holds. Otherwise the
        // result is exit code -1 carrying the encoder message.
        if (FileUtils.exists(outputPath)) {
            // The save must complete before the deletion below. The shared cancel flag is read at
            // this moment, so a cancel issued during encoding reaches the saver.
            result = VideoSaver.saveVideo(videoGroup, staticGroup, gestureHost, outputFileName, outputPath, settings, VideoExporter.cancelled, controller?.musicTrack)
        } else {
            result = ShellRunner.CommandResult(-1, message)
        }
        // the temporary encoded file is no longer needed
        if (FileUtils.exists(outputPath)) {
            FileUtils.delete(File(outputPath))
        }

        // Whole seconds are taken first, then minutes. For example, 90 500 ms becomes 90 s, then
        // 1.5 minutes, which falls in the "1-5" bucket.
        val duration = System.currentTimeMillis() - startTime
        when (result.exitCode) {
            -2 -> {
                StatsReporter.trackEvent("save_video", "state", "cancel")
            }
            0 -> {
                val minute = duration / 1000 / 60.0f
                val timezone = when {
                    minute >= 20 -> "20+"
                    minute >= 10 -> "10-20"
                    minute >= 5 -> "5-10"
                    minute >= 1 -> "1-5"
                    minute >= 0 -> "0-1"
                    else -> "<0"
                }
                StatsReporter.trackEvent("save_video", "state", "success", "timezone", timezone)
            }
            else -> {
                // Each bean becomes a layer letter followed by its start and duration, with no
                // separator between beans. For example, a text bean starting at 2000 with duration
                // 500 gives "T[2000,500]".
                val effects = StringBuilder()
                for (item in effectBeans) {
                    effects.append(when(item.layer) {
                        MediaTypeChecker.EffectType.VIDEO -> "V"
                        MediaTypeChecker.EffectType.TEXT -> "T"
                        MediaTypeChecker.EffectType.AUDIO -> "A"
                        MediaTypeChecker.EffectType.STICKER -> "S"
                        MediaTypeChecker.EffectType.GIF -> "G"
                        else -> "I"
                    }.plus("[").plus(item.timeRange.dstStartTime).plus(",").plus(item.duration).plus("]"))
                }
                StatsReporter.trackEvent("save_video", "state", result.exitCode.toString(), "reason", message ?: "null", "effect", effects.toString())
            }
        }
        // The callback gets the result in every outcome, after the temporary file is deleted and
        // the event is tracked.
        callback?.onFinish(result)
    }

}
