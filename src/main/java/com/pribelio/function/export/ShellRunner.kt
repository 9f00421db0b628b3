/*
 * Runs an external program with its arguments and collects its exit code, standard output and
 * error output into a CommandResult. CommandBuilder gathers the arguments, the first being the
 * program to start, and its exec passes them to runCommand. runCommand starts the process, reads
 * both streams to their end, waits for the exit code and destroys the process. The process is kept
 * in one shared field, so destroyProcess can end a run still in progress, and calls on several
 * threads share that field.
 */
package com.pribelio.function.export

import com.ad.config.AdSdkSettings
import com.android.absbase.helper.log.ErrorLogger
import com.android.absbase.utils.DebugUtils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.LinkedList

object ShellRunner {
    val TAG = ShellRunner::class.java.name
    private val DEBUG = DebugUtils.isDebug()

    private const val SU_BINARY = "su"
    private const val SH_BINARY = "sh"
    private const val EXIT_COMMAND = "exit\n"

    private val NEWLINE = "\n"

    private var process: Process? = null

    /**
     * Returns a result instead of throwing: a null or empty array gives exit code -1 with "params
     * is null", and a failure before waitFor keeps -1 and carries the exception message.
     */
    fun runCommand(commands: Array<String>?, useSu: Boolean): CommandResult {
        val commandResult = CommandResult()
        if (commands == null || commands.isEmpty()) {
            commandResult.errorMessage = "params is null"
            return commandResult
        }
        var successReader: BufferedReader? = null
        var errorReader: BufferedReader? = null
        try {
            if (DEBUG) {
                ErrorLogger.debug(TAG, "run: [" + commands.joinToString("\n") + NEWLINE + "]")
            }

            // The array form runs the first element as the program and passes each later element
            // as one argument, with no shell splitting.
            process = Runtime.getRuntime().exec(commands)
            val successMsg = StringBuilder()
            val errorMsg = StringBuilder()

            val currentProcess = process
            if (currentProcess != null) {
                successReader = BufferedReader(InputStreamReader(currentProcess.inputStream))
                errorReader = BufferedReader(InputStreamReader(currentProcess.errorStream))
            }
            // Both outputs are drained while the process runs, so a child that writes a lot never
            // blocks on a full pipe.
            val errorInput = errorReader
            val errorDrain = Thread {
                var line = errorInput?.readLine()
                while (line != null) {
                    errorMsg.append(line)
                    line = errorInput?.readLine()
                }
            }.apply { start() }
            var s: String?
            s = successReader?.readLine()
            while (s != null) {
                // Lines are appended with no separator, so output "a" then "b" comes back as "ab".
                successMsg.append(s)
                s = successReader?.readLine()
            }
            // Joining first makes sure errorMsg holds all of the error output before it is copied
            // into the result.
            errorDrain.join()
            process?.let { commandResult.exitCode = it.waitFor() }
            commandResult.successMessage = successMsg.toString()
            commandResult.errorMessage = errorMsg.toString()
            if (DEBUG) {
                ErrorLogger.debug(
                    TAG, commandResult.exitCode.toString() + " | " +
                            commandResult.successMessage + " | " + commandResult.errorMessage
                )
            }
        } catch (ex: IOException) {
            ErrorLogger.logThrowable(ex)
            commandResult.errorMessage = ex.message ?: "unknown"
        } catch (ex: Exception) {
            ErrorLogger.logThrowable(ex)
            commandResult.errorMessage = ex.message ?: "unknown"
        } finally {
            try {
                successReader?.close()
                errorReader?.close()
            } catch (e: IOException) {
                ErrorLogger.logThrowable(e)
            }
            if (process != null) {
                // The process is destroyed after every run, including failed ones, but the field
                // keeps its reference until destroyProcess clears it.
                process!!.destroy()
            }
        }

        return commandResult
    }

    /**
     * Destroys whatever process the shared field holds and clears it, and swallows any exception
     * from destroy.
     */
    fun destroyProcess() {
        try {
            process?.destroy()
            process = null
        } catch (ignore: Exception) {

        }
    }

    /**
     * Exit code -1 means no code was read, and -2 comes from CommandBuilder.exec when it is told
     * not to run.
     */
    class CommandResult(
        var exitCode: Int = -1,
        var errorMessage: String? = null,
        var successMessage: String? = null
    ) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CommandResult) return false

            return exitCode == other.exitCode &&
                    errorMessage == other.errorMessage &&
                    successMessage == other.successMessage
        }

        override fun hashCode(): Int {
            var result = exitCode
            result = 31 * result + (errorMessage?.hashCode() ?: 0)
            result = 31 * result + (successMessage?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Result(result=$exitCode, msgError=$errorMessage, msgSuccess=$successMessage)"
        }
    }

    /**
     * Built only through create, where a non-null initial command becomes the first argument,
     * which runCommand starts as the program.
     */
    class CommandBuilder private constructor(initialCommand: String?) {

        private var useSu: Boolean = false
        private val args = LinkedList<String>()
        private var initialCommand: String? = null

        init {
            if (initialCommand != null) {
                this.initialCommand = initialCommand
                addArg(initialCommand)
            }

        }

        fun addArg(param: String): CommandBuilder {
            // Arguments are passed whole, so one that holds a space reaches the program as a
            // single argument; the warning only logs, and the argument is still added.
            if ((DebugUtils.isDebug() || AdSdkSettings.isEnabled()) && param.contains(" ")) {
                ErrorLogger.warn(TAG, "Warning: param has whitespace:[$param]")
            }
            args.add(param)
            return this
        }

        fun addArgs(params: List<String>): CommandBuilder {
            for (arg in params) {
                addArg(arg)
            }

            return this

        }

        /**
         * With shouldRun false nothing starts, and the result carries exit code -2 with both
         * messages null.
         */
        fun exec(shouldRun: Boolean): CommandResult {
            if (shouldRun) {
                return runCommand(args.toTypedArray(), useSu)
            } else {
                return CommandResult(-2)
            }
        }

        companion object {
            fun create(initialCommand: String?): CommandBuilder {
                return CommandBuilder(initialCommand)
            }
        }
    }
}
