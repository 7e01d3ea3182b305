package cn.fenvaro.tools.soundmeter.activity;

import android.content.Context;

import androidx.core.content.FileProvider;

import app.storage.RecordFiles;
import cn.fenvaro.tools.soundmeter.backup.repository.BackupRepository;
import cn.fenvaro.tools.soundmeter.backup.repository.RepositoryFactory;
import cn.fenvaro.tools.soundmeter.models.History;
import cn.fenvaro.tools.soundmeter.models.HistoryModel;
import com.google.gson.Gson;
import database.HistoryDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/** Saves records the way the recorder service does: a History as JSON, the audio under sound_meter. */
public final class Records {
    private Records() {
    }

    /** samples: the stored levels ("db;db;..."), null for a record without audio. Returns the row id. */
    static int save(Context context, String title, long startTime, long durationMs, float min, float avg, float max,
                    String samples, String marks, String remark) throws Exception {
        History history = new History();
        history.setTitle(title);
        history.setStartTime(startTime);
        history.setDuration(durationMs);
        history.setStatu("Quiet");
        history.setMinValue(min);
        history.setAvgValue(avg);
        history.setMaxValue(max);
        if (samples != null) {
            String path = RecordFiles.getRecordFilePath(context, title, ".amr");
            File file = new File(path);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n'});
            }
            history.setStorageVolume(samples);
            history.setPath(path);
        }
        history.setMark(marks == null ? "" : marks);
        history.setRemark(remark);
        HistoryModel model = new HistoryModel();
        model.setHistoryJson(new Gson().toJson(history));
        return (int) HistoryDatabase.getInstance(context).insertHistory(model);
    }

    static History read(Context context, int id) {
        HistoryModel model = HistoryDatabase.getInstance(context).findById(id);
        return model == null ? null : new Gson().fromJson(model.getHistoryJson(), History.class);
    }

    /**
     * The backup repository and FileProvider's path roots are kept once per process, while each
     * test has an Application and folders of its own: both are dropped so they are made again.
     */
    public static void newProcess() throws Exception {
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Field instance = BackupRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field factory = BackupRepository.class.getDeclaredField("instanceFactory");
        factory.setAccessible(true);
        factory.set(null, RepositoryFactory.INSTANCE);
    }
}
