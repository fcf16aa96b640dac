// Stand-in for the Megvii scene SDK's detection result (com.ixlalor.sencerecognizedsdk.NativeResult),
// which its native library fills and which does not ship with the app.
package com.ixlalor.sencerecognizedsdk;

import com.megvii.sencerecognizedsdk.MGSCResult;

/**
 * Result of one scene detection: the scene labels with their scores and the object rectangles.
 */
public class NativeResult {

    /**
     * Scene labels with their scores.
     */
    public MGSCResult[] results;

    /**
     * Rectangles of detected objects, in pixels of the detected frame.
     */
    public RectResult[] rectResults;

    /**
     * One detected object rectangle.
     */
    public static class RectResult {
        /**
         * Left edge in pixels.
         */
        public int left;
        /**
         * Top edge in pixels.
         */
        public int top;
        /**
         * Right edge in pixels.
         */
        public int right;
        /**
         * Bottom edge in pixels.
         */
        public int bottom;
        /**
         * Object type id.
         */
        public int type;
    }
}
