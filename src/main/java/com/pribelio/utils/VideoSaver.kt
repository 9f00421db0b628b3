package com.pribelio.utils

import com.android.absbase.AppContext
import com.pribelio.function.editor.track.BeanGroup
import com.pribelio.function.editor.track.MusicClip
import com.pribelio.function.export.ExportPipeline
import com.pribelio.function.export.ShellRunner
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.widget.gesture.GestureHost
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Saving videos: the app's shared background executor, the temporary files of an export, and the
 * last step, which lays the songs of the edit under the encoded picture into the saved file.
 */
object VideoSaver {
    /**
     * There are at least two threads, even on a single-core device.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(maxOf(2, Runtime.getRuntime().availableProcessors()))

    @JvmStatic
    fun getExecutor(): ExecutorService = executor

    /** A new temporary file in the app's cache. */
    fun createOutputPath(extension: String): String =
        File(AppContext.context.cacheDir, "export_" + System.currentTimeMillis() + extension).path

    /**
     * Writes [target] from the [encoded] picture and the songs: each music clip of [overlay] at its
     * place, and the theme's [themeMusic] looped under the whole video.
     */
    fun saveVideo(main: BeanGroup, overlay: BeanGroup, host: GestureHost, target: String, encoded: String,
                  settings: ExportSettings.Resolution, cancelled: Boolean, themeMusic: MusicClip?): ShellRunner.CommandResult {
        // -2 marks a cancelled save, and nothing is written.
        if (cancelled) return ShellRunner.CommandResult(-2)
        // Clips of kind 1, and clips whose file is missing or unset, are left out.
        val songs = overlay.beans.filterIsInstance<MusicClip>().filter { it.kind != 1 && File(it.text ?: "").exists() }
        val theme = themeMusic?.takeIf { File(it.text ?: "").exists() }
        File(target).parentFile?.mkdirs()
        if (songs.isEmpty() && theme == null) {
            // With no audio to add, the encoded file is copied as it is and no encoder is needed.
            File(encoded).copyTo(File(target), overwrite = true)
            return ShellRunner.CommandResult(0)
        }
        // -1 means no encoder binary is available.
        val ffmpeg = ExportPipeline.binary ?: return ShellRunner.CommandResult(-1, "no encoder")
        val args = arrayListOf("-y", "-loglevel", "error", "-i", encoded)
        val filters = ArrayList<String>()
        songs.forEachIndexed { i, song ->
            args += listOf("-i", song.text!!)
            val range = song.timeRange
            val delay = range.dstStartTime
            // Input 0 is the picture, so song i is input i + 1. Source times are in ms but atrim
            // wants seconds, e.g. 2500 becomes 2.5. adelay takes ms once per channel. Volume is
            // divided by 128, e.g. 64 becomes 0.5.
            filters += "[${i + 1}:a]atrim=start=${range.srcStartTime / 1000.0}:end=${range.srcEndTime / 1000.0}," +
                "asetpts=PTS-STARTPTS,adelay=$delay|$delay,volume=${song.volume / 128.0}[a$i]"
        }
        if (theme != null) {
            // -stream_loop -1 repeats the theme without end and must come before its -i. -shortest
            // then cuts the output at the video's end.
            args += listOf("-stream_loop", "-1", "-i", theme.text!!)
            filters += "[${songs.size + 1}:a]volume=${theme.volume / 128.0}[a${songs.size}]"
        }
        val count = filters.size
        // normalize=0 keeps each input at its own level instead of dividing by the input count.
        val mix = (0 until count).joinToString("") { "[a$it]" } + "amix=inputs=$count:duration=longest:normalize=0[aout]"
        args += listOf("-filter_complex", (filters + mix).joinToString(";"), "-map", "0:v", "-map", "[aout]",
            "-c:v", "copy", "-c:a", "aac", "-shortest", target)
        return ShellRunner.CommandBuilder.create(ffmpeg).addArgs(args).exec(true)
    }
}
