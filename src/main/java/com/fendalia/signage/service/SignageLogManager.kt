/*
 * Records diagnostic messages both to Android logcat and to an appended file at logs/signage.log
 * in the app's private files directory. Each public level method logs to logcat first and then
 * hands the text to write. Write does all of its file work under one lock. When an entry would
 * push the file past 256 KiB, the current log is rotated into up to three numbered archives before
 * the entry is appended.
 */
package com.fendalia.signage.service

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SignageLogManager {
    private const val TAG = "SignageLog"
    private const val MAX_LOG_BYTES = 256L * 1024L
    private const val MAX_ARCHIVES = 3
    /**
     * SimpleDateFormat is not thread-safe, so every call to format goes through lock.
     */
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val lock = Any()

    fun installCrashHandler(context: Context) {
        val appContext = context.applicationContext
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The FATAL entry is written before control passes to the earlier handler, which may end
        // the process.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            write(appContext, "FATAL", "Uncaught exception on ${thread.name}", error)
            previousHandler?.uncaughtException(thread, error)
        }
        info(appContext, "Application started")
    }

    fun info(context: Context, message: String) {
        Log.i(TAG, message)
        write(context, "INFO", message)
    }

    fun warning(context: Context, message: String, error: Throwable? = null) {
        Log.w(TAG, message, error)
        write(context, "WARN", message, error)
    }

    fun error(context: Context, message: String, error: Throwable? = null) {
        Log.e(TAG, message, error)
        write(context, "ERROR", message, error)
    }

    private fun write(context: Context, level: String, message: String, error: Throwable? = null) {
        val entry = buildString {
            // The timestamp is taken when the entry is built, which may be before the file lock is
            // acquired.
            append(synchronized(lock) { timestampFormat.format(Date()) })
            append(" [").append(level).append("] ")
            append(message).append('\n')
            if (error != null) {
                append(error.javaClass.name).append(": ").append(error.message).append('\n')
                append(Log.getStackTraceString(error))
            }
        }

        synchronized(lock) {
            try {
                val directory = File(context.filesDir, "logs")
                // If the directory cannot be created, the entry is dropped and nothing is sent to
                // logcat.
                if (!directory.exists() && !directory.mkdirs()) return
                val current = File(directory, "signage.log")
                // The limit is 262,144 bytes. A 262,000-byte file plus a 200-byte entry rotates
                // first. A missing file never rotates, so one oversized entry can still be written
                // whole.
                if (current.exists() && current.length() + entry.toByteArray().size > MAX_LOG_BYTES) {
                    rotate(directory)
                }
                current.appendText(entry)
            } catch (exception: IOException) {
                Log.e(TAG, "Unable to write diagnostic log", exception)
            }
        }
    }

    // Shifts each archive up by one slot, dropping the oldest, and moves the current log to slot 1.
    private fun rotate(directory: File) {
        // The loop counts downward so that .2 moves to .3 before .1 moves to .2, and no archive is
        // overwritten before it has been moved.
        for (index in MAX_ARCHIVES downTo 1) {
            val source = if (index == 1) File(directory, "signage.log") else File(directory, "signage.log.${index - 1}")
            val target = File(directory, "signage.log.$index")
            if (target.exists() && !target.delete()) {
                Log.w(TAG, "Unable to remove old log archive ${target.name}")
            }
            if (source.exists() && !source.renameTo(target)) {
                Log.w(TAG, "Unable to rotate log ${source.name}")
            }
        }
    }
}
