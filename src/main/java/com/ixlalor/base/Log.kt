package com.ixlalor.base

/**
 * Get default tag for logging.
 * @receiver Target object of specific type.
 * @return Default tag.
 */
val Any.defaultLogTag : String
	/**
	 * Anonymous classes have an empty simple name, which this returns as is.
	 */
	get () = this.javaClass.simpleName;


/**
 * Logging object of the app; on Android it writes through [android.util.Log].
 */
object Log {

	/** Priority of debug logs. */
	const val DEBUG = android.util.Log.DEBUG
	/** Priority of error logs. */
	const val ERROR = android.util.Log.ERROR
	/** Priority of information logs. */
	const val INFO = android.util.Log.INFO
	/** Priority of verbose logs. */
	const val VERBOSE = android.util.Log.VERBOSE
	/** Priority of warning logs. */
	const val WARN = android.util.Log.WARN

	// Number of stack frames printed by printShortStackTrace().
	private const val SHORT_STACK_TRACE_DEPTH = 8

	// Feature to print verbose logs, created on first use since Feature logs through this object.
	private val FEATURE_PRINT_VERBOSE_LOGS by lazy { com.ixlalor.util.Feature.create("Log.PrintVerboseLogs") }


	/**
	 * Build string for indentation.
	 * @param indent Indent level, two spaces each.
	 * @return Indentation string.
	 */
	@JvmStatic
	fun buildIndentString(indent: Int): String = if (indent > 0) "  ".repeat(indent) else ""


	/**
	 * Print debug log.
	 * @param tag Tag.
	 * @param message Message.
	 */
	@JvmStatic
	fun d(tag: String?, message: String?) {
		println(DEBUG, tag, message, null)
	}


	/**
	 * Print debug log with extra objects appended (a [Throwable] prints its stack trace).
	 * @param tag Tag.
	 * @param message Message.
	 * @param extras Extra objects appended to message.
	 */
	@JvmStatic
	fun d(tag: String?, message: String?, vararg extras: Any?) {
		println(DEBUG, tag, message, extras)
	}


	/**
	 * Print error log.
	 * @param tag Tag.
	 * @param message Message.
	 */
	@JvmStatic
	fun e(tag: String?, message: String?) {
		println(ERROR, tag, message, null)
	}


	/**
	 * Print error log with extra objects appended (a [Throwable] prints its stack trace).
	 * @param tag Tag.
	 * @param message Message.
	 * @param extras Extra objects appended to message.
	 */
	@JvmStatic
	fun e(tag: String?, message: String?, vararg extras: Any?) {
		println(ERROR, tag, message, extras)
	}


	/**
	 * Format stack trace element as "class.method(file:line)".
	 * @param element Stack trace element.
	 * @return Formatted string.
	 */
	@JvmStatic
	fun formatStackTraceElement(element: StackTraceElement): String =
		"${element.className}.${element.methodName}(${element.fileName}:${element.lineNumber})"


	/**
	 * Print information log.
	 * @param tag Tag.
	 * @param message Message.
	 */
	@JvmStatic
	fun i(tag: String?, message: String?) {
		println(INFO, tag, message, null)
	}


	/**
	 * Print information log with extra objects appended (a [Throwable] prints its stack trace).
	 * @param tag Tag.
	 * @param message Message.
	 * @param extras Extra objects appended to message.
	 */
	@JvmStatic
	fun i(tag: String?, message: String?, vararg extras: Any?) {
		println(INFO, tag, message, extras)
	}


	/**
	 * Print performance log.
	 * @param tag Tag.
	 * @param message Message.
	 */
	@JvmStatic
	fun p(tag: String?, message: String?) {
		println(WARN, tag, "[Performance] ${message ?: ""}", null)
	}


	/**
	 * Print stack trace of current thread in a few lines.
	 * @param tag Tag.
	 */
	@JvmStatic
	fun printShortStackTrace(tag: String?) {
		val stackTrace = Thread.currentThread().stackTrace
		// skip frames of Thread.getStackTrace() and this method
		var index = 0
		while (index < stackTrace.size && (stackTrace[index].className == Thread::class.java.name || stackTrace[index].className == Log::class.java.name))
			++index
		val end = Math.min(stackTrace.size, index + SHORT_STACK_TRACE_DEPTH)
		while (index < end) {
			println(WARN, tag, "  -> ${formatStackTraceElement(stackTrace[index])}", null)
			++index
		}
	}


	/**
	 * Print log with given priority.
	 * @param priority Priority, one of [VERBOSE], [DEBUG], [INFO], [WARN] and [ERROR].
	 * @param tag Tag.
	 * @param message Message.
	 */
	@JvmStatic
	fun println(priority: Int, tag: String?, message: String?) {
		println(priority, tag, message, null)
	}


	// Print log through android.util.Log.
	private fun println(priority: Int, tag: String?, message: String?, extras: Array<out Any?>?) {
		if (priority == VERBOSE && !FEATURE_PRINT_VERBOSE_LOGS.isTrue)
			return
		val text = StringBuilder(message ?: "")
		var throwable: Throwable? = null
		extras?.forEach {
			if (it is Throwable && throwable == null)
				throwable = it
			else
				text.append(it)
		}
		throwable?.let { text.append('\n').append(android.util.Log.getStackTraceString(it)) }
		android.util.Log.println(priority, tag ?: "", text.toString())
	}


	/**
	 * Print trace log.
	 * @param tag Tag.
	 * @param message Message.
	 */
	@JvmStatic
	fun t(tag: String?, message: String?) {
		println(DEBUG, tag, "[Trace] ${message ?: ""}", null)
	}


	/**
	 * Print trace log with extra objects appended (a [Throwable] prints its stack trace).
	 * @param tag Tag.
	 * @param message Message.
	 * @param extras Extra objects appended to message.
	 */
	@JvmStatic
	fun t(tag: String?, message: String?, vararg extras: Any?) {
		println(DEBUG, tag, "[Trace] ${message ?: ""}", extras)
	}


	/**
	 * Print verbose log, printed only when feature "Log.PrintVerboseLogs" is true.
	 * @param tag Tag.
	 * @param message Message.
	 */
	@JvmStatic
	fun v(tag: String?, message: String?) {
		println(VERBOSE, tag, message, null)
	}


	/**
	 * Print verbose log with extra objects appended (a [Throwable] prints its stack trace).
	 * @param tag Tag.
	 * @param message Message.
	 * @param extras Extra objects appended to message.
	 */
	@JvmStatic
	fun v(tag: String?, message: String?, vararg extras: Any?) {
		println(VERBOSE, tag, message, extras)
	}


	/**
	 * Print warning log.
	 * @param tag Tag.
	 * @param message Message.
	 */
	@JvmStatic
	fun w(tag: String?, message: String?) {
		println(WARN, tag, message, null)
	}


	/**
	 * Print warning log with extra objects appended (a [Throwable] prints its stack trace).
	 * @param tag Tag.
	 * @param message Message.
	 * @param extras Extra objects appended to message.
	 */
	@JvmStatic
	fun w(tag: String?, message: String?, vararg extras: Any?) {
		println(WARN, tag, message, extras)
	}
}
