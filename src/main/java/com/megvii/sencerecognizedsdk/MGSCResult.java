/*
 * Holder, returned in arrays by Lite.detectImage, pairing a name with a float.
 */
package com.megvii.sencerecognizedsdk;

public class MGSCResult {
    public String name;
    public float prop;
}
