package com.ixlalor.media.opx;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Parsed from a fixed native-byte-order binary layout: frame count, seven frame slots, decision
 * state, width, height, blurless mode, an 8-byte sensor name, AWB lock and bracket mode.
 */
public class CaptureDecisionInfo implements Parcelable {

    /**
     * Size of sensor name.
     */
    private static final int SENSOR_NAME_SIZE = 8;

    /**
     * Max count of frames.
     */
    private static final int MAX_FRAME_COUNTS = 7;

    /**
     * The {@link Creator} instance.
     */
    public static final Creator<CaptureDecisionInfo> CREATOR = new Creator<CaptureDecisionInfo>() {

        @Override
        public CaptureDecisionInfo createFromParcel(Parcel source) {
            return new CaptureDecisionInfo(source);
        }

        @Override
        public CaptureDecisionInfo[] newArray(int size) {
            return new CaptureDecisionInfo[size];
        }
    };

    /**
     * Blurless mode.
     */
    public int blurlessMode;

    /**
     * Bracket mode.
     */
    public int bracketMode;

    /**
     * AWB(Automatic White Balance) lock state.
     */
    public boolean awbLock;

    /**
     * Decision state.
     */
    public int decisionState;

    /**
     * Picture(frame) height.
     */
    public int height;

    /**
     * Picture(frame) width.
     */
    public int width;

    /**
     * Frame counts.
     */
    public int frameCounts;

    /**
     * Frame information list.
     */
    public List<FrameInfo> frameInfos = new ArrayList<>();

    /**
     * Sensor name.
     */
    public String sensorName;

    /**
     * Kept so parcelling can write the original bytes and re-parse them on the other side.
     */
    private byte[] rawData;

    /**
     * Initialize new CaptureDecisionInfo instance.
     *
     * @param rawData Raw data.
     */
    public CaptureDecisionInfo(@SuppressWarnings("NullableProblems") @NonNull byte[] rawData) {
        this.rawData = rawData;
        // Byte order has to match the producer; the parse throws BufferUnderflowException when the
        // array is shorter than the layout.
        final ByteBuffer bb = ByteBuffer.wrap(rawData).order(ByteOrder.nativeOrder());

        // get frame counts
        this.frameCounts = bb.getInt();
        int hybridCapture;
        float ev, sensitivity;
        // All seven slots are always read to keep later offsets aligned, but only the first
        // frameCounts are stored; a count above seven stores just seven.
        for (int i = 0; i < MAX_FRAME_COUNTS; ++i) {
            // get [Hybrid capture, EV, Sensitivity] information for available frames
            hybridCapture = bb.getInt();
            ev = bb.getFloat();
            sensitivity = bb.getFloat();
            if (i < this.frameCounts) {
                this.frameInfos.add(new FrameInfo(hybridCapture, ev, sensitivity));
            }
        }

        // get decision state
        this.decisionState = bb.getInt();

        // get width and height
        this.width = bb.getInt();
        this.height = bb.getInt();

        // get blurless mode info
        this.blurlessMode = bb.getInt();

        // get sensor name
        final byte[] sensorBuf = new byte[SENSOR_NAME_SIZE];
        for (int i = 0; i < SENSOR_NAME_SIZE; ++i) {
            sensorBuf[i] = bb.get();
        }
        // Decoded with the platform default charset, so any trailing zero padding stays in the
        // string.
        this.sensorName = new String(sensorBuf);

        // get another information
        this.awbLock = bb.getInt() > 0;
        this.bracketMode = bb.getInt();
    }

    protected CaptureDecisionInfo(Parcel in) {
        // Re-parses the same raw bytes, so all fields are rebuilt the same way as in the byte
        // array constructor.
        this(in.createByteArray());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get raw data.
     *
     * @return Raw data.
     */
    @SuppressWarnings("null")
    @NonNull
    public byte[] getRawData() {
        return this.rawData;
    }

    /**
     * Get debug information.
     *
     * @return Debug text.
     */
    @Override
    public String toString() {
        // Blurless mode, AWB lock and bracket mode are not included in this text.
        return "[CaptureDecisionInfo"
                + " - Frame count : " + this.frameCounts
                + ", Decision state : " + this.decisionState
                + ", Width : " + this.width
                + ", Height : " + this.height
                + ", Frame infos : " + this.frameInfos
                + ", Sensor name : " + this.sensorName
                + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(this.rawData);
    }
}
