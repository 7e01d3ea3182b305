/*
 * Pairs an int id with a History serialized to JSON; RecorderService sets only historyJson before
 * passing it to HistoryDatabase.insertHistory.
 */
package cn.fenvaro.tools.soundmeter.models;

import com.google.gson.annotations.SerializedName;

public class HistoryModel {
    @SerializedName("id")
    int id;
    @SerializedName("historyJson")
    String historyJson;

    public HistoryModel() {
    }

    public String getHistoryJson() {
        return historyJson;
    }

    public int getId() {
        return id;
    }

    public void setHistoryJson(String historyJson) {
        this.historyJson = historyJson;
    }

    public void setId(int id) {
        this.id = id;
    }
}
