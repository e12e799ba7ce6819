/*
 * Records a short crash summary in app settings whenever any thread throws an uncaught exception,
 * then passes the crash to the previously installed handler, or kills the process if none existed.
 */
package com.fennerix.keyboard

import android.app.Application
import com.fennerix.keyboard.data.AppSettings

class FennerixApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val settings = AppSettings(this)
            val summary = buildString {
                append(System.currentTimeMillis())
                append(" · ")
                append(thread.name)
                append(" · ")
                append(throwable.javaClass.simpleName)
                // A null message leaves the summary ending at the exception class name; longer
                // messages are cut to 160 characters.
                throwable.message?.take(160)?.let { append(": ").append(it) }
            }
            settings.lastCrashSummary = summary
            if (previousHandler != null) previousHandler.uncaughtException(thread, throwable) else {
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
    }
}
