/*
 * Collects facts about the app and the device into one object that is built empty and then filled
 * one setter at a time. It offers setters only, with no getters.
 */
package com.sydadex.fastfield.fieldmodels;

/**
 * Facts about the app and the device (build, disk and memory in MB).
 */
public class DeviceInfo {

    /**
     * Each text field stays null until its setter is called.
     */
    private String appName;
    private String appVersion;
    private String device;
    /**
     * Stays 0 until setSdkInt is called.
     */
    private int sdkInt;
    private String release;
    private String incremental;
    private String brand;
    private String manufacturer;
    private String model;
    private String product;
    /**
     * Disk and memory sizes are whole megabytes as the caller hands them in. The setters do no
     * unit conversion and no range check, and a size that is never set stays 0.
     */
    private long freeDiskMb;
    private long totalDiskMb;
    private long totalMemoryMb;
    private long freeMemoryMb;

    /**
     * All values come from the setters, so a fresh object holds nulls and zeros until the caller
     * fills it.
     */
    public DeviceInfo() {
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setSdkInt(int sdkInt) {
        this.sdkInt = sdkInt;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public void setIncremental(String incremental) {
        this.incremental = incremental;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setFreeDiskMb(long freeDiskMb) {
        this.freeDiskMb = freeDiskMb;
    }

    public void setTotalDiskMb(long totalDiskMb) {
        this.totalDiskMb = totalDiskMb;
    }

    public void setTotalMemoryMb(long totalMemoryMb) {
        this.totalMemoryMb = totalMemoryMb;
    }

    public void setFreeMemoryMb(long freeMemoryMb) {
        this.freeMemoryMb = freeMemoryMb;
    }
}
