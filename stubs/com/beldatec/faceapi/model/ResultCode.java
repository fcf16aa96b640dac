// Stand-in for the SenseTime face SDK's result codes (com.beldatec.faceapi.model.ResultCode), whose
// native library does not ship with the app.
package com.beldatec.faceapi.model;

/**
 * Result codes that the face SDK's native calls write into their result-code array.
 */
public enum ResultCode {
    /**
     * The call succeeded.
     */
    OK(0),
    /**
     * The handle is invalid, e.g. because the native library that would create it is not present.
     */
    E_HANDLE(-2),
    /**
     * The licence was refused.
     */
    E_INVALID_AUTH(-13);

    private final int value;

    ResultCode(int value) {
        this.value = value;
    }

    /**
     * Get the numeric code the native calls use.
     */
    public int getValue() {
        return value;
    }
}
