/*
 * Holds one mark: a dB value, a time, notes, a number and an int flag. The setters store values
 * unchanged, with no range or null checks, and nothing here ties the fields to each other.
 */
package cn.fenvaro.tools.soundmeter.models;

public class MarkModel {
    private int markDb;
    private int markTime;
    private String markNotes;
    private int markNum;
    /**
     * Starts at 0 unless set; this class gives no meaning to any other value.
     */
    private int markDbMaxOrMin = 0;


    public int getMarkDb() {
        return markDb;
    }

    public int getMarkDbMaxOrMin() {
        return markDbMaxOrMin;
    }

    public int getMarkTime() {
        return markTime;
    }

    public String getMarkNotes() {
        return markNotes;
    }

    public int getMarkNum() {
        return markNum;
    }

    public void setMarkDb(int markDb) {
        this.markDb = markDb;
    }

    public void setMarkDbMaxOrMin(int markDbMaxOrMin) {
        this.markDbMaxOrMin = markDbMaxOrMin;
    }

    public void setMarkNotes(String markNotes) {
        this.markNotes = markNotes;
    }

    public void setMarkNum(int markNum) {
        this.markNum = markNum;
    }

    public void setMarkTime(int markTime) {
        this.markTime = markTime;
    }
}
