/*
 * Lists the entries of BackupFiles.publicBackupDir in a dialog, newest first, and starts a restore
 * of the one the user taps. onCreate inflates the layout, binds the views and calls setupDialog.
 * setupDialog sizes the window, applies the theme and chooses between the list and an empty-state
 * panel, depending on whether the directory exists and has entries. updateList builds a
 * RestoreModel per entry, sorts them by modification time and gives them to RestoreAdapter. The
 * adapter calls back onFileSelected with an index into that same sorted restoreModels list.
 * onFileSelected runs a RestoreTask with the stored listener and closes the dialog.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.backup.BackupFiles;
import app.history.RestoreAdapter;
import app.storage.DeviceUtils;
import app.storage.FileSizeCalculator;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.models.RestoreModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tasks.Companion;
import tasks.RestoreTask;

public class RestoreDialog extends AlertDialog implements RestoreAdapter.OnRestoreItemListener {

    private Context context;
    /**
     * Raw list holding RestoreModel objects; it is shared with the adapter, and its order after
     * sorting defines what each index passed to onFileSelected means.
     */
    private List restoreModels = new ArrayList();
    private boolean lightTheme;
    /**
     * Used only in the empty-state message, appended after the dialog_restore_no_file string.
     */
    private String filePath;
    private Companion.OnRestoreListener listener;
    private LinearLayout rootLayout;
    private TextView titleView;
    private ImageView closeButton;
    private RecyclerView recyclerView;
    private LinearLayout noFileLayout;
    private ImageView noFileIcon;
    private TextView noFileText;
    private TextView noFilePathText;

    public RestoreDialog(Context context, boolean lightTheme, String path, Companion.OnRestoreListener listener) {
        super(context);
        this.context = context;
        this.lightTheme = lightTheme;
        this.filePath = path;
        this.listener = listener;
    }

    /**
     * Width is 82% of the screen width, truncated: 1080 px gives (int) 885.6 = 885. Existence is
     * checked first because File.listFiles returns null for a directory that does not exist or
     * cannot be read. A null or zero-length result both count as "no files".
     */
    private void setupDialog() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = (int) (DeviceUtils.getScreenWidth(context) * 0.82f);
            window.setAttributes(layoutParams);
        }

        applyTheme();

        File bkpDir = BackupFiles.publicBackupDir;
        if (bkpDir.exists()) {
            File[] files = bkpDir.listFiles();
            updateList(files != null && files.length != 0);
        } else {
            updateList(false);
        }

        closeButton.setOnClickListener(new OnCloseClick());
    }

    /**
     * Reads ids from the dialog_restore layout, so it must run after setContentView and before
     * setupDialog dereferences any field.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.dialog_restore_ll_root);
        titleView = findViewById(R.id.dialog_restore_tv_title);
        closeButton = findViewById(R.id.dialog_restore_iv_close);
        recyclerView = findViewById(R.id.dialog_restore_recycle_view);
        noFileLayout = findViewById(R.id.dialog_restore_ll_no_file);
        noFileIcon = findViewById(R.id.dialog_restore_iv_no_file);
        noFileText = findViewById(R.id.dialog_restore_tv_no_file);
        noFilePathText = findViewById(R.id.dialog_restore_tv_no_file_path);
    }

    /**
     * Toggles between two mutually exclusive views: the RecyclerView when there are entries, the
     * no-file panel otherwise. Each visibility change is applied only when the view is in the
     * opposite state.
     */
    private void updateList(boolean hasFiles) {
        if (!hasFiles) {
            if (recyclerView.getVisibility() == View.VISIBLE)
                recyclerView.setVisibility(View.GONE);
            if (noFileLayout.getVisibility() == View.GONE)
                noFileLayout.setVisibility(View.VISIBLE);
            String txt = context.getResources().getString(R.string.dialog_restore_no_file) + filePath;
            noFilePathText.setText(txt);
            return;
        }

        if (noFileLayout.getVisibility() == View.VISIBLE)
            noFileLayout.setVisibility(View.GONE);
        if (recyclerView.getVisibility() == View.GONE)
            recyclerView.setVisibility(View.VISIBLE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The directory is listed again here, and every entry it returns becomes a row; listFiles
        // returns subdirectories as well as files.
        File[] files = BackupFiles.publicBackupDir.listFiles();
        for (File file : files) {
            RestoreModel restoreModel = new RestoreModel();
            restoreModel.setFile(file);
            restoreModel.setFileName(file.getName());
            restoreModel.setTime(file.lastModified());
            // The size text is whatever FileSizeCalculator returns for this path with argument 3,
            // followed by "MB".
            restoreModel.setFileSize(FileSizeCalculator.getFileSize(file.getAbsolutePath(),
                    3) + "MB");
            restoreModels.add(restoreModel);
        }
        // newest first
        Collections.sort(restoreModels,
                (Comparator<RestoreModel>) (restoreModel, other) ->
                Long.compare(other.getTime(), restoreModel.getTime()));
        // The dialog itself is the adapter's item listener, so a tap on a row arrives in
        // onFileSelected.
        RestoreAdapter restoreAdapter = new RestoreAdapter(context, restoreModels,
                lightTheme, this);
        recyclerView.setAdapter(restoreAdapter);
    }

    /**
     * The close icon only dismisses; no restore is started and the listener is not called.
     */
    private class OnCloseClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            RestoreDialog.this.dismiss();
        }
    }

    /**
     * Swaps the root background, the title and path text colours, and the empty-state icon between
     * light and dark variants. noFileText is not recoloured here, so it keeps the colour set in
     * the layout.
     */
    private void applyTheme() {
        if (!this.lightTheme) {
            this.rootLayout.setBackground(context.getResources().getDrawable(R.drawable.dialog_warning_method_dark_bg));
            this.titleView.setTextColor(context.getResources().getColor(R.color.white));
            this.noFileIcon.setImageResource(R.mipmap.ic_no_history_dark);
            this.noFilePathText.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            this.rootLayout.setBackground(context.getResources().getDrawable(R.drawable.dialog_warning_method_white_bg));
            this.titleView.setTextColor(context.getResources().getColor(R.color.dark));
            this.noFileIcon.setImageResource(R.mipmap.ic_no_history);
            this.noFilePathText.setTextColor(context.getResources().getColor(R.color.dark));
        }

    }

    /**
     * The index refers to the sorted restoreModels list, so it must match the order the adapter
     * was given. THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
     * queuing on the serial default executor. The dialog closes at once; the outcome reaches the
     * caller only through the listener handed to RestoreTask.
     */
    @Override
    public void onFileSelected(int index) {
        RestoreTask restoreTask = new RestoreTask(context,
                ((RestoreModel) restoreModels.get(index)).getFile(), listener);
        restoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        dismiss();
    }

    /**
     * Same order as the other dialogs: layout first, then view lookup, then setupDialog, which
     * needs the bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_restore);
        bindViews();
        setupDialog();
    }
}
