package com.sydadex.fastfield.fieldmodels;

/**
 * Facts about the app and the device (build, disk and memory in MB).
 */
public class DeviceInfo {

    private String appName;
    private String appVersion;
    private String device;
    private int sdkInt;
    private String release;
    private String incremental;
    private String brand;
    private String manufacturer;
    private String model;
    private String product;
    private long freeDiskMb;
    private long totalDiskMb;
    private long totalMemoryMb;
    private long freeMemoryMb;

    public DeviceInfo() {
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public int getSdkInt() {
        return sdkInt;
    }

    public void setSdkInt(int sdkInt) {
        this.sdkInt = sdkInt;
    }

    public String getRelease() {
        return release;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public String getIncremental() {
        return incremental;
    }

    public void setIncremental(String incremental) {
        this.incremental = incremental;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public long getFreeDiskMb() {
        return freeDiskMb;
    }

    public void setFreeDiskMb(long freeDiskMb) {
        this.freeDiskMb = freeDiskMb;
    }

    public long getTotalDiskMb() {
        return totalDiskMb;
    }

    public void setTotalDiskMb(long totalDiskMb) {
        this.totalDiskMb = totalDiskMb;
    }

    public long getTotalMemoryMb() {
        return totalMemoryMb;
    }

    public void setTotalMemoryMb(long totalMemoryMb) {
        this.totalMemoryMb = totalMemoryMb;
    }

    public long getFreeMemoryMb() {
        return freeMemoryMb;
    }

    public void setFreeMemoryMb(long freeMemoryMb) {
        this.freeMemoryMb = freeMemoryMb;
    }
}
