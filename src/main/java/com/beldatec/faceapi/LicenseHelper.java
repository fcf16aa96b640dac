package com.beldatec.faceapi;

public class LicenseHelper {

    /**
     * 初始化授权许可文件。
     *
     * @param licenseBuffer 许可证文件数据。
     */
    public static int initLicense(byte[] licenseBuffer) {
        // The return value is the native status code, passed through unchanged.
        return FaceLibrary.initLiscence(licenseBuffer);
    }
    /**
     * 初始化授权许可文件。
     *
     * @param path 许可证文件路径。
     */
    public static int initLicense(String path) {
        return FaceLibrary.initLiscenceStr(path);
    }
}
