package com.ixlalor.gallery2.location

import android.location.Address
import com.ixlalor.gallery2.isSameLanguageAndCountryAs
import java.util.Locale

/**
 * Check whether reverse-geocoded address is for given locale or not.
 */
fun Address?.isSameLocaleAs(locale: Locale?) = this?.locale.isSameLanguageAndCountryAs(locale)
