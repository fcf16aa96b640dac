/*
 * A stability checker that uses no sensors: start and stop do nothing, isStable always reports
 * true, and debug returns the same fixed text for any field.
 */
package com.ixlalor.sencerecognizedsdk;

import android.content.Context;

/**
 * Stability checker that always returns {@code true}.
 */
class AlwaysTrueStableChecker extends StableChecker {
    @Override
    public void start(Context context) {
    }

    @Override
    public void stop(Context context) {
    }

    @Override
    public boolean isStable() {
        return true;
    }

    @Override
    public String debug(String field) {
        return "Always true";
    }
}
