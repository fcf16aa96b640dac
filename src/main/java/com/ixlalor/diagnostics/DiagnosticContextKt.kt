/*
 * Top-level entry that forwards to the calling thread's DiagnosticContext.
 */
@file:JvmName("DiagnosticContextKt")

package com.ixlalor.diagnostics

fun diagnose(source: Any?, tag: String?, action: DiagnosticContext.()->Unit) {
    DiagnosticContext.getInstance().diagnose(source, tag, action)
}
