/*
 * Gives one API to connect, disconnect and query the connection state of a Bluetooth HID host
 * device across OS versions. Where VersionUtils.isS() is true, calls go by reflection straight to
 * the given android.bluetooth.BluetoothHidHost. Where only isOsVersion12_0() holds, the
 * constructor builds a BluetoothHidHostWrapper instance from the profile and calls go through
 * that. Each nested holder class loads its target class only when its own version check passes. On
 * neither version, every operation throws UnSupportedApiVersionException.
 */
package com.oplus.compat.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidHost;
import android.bluetooth.BluetoothProfile;

import com.oplus.compat.utils.util.UnSupportedApiVersionException;
import com.oplus.compat.utils.util.VersionUtils;
import com.oplus.utils.reflect.MethodName;
import com.oplus.utils.reflect.RefClass;
import com.oplus.utils.reflect.RefConstructor;
import com.oplus.utils.reflect.RefMethod;

public class BluetoothHidHostNative {
    public static final String TAG = "BluetoothHidHostNative";

    /**
     * Assigned only on S; stays null on other versions.
     */
    private Object mBluetoothHidHost;
    /**
     * Assigned only on the 12.0 path that is not S.
     */
    private Object mBluetoothHidHostWrapper;

    public BluetoothHidHostNative(BluetoothProfile bluetoothHidHost) {
        // isS() is checked first, so a device where both checks pass takes the direct path.
        if (VersionUtils.isS()) {
            mBluetoothHidHost = bluetoothHidHost;
        } else if (VersionUtils.isOsVersion12_0()) {
            mBluetoothHidHostWrapper = ReflectInfoR.constructor.newInstance(bluetoothHidHost);
        }
    }

    public boolean connect(BluetoothDevice device) throws UnSupportedApiVersionException {
        if (VersionUtils.isS()) {
            return ReflectInfoS.connect.call((BluetoothHidHost) mBluetoothHidHost, device);
        } else if (VersionUtils.isOsVersion12_0()) {
            return ReflectInfoR.connect.call(mBluetoothHidHostWrapper, device);
        }
        // Reached when neither version check passes; disconnect and getConnectionState end the
        // same way.
        throw new UnSupportedApiVersionException("not supported before os12.0");
    }

    public boolean disconnect(BluetoothDevice device) throws UnSupportedApiVersionException {
        if (VersionUtils.isS()) {
            return ReflectInfoS.disconnect.call((BluetoothHidHost) mBluetoothHidHost, device);
        } else if (VersionUtils.isOsVersion12_0()) {
            return ReflectInfoR.disconnect.call(mBluetoothHidHostWrapper, device);
        }
        throw new UnSupportedApiVersionException("not supported before os12.0");
    }

    public int getConnectionState(BluetoothDevice device) throws UnSupportedApiVersionException {
        if (VersionUtils.isS()) {
            return ReflectInfoS.getConnectionState.call((BluetoothHidHost) mBluetoothHidHost,
                    device);
        } else if (VersionUtils.isOsVersion12_0()) {
            return ReflectInfoR.getConnectionState.call(mBluetoothHidHostWrapper, device);
        }
        throw new UnSupportedApiVersionException("not supported before os12.0");
    }

    private static class ReflectInfoS {
        static {
            if (VersionUtils.isS()) {
                RefClass.load(ReflectInfoS.class, "android.bluetooth.BluetoothHidHost");
            }
        }

        public static RefMethod<Boolean> connect;
        public static RefMethod<Boolean> disconnect;
        public static RefMethod<Integer> getConnectionState;
    }

    private static class ReflectInfoR {
        static {
            // The !isS() guard keeps this holder from loading the wrapper class on devices that
            // use ReflectInfoS.
            if (VersionUtils.isOsVersion12_0() && !VersionUtils.isS()) {
                RefClass.load(ReflectInfoR.class,
                        "com.oplus.inner.bluetooth.BluetoothHidHostWrapper");
            }
        }
        /**
         * Declares the parameter types, so the wrapper constructor that takes a BluetoothProfile
         * is the one chosen.
         */
        @MethodName(params = BluetoothProfile.class)
        public static RefConstructor constructor;
        public static RefMethod<Boolean> connect;
        public static RefMethod<Boolean> disconnect;
        public static RefMethod<Integer> getConnectionState;
    }
}
