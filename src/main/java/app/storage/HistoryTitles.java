/*
 * Reports whether any saved history entry already has a given title, by loading every row from
 * HistoryDatabase and decoding each row's JSON with Gson into a History.
 */
package app.storage;

import android.content.Context;
import android.text.TextUtils;

import cn.fenvaro.tools.soundmeter.models.History;
import cn.fenvaro.tools.soundmeter.models.HistoryModel;

import com.google.gson.Gson;

import java.util.List;

import database.HistoryDatabase;

public abstract class HistoryTitles {
    public static boolean hasHistoryTitle(Context context, String title) {
        List<HistoryModel> models = HistoryDatabase.getInstance(context).getAllHistory();
        Gson gson = new Gson();
        for (HistoryModel model : models) {
            History history = gson.fromJson(model.getHistoryJson(), History.class);
            // Entries with empty titles are skipped, so an empty or null title argument never
            // matches; the scan stops at the first match.
            if (!TextUtils.isEmpty(history.getTitle())
                    && history.getTitle().equals(title)) {
                return true;
            }
        }
        return false;
    }
}
