package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.fenvaro.tools.soundmeter.models.HistoryModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The history store: one SQLite table whose rows are an id and the Gson JSON of a History.
 * Plain SQLite, so the recording service and the broadcast receivers may call it on the main
 * thread.
 */
public class HistoryDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "history.db";
    private static final String TABLE = "history";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_JSON = "historyJson";

    private static HistoryDatabase instance;
    private final Context context;

    private HistoryDatabase(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    /** One instance per application; the application context is kept. */
    public static synchronized HistoryDatabase getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new HistoryDatabase(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_JSON + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Every row, newest (highest id) first. */
    public List<HistoryModel> getAllHistory() {
        List<HistoryModel> models = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{COLUMN_ID, COLUMN_JSON},
                null, null, null, null, COLUMN_ID + " DESC")) {
            while (cursor.moveToNext()) {
                models.add(toModel(cursor));
            }
        }
        return models;
    }

    /** The row with this id, or null when there is none. */
    public HistoryModel findById(int id) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{COLUMN_ID, COLUMN_JSON},
                COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            return cursor.moveToFirst() ? toModel(cursor) : null;
        }
    }

    /**
     * Adds a row. An id of 0 lets the database assign the next id; any other id is kept (a
     * restore puts records back under their own ids). Returns the row id, or -1 when that id is
     * already taken.
     */
    public long insertHistory(HistoryModel model) {
        ContentValues values = new ContentValues();
        if (model.getId() != 0) {
            values.put(COLUMN_ID, model.getId());
        }
        values.put(COLUMN_JSON, model.getHistoryJson());
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /** Writes the model's JSON into the row with this id; the model's own id is not used. */
    public void updateHistory(int id, HistoryModel model) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_JSON, model.getHistoryJson());
        getWritableDatabase().update(TABLE, values, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
    }

    public void deleteHistory(int id) {
        getWritableDatabase().delete(TABLE, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
    }

    private static HistoryModel toModel(Cursor cursor) {
        HistoryModel model = new HistoryModel();
        model.setId(cursor.getInt(0));
        model.setHistoryJson(cursor.getString(1));
        return model;
    }
}
