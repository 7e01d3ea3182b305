/*
 * Loads saved history entries, optionally filtered by a search word, lets the user check entries,
 * and deletes each checked entry's file, cloud backup and database row. onCreate binds the views,
 * applies the light or dark style, picks one of two ad loads and reads the launching intent.
 * HistoryLoadTask then fills historyList on a background thread and builds the adapter on the main
 * thread, pre-checking the entry named by the intent. Checks from the adapter and the select-all
 * button both edit selectedList and allSelected, and refreshSelectionCount updates the count shown
 * in numberView. Delete goes through a confirm dialog, a worker thread and onDeleteFinished, which
 * returns RESULT_OK and closes the screen.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.history.SelectableHistoryAdapter;


import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.backup.repository.BackupRepository;
import cn.fenvaro.tools.soundmeter.dialog.CommonDialog;
import cn.fenvaro.tools.soundmeter.dialog.DialogLoading;
import cn.fenvaro.tools.soundmeter.models.History;
import cn.fenvaro.tools.soundmeter.models.HistoryModel;

import com.google.gson.Gson;

import database.HistoryDatabase;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import statusbar.StatusBarHelper;

import app.storage.DateUtils;
import app.storage.DrawableTint;
import app.storage.RecordingOccupiedHelper;

// 删除历史记录页面
public class HistoryDeleteActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private SelectableHistoryAdapter adapter;
    private LinearLayoutManager layoutManager;//RecyclerView布局管理器
    private RelativeLayout toolbarLayout;
    private TextView selectTitleView;
    private TextView numberView;
    private ImageView backButton;
    private ImageView selectAllButton;
    private ImageView deleteButton;
    /**
     * doInBackground appends to this list and returns this same object to onPostExecute, which
     * passes it to the adapter, so removals here change what the adapter is given.
     */
    private List<History> historyList = new ArrayList<>();
    /**
     * Entries to delete, in the order they were checked; deleteSelectedHistory walks this list and
     * onDeleteFinished clears it.
     */
    private List<History> selectedList = new ArrayList<>();
    /**
     * Keyed by adapter position, not list index. Only the intent's pre-checked position is ever
     * put here, and the adapter receives the map to draw that checkbox.
     */
    private SparseBooleanArray selectedMap = new SparseBooleanArray();//记录checkbox勾选状态

    /**
     * Adapter position of the entry the caller pre-checked, read from the "id" extra; it is only
     * used when hasSelectedId is true.
     */
    private int selectedPosition;
    private boolean hasSelectedId;

    /**
     * True means the next select-all tap checks every entry. It turns false once every entry is
     * checked, and back to true when any entry is unchecked or all are cleared.
     */
    private boolean allSelected = true;//是否选择全部
    /**
     * Mirrors the tint currently on deleteButton, so refreshSelectionCount only redraws the icon
     * when the count crosses zero.
     */
    private boolean deleteIconActive;

    private boolean isLight;//是否是白天模式

    private String selectedCount;//选中数量
    /**
     * Holds two values from the intent, passed in that order to scrollToPositionWithOffset after
     * the adapter is set.
     */
    private int[] jumpPosition;//记录数组表示第几行，以及相对于屏幕顶部的偏移量
    /**
     * Search text from the caller. When it is empty or null every entry is loaded; otherwise only
     * entries whose lowercased title or remark contains it are loaded.
     */
    private String searchKeyword;

    /**
     * bindViews must run first, because setupUi styles and wires the views it looks up.
     */
    private void setupViews() {
        bindViews();
        setupUi();
    }

    //绑定控件
    private void bindViews() {
        recyclerView = findViewById(R.id.history_delete_recycler_view);
        toolbarLayout = findViewById(R.id.history_delete_rl_toolbar);
        selectTitleView = findViewById(R.id.history_delete_tv_title_select);
        numberView = findViewById(R.id.history_delete_tv_title_number);

        backButton = findViewById(R.id.history_delete_iv_back);
        selectAllButton = findViewById(R.id.history_delete_iv_select_all);
        deleteButton = findViewById(R.id.history_delete_iv_delete);
        adFrame = findViewById(R.id.fl_google_ad);
    }

    private void setupUi() {
        applyThemeStyle();
        // A stored counter alternates the two ad loads: 0 stores 1 and calls loadBannerAd, then
        // the next opening reads 1, stores 0 and calls loadAdWithLifecycle.
        int showBannerNumber = preferences.getInt("show_banner_number", 0);
        if (showBannerNumber == 1) {
            preferences.edit().putInt("show_banner_number", 0).apply();
            loadAdWithLifecycle();
        } else {
            preferences.edit().putInt("show_banner_number", showBannerNumber + 1).apply();
            loadBannerAd();
        }

        // Runs after applyThemeStyle because it reads isLight, through updateDeleteIcon and later
        // through the adapter.
        readIntentAndLoad();
        backButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    //应用主题样式
    private void applyThemeStyle() {
        // isLight defaults to true, so light mode applies until the preference is written; the
        // value is kept in a field for the icon tint and the adapter.
        isLight = preferences.getBoolean("isLight", true);
        if (isLight) {
            StatusBarHelper.setColor(this, Color.TRANSPARENT, null);
            StatusBarHelper.setLightMode(this);
            Window window = getWindow();
            window.setNavigationBarColor(getResources().getColor(R.color.light_background_content));
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decorView = window.getDecorView();
            // Lays the content under the status bar and asks for dark status and navigation bar
            // icons over the light background.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decorView.setSystemUiVisibility(option);
            window.setStatusBarColor(getResources().getColor(R.color.light_background_content));
            toolbarLayout.setBackgroundColor(getResources().getColor(R.color.light_background_content));
            // The close icon is tinted with the text color so it matches the title and the count.
            Drawable mutableDrawable = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.ic_nav_close,
                    null); // 获取原始的图标资源

            int color = getResources().getColor(R.color.light_text_color);
            backButton.setImageDrawable(
                    DrawableTint.tintDrawable(mutableDrawable, color)); // 设置着色

            selectAllButton.setImageResource(R.drawable.ic_nav_select_all);
            selectTitleView.setTextColor(getResources().getColor(R.color.light_text_color));
            numberView.setTextColor(getResources().getColor(R.color.light_text_color));
            recyclerView.setBackgroundResource(R.color.light_background_content);
            setTheme(R.style.NoTitleTranslucentTheme);
        } else {
            StatusBarHelper.setColor(this, Color.TRANSPARENT, null);
            StatusBarHelper.setLightMode(this);
            Window window = getWindow();
            window.setNavigationBarColor(getResources().getColor(R.color.dark_background_content));
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decorView = window.getDecorView();
            // Without the light-bar flags the bar icons stay light, and the layout extends behind
            // the status and navigation bars.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(option);
            window.setStatusBarColor(getResources().getColor(R.color.dark_background_content));
            toolbarLayout.setBackgroundColor(getResources().getColor(R.color.dark_background_content));
            Drawable mutableDrawable = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.ic_nav_close, null); // 获取原始的图标资源

            int color = getResources().getColor(R.color.white);
            backButton.setImageDrawable(
                    DrawableTint.tintDrawable(mutableDrawable, color)); // 设置着色

            selectAllButton.setImageResource(R.drawable.ic_nav_select_all_dark);
            selectTitleView.setTextColor(getResources().getColor(R.color.white));
            numberView.setTextColor(getResources().getColor(R.color.white));
            recyclerView.setBackgroundResource(R.color.dark_background_content);
            setTheme(R.style.AppThemeDark);
        }
    }

    //读取传递的id
    private void readIntentAndLoad() {
        // "id" is the adapter position to pre-check and defaults to 0. "search" may be null, which
        // the loader treats the same as an empty filter.
        selectedPosition = getIntent().getIntExtra("id", 0);
        hasSelectedId = getIntent().getBooleanExtra("hasSelectedId", false);//是否有勾选
        searchKeyword = getIntent().getStringExtra("search");//获取搜索词条
        if (hasSelectedId) {//如果带着id
            // The count shows 1 before loading because onPostExecute pre-checks exactly one entry
            // in this case.
            numberView.setText("1");
            jumpPosition = getIntent().getIntArrayExtra("jump_to_selected_item_position");//获取勾选的位置
        } else {
            numberView.setText("0");
        }
        // Keeps the delete icon's tint in step with that starting count.
        deleteIconActive = hasSelectedId;
        updateDeleteIcon(deleteIconActive);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Loading runs in the background, and adapter stays null until onPostExecute;
        // toggleSelectAll checks for that null.
        HistoryDeleteActivity.HistoryLoadTask task = new HistoryDeleteActivity.HistoryLoadTask(this);
        task.execute();
    }

    //加载历史记录列表
    private static class HistoryLoadTask extends AsyncTask<Void, Void, List<History>> implements SelectableHistoryAdapter.OnItemCheckListener {
        private WeakReference<HistoryDeleteActivity> activityRef;

        private HistoryLoadTask(HistoryDeleteActivity activity) {
            activityRef = new WeakReference<HistoryDeleteActivity>(activity);
        }

        @Override
        protected void onPostExecute(List<History> list) {
            super.onPostExecute(list);
            HistoryDeleteActivity activity = activityRef.get();
            // A null list means loading failed, so no adapter is set and the screen stays empty.
            if (activity == null || list == null)
                return;
            if (activity.hasSelectedId) {//如果历史记录带着id
                // selectedPosition is an adapter position, so the entry sits one index lower in the
                // loaded list.
                activity.selectedList.add(list.get(activity.selectedPosition - 1));
                // Example: with id 3, historyList index 2 goes into selectedList and key 3 is
                // marked here for the adapter's checkbox.
                activity.selectedMap.put(activity.selectedPosition, true);
            }
            activity.adapter = new SelectableHistoryAdapter(activity.getApplicationContext(), list, activity.isLight, activity.selectedMap);
            activity.recyclerView.setAdapter(activity.adapter);
            // list is the same object as historyList, so this compares the checked count with the
            // entry count. With a single entry pre-checked, or with no entries and none checked,
            // allSelected turns false and the next select-all tap clears instead.
            if (activity.selectedList.size() == activity.historyList.size()) {//如果勾选的数量和历史记录的数量一致
                activity.allSelected = false;
            }
            activity.adapter.setOnItemCheckListener(this);
            if (activity.hasSelectedId) {//如果带着id
                // Restores the caller's scroll position, then redraws so the pre-checked box
                // shows.
                activity.layoutManager.scrollToPositionWithOffset(activity.jumpPosition[0], activity.jumpPosition[1]);
                activity.adapter.notifyDataSetChanged();//通知数据改变
            }
        }

        @Override
        protected List<History> doInBackground(Void... voids) {
            // Runs off the main thread and appends directly into activity.historyList, which
            // onPostExecute then receives back as its result.
            HistoryDeleteActivity activity = activityRef.get();
            if (activity != null) {
                try {
                    Gson gson = new Gson();
                    //从数据库中加载所有的历史记录
                    List<HistoryModel> modelList = HistoryDatabase.getInstance(activity.getApplicationContext()).getAllHistory();
                    for (HistoryModel model : modelList) {
                        // Each database row holds its entry as JSON, which Gson parses here.
                        History history = gson.fromJson(model.getHistoryJson(), History.class);
                        if (TextUtils.isEmpty(activity.searchKeyword)) {//如果搜索字段为空
                            activity.historyList.add(history);
                        }
                        else {//如果搜索字段不为空
                            // An entry without a title is matched by its formatted start time, the
                            // same text used as the cloud backup name on delete.
                            String title = TextUtils.isEmpty(history.getTitle()) ? DateUtils.formatDate(history.getStartTime()) : history.getTitle();
                            String remark = history.getRemark();
                            if (title.toLowerCase().contains(activity.searchKeyword) ||
                                    (remark != null && remark.toLowerCase().contains(activity.searchKeyword))) {
                                activity.historyList.add(history);
                            }
                        }
                    }
                    // 按开始时间倒序排列
                    Collections.sort(activity.historyList, (History first, History second) -> Long.compare(second.startTime, first.startTime));
                    return activity.historyList;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onItemCheckChanged(int position, SelectableHistoryAdapter.SelectableHistoryViewHolder viewHolder) {
            HistoryDeleteActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (viewHolder.checkBox.isSelected()) {
                // Adapter positions are one ahead of historyList indexes, the same as with
                // selectedPosition.
                activity.selectedList.add(activity.historyList.get(position - 1));
                // Checking the last unchecked entry flips allSelected to false, so the select-all
                // button clears on its next tap.
                if (activity.selectedList.size() == activity.historyList.size() && activity.allSelected) {//如果选择的数量与历史记录一致
                    activity.allSelected = false;
                }
            } else {
                // Any uncheck means not every entry is checked, so select-all will check
                // everything again.
                activity.selectedList.remove(activity.historyList.get(position - 1));
                if (!activity.allSelected)
                    activity.allSelected = true;
            }
            activity.refreshSelectionCount();
        }
    }

    //确认删除
    private void confirmDelete() {
        // With nothing checked, only a toast is shown and no dialog opens.
        if (selectedList.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.history_delete_no_select), Toast.LENGTH_SHORT).show();
        } else {
            new CommonDialog(this, isLight, false,getString(R.string.delete), getString(R.string.history_delete_dialog_message), getString(R.string.ok), new CommonDialog.ConfirmCallback() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    // Deletion starts only from the dialog's confirm; cancel does nothing here.
                    startDeleteThread();
                }
            }).show();
        }
    }

    //开始删除
    private void startDeleteThread() {
        // The loading dialog is created on the main thread. File, backup and database deletion
        // then run on a new thread, and onDeleteFinished is posted back to the main thread to
        // dismiss the dialog.
        DialogLoading dialog = DialogLoading.create(new WeakReference<Context>(this), isLight, getString(R.string.deleting), false, false);
        new Thread(()->deleteSelectedHistory(dialog)).start();
    }

    //删除选中历史记录
    private void deleteSelectedHistory(DialogLoading dialog) {
        //遍历选择的项
        for (int i = 0; i < selectedList.size(); i++) {
            // Entries without a path skip file deletion but still lose their backup and database
            // row; the boolean returned by file.delete is not checked.
            if (selectedList.get(i).getPath() != null) {//检查路径
                File file = new File(selectedList.get(i).getPath());
                if (file.exists()) {
                    file.delete();
                }
            }
            // The backup is named by the title, or by the formatted start time when the title is
            // empty, which is the same fallback the search uses.
            BackupRepository.Companion.getInstance(getApplication())
                    .deleteCloudBackup(TextUtils.isEmpty(selectedList.get(i).getTitle()) ? DateUtils.formatDate(selectedList.get(i).getStartTime()) : selectedList.get(i).getTitle());
            // The database row is removed by id, so a later getAllHistory no longer returns it.
            HistoryDatabase.getInstance(getApplicationContext()).deleteHistory(selectedList.get(i).getId());
        }
        runOnUiThread(()->onDeleteFinished(dialog));
    }

    //删除结束
    private void onDeleteFinished(DialogLoading dialog) {
        dialog.dismiss();
        // Removes from the shown list every entry equal to a deleted one. The adapter shows this
        // list, so it changes here on the main thread, just before the adapter is told.
        historyList.removeAll(selectedList);
        // Clears every check mark in the adapter before the selection list itself is emptied.
        adapter.selectAll(false);
        selectedList.clear();
        adapter.notifyDataSetChanged();
        // Resets the shown count to 0 and greys the delete icon.
        refreshSelectionCount();

        Toast.makeText(getApplicationContext(), getString(R.string.history_delete_success), Toast.LENGTH_SHORT).show();

        // RESULT_OK with an empty intent tells whichever activity started this one for a result
        // that entries were removed.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    //点击事件
    @Override
    public void onClick(View view) {
        // The three buttons are told apart by view id; setupUi gives them all this same listener.
        if (view.getId() == R.id.history_delete_iv_back) {//退出此页面
            finish();
        } else if (view.getId() == R.id.history_delete_iv_select_all) {//选择全部/取消全选
            toggleSelectAll();
        } else if (view.getId() == R.id.history_delete_iv_delete) {//删除选择记录
            confirmDelete();
        }
    }

    //切换全选状态
    private void toggleSelectAll() {
        // Until the list has loaded, or when it failed to load, there is nothing to select.
        if (adapter == null) {
            return;
        }
        // Cleared first so that selecting all cannot add entries twice. Example: with 5 entries, 2
        // checked and allSelected true, all 5 end up in selectedList once and the count shows 5.
        selectedList.clear();
        if (allSelected) {
            adapter.selectAll(true);
            allSelected = false;
            selectedList.addAll(historyList);
        } else {
            adapter.selectAll(false);
            allSelected = true;
        }
        refreshSelectionCount();
    }

    //切换删除图标
    private void updateDeleteIcon(boolean active) {
        // Fetches a fresh drawable on each call and tints it: the active color when something is
        // checked, otherwise a grey that depends on isLight.
        Resources resources = getResources();
        Drawable mutableDrawable = ResourcesCompat.getDrawable(
                resources, R.drawable.ic_nav_delete, null); // 获取原始的图标资源

        if (active) {
            deleteButton.setImageDrawable(
                    DrawableTint.tintDrawable(mutableDrawable, resources.getColor(R.color.history_delete_btn_color))); // 设置着色
        } else {
            if (isLight) {
                deleteButton.setImageDrawable(
                        DrawableTint.tintDrawable(mutableDrawable, resources.getColor(R.color.btn_gray_color))); // 设置着色
            } else {
                deleteButton.setImageDrawable(
                        DrawableTint.tintDrawable(mutableDrawable, resources.getColor(R.color.btn_dark_gray_color))); // 设置着色
            }
        }
    }

    //更新选中数量显示
    private void refreshSelectionCount() {
        selectedCount = String.valueOf(selectedList.size());
        numberView.setText(selectedCount);

        // The icon is redrawn only when the count crosses zero: going from 0 to 1 activates it, 1
        // to 2 changes nothing, and 1 to 0 greys it.
        if (selectedList.size() > 0 && !deleteIconActive) {
            updateDeleteIcon(true);
            deleteIconActive = true;
        } else if (selectedList.size() == 0 && deleteIconActive) {
            updateDeleteIcon(false);
            deleteIconActive = false;
        }
    }

    //退出方式
    @Override
    public void finish() {
        // Every exit plays the same closing animation, including back and the exit after deleting.
        super.finish();
        overridePendingTransition(R.anim.anim_silent, R.anim.from_top_to_bottom);
    }

    //生命周期函数
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_delete);
        // setContentView comes before setupViews so that the findViewById calls find the layout's
        // views.
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //判断是否有正在录音
    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every return to the foreground, not only on creation.
        RecordingOccupiedHelper.checkOccupiedRecording(this);
    }
}
