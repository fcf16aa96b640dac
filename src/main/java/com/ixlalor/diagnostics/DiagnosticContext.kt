/*
 * Writes diagnostic reports to the Android log under the tag Diagnostic, with one
 * DiagnosticContext per thread kept in a ThreadLocal. diagnose() pushes a source onto a stack,
 * runs the action with the context as receiver and pops the source in a finally block. Nested
 * calls indent their lines by depth. The printing methods emit a START header at most once per
 * outermost diagnose, and the END footer appears only if that header was printed, so a diagnosis
 * that logs nothing leaves no output. Exceptions thrown by the action are logged at error priority
 * and swallowed.
 */
package com.ixlalor.diagnostics

import android.app.Application
import android.content.pm.ApplicationInfo
import com.ixlalor.base.GlobalContext
import com.ixlalor.base.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Stack

class DiagnosticContext private constructor() {
    // Constants.
    companion object {
        /**
         * These match android.util.Log's VERBOSE through ERROR values and are passed straight to
         * Log.println.
         */
        const val LOG_PRIORITY_VERBOSE = 2
        const val LOG_PRIORITY_DEBUG = 3
        const val LOG_PRIORITY_INFO = 4
        const val LOG_PRIORITY_WARN = 5
        const val LOG_PRIORITY_ERROR = 6
        private const val TAG = "Diagnostic";
        private val DATE_TIME_FORMAT = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        private val threadLocalInstance = ThreadLocal<DiagnosticContext>()
        /**
         * Creates the calling thread's instance lazily, so all state below stays confined to one
         * thread.
         */
        fun getInstance(): DiagnosticContext {
            var instance = threadLocalInstance.get()
            if (instance == null) {
                instance = DiagnosticContext()
                threadLocalInstance.set(instance)
            }
            return instance
        }
    }


    // Private members.
    private val date = Date(0L)
    /**
     * Wall-clock start of the outermost diagnose, shown in the header.
     */
    private var diagnosticTime: Long = 0L
    /**
     * The top entry is the innermost active diagnose, and the stack size is the nesting depth.
     */
    private val diagnosticSources: Stack<DiagnosticSource> = Stack<DiagnosticSource>()
    private var globalContext: GlobalContext? = null
    private var isHeaderPrinted: Boolean = false
    private var logIndent: String = ""


    // Class for information of diagnostic source.
    private data class DiagnosticSource(
        val source: Any?,
        val tag: String?
    ) {
        /**
         * The source hash code as eight lowercase hex digits, e.g. 255 gives 000000ff and -1 gives
         * ffffffff. A null source or a hash of 0 gives null, so no id bracket is printed.
         */
        val sourceId: String? = source?.hashCode()?.let { hashCode ->
            if (hashCode != 0) {
                String.format(Locale.US, "%08x", hashCode)
            } else {
                null
            }
        }
    }


    // Begin diagnostics data.
    private fun beginDiagnostics(source: Any?, tag: String?) {
        diagnosticSources.push(DiagnosticSource(source, tag))
        // Only the outermost call starts a session: it stamps the time, rearms the header and
        // captures the GlobalContext, or null if current() throws. Deeper calls only update the
        // indent, e.g. depth 3 builds indent level 2.
        if (diagnosticSources.size == 1) {
            diagnosticTime = System.currentTimeMillis()
            isHeaderPrinted = false
            globalContext = try { GlobalContext.current() } catch (ex: Throwable) { null }
        } else {
            logIndent = Log.buildIndentString(diagnosticSources.size - 1)
        }
    }


    // Print given message with warning priority.
    fun describe(message: CharSequence? = null) {
        this.describe(LOG_PRIORITY_WARN, message)
    }


    // Print given message with given priority.
    fun describe(priority: Int, message: CharSequence? = null) {
        this.printHeader()
        this.print(priority, message)
    }


    // Print given exception with warning priority.
    fun describe(ex: Throwable) {
        this.describe(LOG_PRIORITY_WARN, "", ex)
    }


    // Print given exception with given priority.
    fun describe(priority: Int, ex: Throwable) {
        this.describe(priority, "", ex)
    }


    // Print given exception with given priority.
    private fun describe(priority: Int, prefix: String, ex: Throwable) {
        this.printHeader()
        // Prints SimpleName: message and its frames, then recurses with a "Caused by " prefix, so
        // each cause follows the frames of the exception that wraps it.
        this.print(priority, "$prefix${ex.javaClass.simpleName}: ${ex.message}")
        this.describe(priority, ex.stackTrace)
        ex.cause?.let { cause ->
            describe(priority, "Caused by ", cause)
        }
    }


    // Print stack trace with warning priority.
    fun describe(stackTrace: Array<StackTraceElement>) {
        this.describe(LOG_PRIORITY_WARN, stackTrace)
    }


    // Print stack trace.
    fun describe(priority: Int, stackTrace: Array<StackTraceElement>) {
        // Returns before printHeader, so an empty trace never opens a report by itself.
        if (stackTrace.isEmpty())
            return
        this.printHeader()
        for (e in stackTrace)
            this.print(priority, "  at ${Log.formatStackTraceElement(e)}")
    }


    // Diagnose with given source, tag and action.
    internal fun diagnose(source: Any?, tag: String?, action: DiagnosticContext.()->Unit) {
        beginDiagnostics(source, tag)
        try {
            this.action()
        } catch (ex: Throwable) {
            // The exception is logged and not rethrown, and endDiagnostics still runs in finally,
            // which keeps pushes and pops balanced.
            this.describe(LOG_PRIORITY_ERROR, "Unhandled exception occurred in diagnostic")
            this.describe(LOG_PRIORITY_ERROR, ex)
        } finally {
            endDiagnostics()
        }
    }


    // End diagnostics data.
    private fun endDiagnostics() {
        if (diagnosticSources.isEmpty())
            return
        diagnosticSources.pop()
        if (diagnosticSources.isEmpty()) {
            // At the outermost end the context reference and indent are dropped, and END is
            // written only if some output forced the header.
            globalContext = null
            logIndent = ""
            if (isHeaderPrinted) {
                android.util.Log.println(LOG_PRIORITY_WARN, TAG, "")
                android.util.Log.println(LOG_PRIORITY_WARN, TAG, "********************  END  ********************")
            }
        } else {
            logIndent = Log.buildIndentString(diagnosticSources.size - 1)
        }
    }


    // Convert given milliseconds to date time.
    fun formatDateTime(dateTime: Long): String {
        // Reuses this instance's Date instead of allocating one per call; each instance belongs to
        // a single thread.
        val date = this.date
        date.time = dateTime
        return DATE_TIME_FORMAT.format(date)
    }


    // Print message.
    private fun print(priority: Int, message: CharSequence?) {
        // Callers outside diagnose() have an empty stack and reach this line; no source is used
        // then.
        val diagnosticSource = if (diagnosticSources.isEmpty()) null else diagnosticSources.peek()
        val tag = diagnosticSource?.tag
        // Example: tag "net" and id 000000ff give "[net][000000ff] msg", with no id "[net] msg",
        // and with no tag only "[000000ff] msg". Any other case falls through to the plain line
        // below. A null message prints as empty.
        var isLogPrinted = when {
            diagnosticSource != null && tag != null -> {
                val sourceId = diagnosticSource.sourceId
                if (sourceId != null) {
                    android.util.Log.println(priority, TAG, "$logIndent[$tag][$sourceId] ${message?:""}")
                    true
                } else {
                    android.util.Log.println(priority, TAG, "$logIndent[$tag] ${message?:""}")
                    true
                }
            }
            diagnosticSource != null -> {
                val sourceId = diagnosticSource.sourceId
                if (sourceId != null) {
                    android.util.Log.println(priority, TAG, "$logIndent[$sourceId] ${message?:""}")
                    true
                } else
                    false
            }
            else -> false
        }
        if (!isLogPrinted)
            android.util.Log.println(priority, TAG, "$logIndent${message?:""}")
    }


    // Print header of report.
    private fun printHeader() {
        if (isHeaderPrinted)
            return
        isHeaderPrinted = true
        android.util.Log.println(LOG_PRIORITY_WARN, TAG, "******************** START ********************")
        // With a captured context, the version name, the long version code and the debuggable flag
        // follow the process name. Without one, only the process name is shown.
        globalContext?.let { globalContext ->
            val packageInfo = globalContext.packageManager.getPackageInfo(globalContext.packageName, 0)
            android.util.Log.println(LOG_PRIORITY_WARN, TAG, "Process: ${Application.getProcessName()}")
            android.util.Log.println(LOG_PRIORITY_WARN, TAG, "Version: ${packageInfo?.versionName} (${packageInfo?.longVersionCode})")
            android.util.Log.println(LOG_PRIORITY_WARN, TAG, "Debuggable: ${((packageInfo?.applicationInfo?.flags?:0) and ApplicationInfo.FLAG_DEBUGGABLE) != 0}")
        } ?: let {
            android.util.Log.println(LOG_PRIORITY_WARN, TAG, "Process: ${Application.getProcessName()}")
        }
        // Shows the session start stamped in beginDiagnostics, not the time of the first printed
        // line.
        android.util.Log.println(LOG_PRIORITY_WARN, TAG, "Time: ${formatDateTime(diagnosticTime)}")
        android.util.Log.println(LOG_PRIORITY_WARN, TAG, "")
    }


    // Print symptom which caused by diagnostic target.
    fun printSymptom(symptom: CharSequence) {
        this.printSymptom(LOG_PRIORITY_WARN, symptom)
    }


    // Print symptom which caused by diagnostic target.
    fun printSymptom(priority: Int, symptom: CharSequence) {
        // Like every printing method, this opens the header before writing its tagged line.
        this.printHeader()
        this.print(priority, "[Symptom] $symptom");
    }


    // Refer to some reference for further diagnostics.
    fun referTo(reference: CharSequence) {
        this.referTo(LOG_PRIORITY_WARN, reference)
    }


    // Refer to some reference for further diagnostics.
    fun referTo(priority: Int, reference: CharSequence) {
        this.printHeader()
        this.print(priority, "[Reference] $reference");
    }
}
