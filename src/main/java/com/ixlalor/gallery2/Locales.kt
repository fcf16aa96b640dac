/*
 * Null-safe Locale comparisons by language, optionally also country; two null locales count as
 * equal.
 */
package com.ixlalor.gallery2

import java.util.Locale

fun Locale?.isSameLanguageAndCountryAs(locale: Locale?) = this?.language == locale?.language && this?.country == locale?.country

fun Locale?.isSameLanguageAs(locale:Locale?) = this?.language == locale?.language
