/*
 * Keeps a bounded, newest-first history of three-axis sensor readings and their timestamps in
 * parallel arrays. insert shifts existing entries one slot toward the end and writes the new
 * sample at index 0, so index 0 holds the latest sample. The statistics helpers read only the
 * first size() entries.
 */
package com.ixlalor.sencerecognizedsdk;

/**
 * Helper class for queues of sensor data.
 */
class ImuDataQueue {
    private long[] mTs;
    private float[][] mData;
    private int mSize;

    /**
     * Creates an {@code ImuDataQueue}.
     *
     * @param size maximum size of the queue.
     */
    public ImuDataQueue(int size) {
        mData = new float[][]{
                new float[size],
                new float[size],
                new float[size],
        };
        mTs = new long[size];
        mSize = 0;
    }

    public void insert(float[] data, long ts) {
        // When the queue is full, the count is cut to capacity minus one so the shift overwrites
        // the oldest entry. With capacity 3 and 3 samples, 2 entries move to slots 1 and 2 and the
        // new one fills slot 0.
        if (mSize >= mTs.length) {
            mSize = mTs.length - 1;
        }
        System.arraycopy(mData[0], 0, mData[0], 1, mSize);
        System.arraycopy(mData[1], 0, mData[1], 1, mSize);
        System.arraycopy(mData[2], 0, mData[2], 1, mSize);

        // Only the first three values of data are read, so it must hold at least three.
        for (int i = 0; i < 3; i += 1) {
            mData[i][0] = data[i];
        }
        System.arraycopy(mTs, 0, mTs, 1, mSize);
        mTs[0] = ts;
        mSize ++;
    }

    public void clear() {
        // Old values stay in the arrays; only the count is reset, so callers must keep indexes
        // below size().
        mSize = 0;
    }

    public float getX(int index) {
        return mData[0][index];
    }

    public float getY(int index) {
        return mData[1][index];
    }

    public float getZ(int index) {
        return mData[2][index];
    }

    public float getTs(int index) {
        return mTs[index];
    }

    public int size() {
        return mSize;
    }

    public double hypot(int index) {
        float x = mData[0][index];
        float y = mData[1][index];
        float z = mData[2][index];

        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Population standard deviation of one axis, dividing by the count; an axis outside 0 to 2 or
     * an empty queue gives 0. Values 1 and 3 average 2 and give sqrt(2/2) = 1.
     */
    public double standardDeviation(int axis) {
        if (axis < 0 || axis >= 3 || mSize <= 0) {
            return 0.0f;
        }

        float[] x = mData[axis];

        // Calculate average.
        float sum = 0.0f;
        for (int i = 0; i < mSize; i++) {
            sum += x[i];
        }
        float avg = sum / mSize;

        // Calculate standard deviation.
        float sd = 0.0f;
        for (int i = 0; i < mSize; i++) {
            final float delta = x[i] - avg;
            sd += delta * delta;
        }

        return Math.sqrt(sd / mSize);
    }
}
