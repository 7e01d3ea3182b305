/*
 * Mutable pair of a long time and a float dB reading, both set at construction and replaceable
 * through setters without checks.
 */
package cn.fenvaro.tools.soundmeter.models;

public class SpectrumModel {
    private long time;
    private float db;

    public SpectrumModel(long time, float db) {
        this.time = time;
        this.db = db;
    }

    public float getDb() {
        return db;
    }

    public long getTime() {
        return time;
    }

    public void setDb(float db) {
        this.db = db;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
