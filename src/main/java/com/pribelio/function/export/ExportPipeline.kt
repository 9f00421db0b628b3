package com.pribelio.function.export

import android.content.Context
import com.android.absbase.utils.PreferenceHelper

/**
 * The external encoder that export runs: ffmpeg, at the path of the "ffmpeg_path" setting
 * (default: "ffmpeg" on the PATH).
 */
object ExportPipeline {
    private const val KEY_PATH = "ffmpeg_path"

    /** The ffmpeg binary found by [init], or null. */
    @JvmStatic
    var binary: String? = null
        private set

    /**
     * Finds the binary: the setting's path, if it runs.
     */
    @JvmStatic
    fun init(context: Context) {
        val path = PreferenceHelper.getInstance().getString(KEY_PATH, null) ?: "ffmpeg"
        // Runs "-version" as a probe; exit code 0 means the binary starts.
        val result = ShellRunner.CommandBuilder.create(path).addArg("-version").exec(true)
        // Left null when the probe fails, so export has no binary to run.
        binary = if (result.exitCode == 0) path else null
    }

    /** Stops the ffmpeg run of a save in progress. */
    @JvmStatic
    fun cancel() = ShellRunner.destroyProcess()
}
