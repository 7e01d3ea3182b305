/*
 * Data record for one finished measurement. RecorderService fills it field by field, turns it into
 * JSON with Gson and stores that text as the historyJson of a HistoryModel. Each @SerializedName
 * value is the JSON key written for its field, so renaming a key changes the stored JSON, while
 * renaming only the Java field does not. The getters and setters copy values in and out with no
 * checks.
 */
package cn.fenvaro.tools.soundmeter.models;

import com.google.gson.annotations.SerializedName;

public class History {
    @SerializedName("id")
    int id;
    @SerializedName("startTime")
    public long startTime;
    @SerializedName("duration")
    long duration;
    /**
     * Holds the level text that saveHistory picks from the average dB, not a number.
     */
    @SerializedName("statu")
    String statu;
    @SerializedName("title")
    String title;
    /**
     * Set only when the audio file is kept; otherwise it stays null.
     */
    @SerializedName("path")
    String path;

    /**
     * These dB statistics are copied from RecorderService's running values, after calibration, at
     * save time.
     */
    @SerializedName("minValue")
    float minValue;
    @SerializedName("avgValue")
    float avgValue;
    @SerializedName("maxValue")
    float maxValue;
    /**
     * Carries the recorder's amplitude data string and is set in the same case as path.
     */
    @SerializedName("storageVolume")
    private String storageVolume;
    /**
     * Receives the mark_information preference text, which is an empty string when nothing was
     * stored.
     */
    @SerializedName("mark")
    private String mark;
    @SerializedName("remark")
    private String remark;

    public float getAvgValue() {
        return avgValue;
    }

    public long getDuration() {
        return duration;
    }

    public int getId() {
        return id;
    }

    public String getMark() {
        return mark;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getMinValue() {
        return minValue;
    }

    public String getPath() {
        return path;
    }

    public String getRemark() {
        return remark;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getStatu() {
        return statu;
    }

    public String getStorageVolume() {
        return storageVolume;
    }

    public String getTitle() {
        return title;
    }

    public void setAvgValue(float avgValue) {
        this.avgValue = avgValue;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStatu(String statu) {
        this.statu = statu;
    }

    public void setStorageVolume(String storageVolume) {
        this.storageVolume = storageVolume;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, and a null field prints as null.
        return "History{" +
                "id=" + id +
                ", startTime=" + startTime +
                ", duration=" + duration +
                ", statu='" + statu + '\'' +
                ", title='" + title + '\'' +
                ", path='" + path + '\'' +
                ", minValue=" + minValue +
                ", avgValue=" + avgValue +
                ", maxValue=" + maxValue +
                ", storageVolume='" + storageVolume + '\'' +
                ", mark='" + mark + '\'' +
                ", remark='" + remark + '\'' +
                '}';
    }
}
