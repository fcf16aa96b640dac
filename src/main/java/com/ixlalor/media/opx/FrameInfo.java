/*
 * Holds one frame's hybrid capture value, exposure value and sensitivity, as built by
 * CaptureDecisionInfo from its raw buffer or rebuilt from a Parcel through CREATOR. writeToParcel
 * and the Parcel constructor must keep the same field order, because Parcel values are read back
 * by position.
 */
package com.ixlalor.media.opx;

import android.os.Parcel;
import android.os.Parcelable;

public class FrameInfo implements Parcelable {

    /**
     * The {@link android.os.Parcelable.Creator} instance.
     */
    public static final Parcelable.Creator<FrameInfo> CREATOR = new Parcelable.Creator<FrameInfo>() {
        @Override
        public FrameInfo createFromParcel(Parcel source) {
            // Delegates to the protected Parcel constructor, which reads the fields back in the
            // order writeToParcel wrote them.
            return new FrameInfo(source);
        }

        @Override
        public FrameInfo[] newArray(int size) {
            return new FrameInfo[size];
        }
    };

    /**
     * Hybrid capture value.
     */
    public int hybridCapture;

    /**
     * Exposure Value(EV).
     */
    public float ev;

    /**
     * Sensitivity.
     */
    public float sensitivity;

    /**
     * Initialize new FrameInfo instance.
     *
     * @param hybridCapture Hybrid capture value.
     * @param ev Exposure Value(EV).
     * @param sensitivity Sensitivity value.
     */
    public FrameInfo(int hybridCapture, float ev, float sensitivity) {
        this.sensitivity = sensitivity;
        this.hybridCapture = hybridCapture;
        this.ev = ev;
    }

    @Override
    public int describeContents() {
        // Returns 0 because only plain float and int values are written, with no file descriptors.
        return 0;
    }

    /**
     * Get debug information.
     *
     * @return Debug text.
     */
    @SuppressWarnings("DefaultLocale")
    @Override
    public String toString() {
        return "[FrameInfo"
                + " - Sensitivity : " + this.sensitivity
                + ", Hybrid capture : " + this.hybridCapture
                + ", EV : " + this.ev
                + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes ev, then hybridCapture, then sensitivity; reordering these without changing the
        // Parcel constructor would swap values on read.
        dest.writeFloat(this.ev);
        dest.writeInt(this.hybridCapture);
        dest.writeFloat(this.sensitivity);
    }

    protected FrameInfo(Parcel in) {
        this.ev = in.readFloat();
        this.hybridCapture = in.readInt();
        this.sensitivity = in.readFloat();
    }
}
