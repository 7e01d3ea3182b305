/*
 * Shows the stored history records as a newest-first list, with a search bar that filters them by
 * title or remark and empty-state panels when nothing is stored or nothing matches. On creation it
 * applies the light or dark theme, loads every row from HistoryDatabase into historyList, builds
 * the RecyclerView adapter and wires the toolbar menu for the delete screen, search and backup.
 * historyList is the shared source of truth: the broadcast receiver, activity results and the
 * search filter all clear and reload it, then push it or its filtered subset into the adapter.
 * searchText and searching carry the live query across those reloads, so a refresh re-applies the
 * same filter. Most navigation first tries an interstitial ad and falls back to a direct launch
 * when none is shown.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.backup.ui.activity.BackupsActivity;
import cn.fenvaro.tools.soundmeter.models.History;
import cn.fenvaro.tools.soundmeter.models.HistoryModel;

import com.fenvaro.promotion.ads.helper.AdsHelper;
import com.google.gson.Gson;

import ads.AdsCallback;
import database.HistoryDatabase;
import app.history.HistoryAdapter;
import app.settings.SettingsProvider;
import app.storage.ActivityLauncher;
import app.storage.AdGatedNavigator;
import app.storage.DateUtils;
import app.storage.DrawableTint;
import app.storage.InputFieldHelper;
import app.storage.RecordingOccupiedHelper;
import statusbar.StatusBarHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives taps and long presses from HistoryAdapter through OnItemClickListener; the positions it
 * reports are one ahead of list indices, as onItemClick shows.
 */
public class HistoryActivity extends BaseActivity implements HistoryAdapter.OnItemClickListener {

    private LinearLayout rootLayout;
    private Toolbar toolbar;
    private LinearLayout searchLayout;
    private ImageView quitSearchIcon;
    public EditText searchEditText;
    private ImageView clearSearchIcon;
    private RecyclerView recyclerView;
    private LinearLayout noHistoryLayout;
    private LinearLayout noHistoryDialogLayout;
    private ImageView noHistoryIcon;
    private TextView noHistoryText;
    private TextView searchEmptyText;
    private TextView backHomeDesText;
    private TextView backHomeText;

    private HistoryAdapter adapter;
    /**
     * Every record loaded from the database, sorted newest first; loadHistory only appends, so
     * each reload clears this list first.
     */
    private List<History> historyList = new ArrayList<>();
    /**
     * Records matching the current query; filterHistory refills it in place, and onItemClick reads
     * it whenever a query is set.
     */
    private List<History> filteredList = new ArrayList<>();
    /**
     * Kept so the same instance registered in initialize can be unregistered in onDestroy.
     */
    private RefreshReceiver refreshReceiver;

    /**
     * Read from preferences in applyTheme and consulted later by initAdapter, applySearchTint and
     * onCreateOptionsMenu, so applyTheme must run before them.
     */
    private boolean lightTheme;
    /**
     * True while the search box holds non-blank text; set by the text watcher and checked before a
     * reload re-applies the filter.
     */
    public boolean searching;
    /**
     * Trimmed, lower-cased query last passed to filterHistory, or null when the box is blank; also
     * forwarded to the delete screen.
     */
    private String searchText;
    /**
     * These menu items stay null until onCreateOptionsMenu runs, hence the null checks wherever
     * they are touched.
     */
    private MenuItem jumpDeleteItem;
    private MenuItem searchItem;
    private MenuItem backupRestoreItem;
    /**
     * Created only in initAdapter, which returns early on an empty list, so it stays null until at
     * least one record exists.
     */
    private LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        findViews();
        initialize();
    }

    private void findViews() {
        rootLayout = findViewById(R.id.ll_history_root);
        toolbar = findViewById(R.id.history_toolbar);
        searchLayout = findViewById(R.id.history_ll_search);
        quitSearchIcon = findViewById(R.id.history_iv_quit_search);
        searchEditText = findViewById(R.id.history_et_search);
        clearSearchIcon = findViewById(R.id.history_iv_clear_search);
        recyclerView = findViewById(R.id.history_recycler_view);
        noHistoryLayout = findViewById(R.id.history_ll_no_history);
        noHistoryDialogLayout = findViewById(R.id.history_ll_no_history_dialog);
        noHistoryIcon = findViewById(R.id.history_iv_no_history);
        noHistoryText = findViewById(R.id.history_tv_no_history);
        searchEmptyText = findViewById(R.id.history_tv_search_empty);
        backHomeDesText = findViewById(R.id.tv_back_home_des);
        backHomeText = findViewById(R.id.tv_back_home);
        adFrame = findViewById(R.id.fl_google_ad);
    }

    private void initialize() {
        registerRefreshReceiver();
        // Theme comes before the adapter is built because initAdapter picks the list background
        // from lightTheme.
        applyTheme();
        // The stored counter alternates the two ad loaders: a stored 0 is written back as 1 and
        // loadBannerAd runs; on the next creation the stored 1 is reset to 0 and
        // loadAdWithLifecycle runs instead.
        int showBannerNumber = preferences.getInt("show_banner_number", 0);
        if (showBannerNumber == 1) {
            preferences.edit().putInt("show_banner_number", 0).apply();
            loadAdWithLifecycle();
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("show_banner_number", showBannerNumber + 1).apply();
            loadBannerAd();
        }
        // setupToolbar also attaches the search listeners through setListeners.
        setupToolbar();
        // Records are loaded and sorted first; updateEmptyState then shows the no-history panel if
        // none exist, and initAdapter builds the list only when some do.
        loadHistory();
        updateEmptyState();
        initAdapter();
        backHomeText.setOnClickListener(this::onBackHomeClick);
    }

    /**
     * Swaps the toolbar and the search row. Closing clears the text, which makes the text watcher
     * call filterHistory(null) and reset searching; onSearchClosed then restores the no-history
     * panel if nothing is stored.
     */
    private void toggleSearchBar(boolean show) {
        if (show) {
            if (toolbar.getVisibility() == View.VISIBLE) {
                toolbar.setVisibility(View.GONE);
            }
            if (searchLayout.getVisibility() == View.GONE) {
                searchLayout.setVisibility(View.VISIBLE);
            }
            InputFieldHelper.focusAndShowKeyboard(searchEditText, this);
        } else {
            if (searchLayout.getVisibility() == View.VISIBLE) {
                searchLayout.setVisibility(View.GONE);
            }
            if (toolbar.getVisibility() == View.GONE) {
                toolbar.setVisibility(View.VISIBLE);
            }
            searchEditText.setText("");
            onSearchClosed();
            InputFieldHelper.hideKeyboard(searchEditText);
        }
    }

    /**
     * Shows the search-specific message (searchEmptyText rather than noHistoryText) when a query
     * matches nothing, or brings the list back; unlike updateEmptyState it leaves the menu items
     * alone.
     */
    private void toggleEmptyView(boolean show) {
        if (show) {
            if (recyclerView.getVisibility() == View.VISIBLE) {
                recyclerView.setVisibility(View.GONE);
            }
            if (noHistoryLayout.getVisibility() == View.GONE) {
                noHistoryLayout.setVisibility(View.VISIBLE);
            }
            if (noHistoryText.getVisibility() == View.VISIBLE) {
                noHistoryText.setVisibility(View.GONE);
            }
            if (searchEmptyText.getVisibility() == View.GONE) {
                searchEmptyText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noHistoryLayout.getVisibility() == View.VISIBLE) {
                noHistoryLayout.setVisibility(View.GONE);
            }
            if (recyclerView.getVisibility() == View.GONE) {
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isSearchBarVisible() {
        return searchLayout.getVisibility() == View.VISIBLE;
    }

    private void onQuitSearchClick(View view) {
        toggleSearchBar(false);
    }

    private void onClearSearchClick(View view) {
        // Setting empty text goes through the text watcher, which restores the full list and hides
        // this icon.
        searchEditText.setText("");
    }

    /**
     * Descending order by startTime, with second compared against first rather than the other way
     * round.
     */
    private static int compareByStartTime(History first, History second) {
        return Long.compare(second.startTime, first.startTime);
    }

    private void onBackHomeClick(View view) {
        finish();
    }

    private void onNavigationClick(View view) {
        // Routed through onBackPressed so the toolbar arrow first closes an open search instead of
        // leaving the screen.
        onBackPressed();
    }

    private void setListeners() {
        quitSearchIcon.setOnClickListener(this::onQuitSearchClick);
        clearSearchIcon.setOnClickListener(this::onClearSearchClick);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed so a query of spaces alone counts as empty; the key is lower-cased here
                // because filterHistory lowers only the title and remark, never the key.
                String searchKey = s.toString().trim();
                if (TextUtils.isEmpty(searchKey)) {
                    filterHistory(null);
                    HistoryActivity.this.searching = false;
                } else {
                    filterHistory(searchKey.toLowerCase());
                    HistoryActivity.this.searching = true;
                }
                // The clear icon switches between VISIBLE and INVISIBLE, so it keeps its space in
                // the row while hidden.
                if (searchKey.isEmpty()) {
                    if (clearSearchIcon.getVisibility() == View.VISIBLE) {
                        clearSearchIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (clearSearchIcon.getVisibility() == View.INVISIBLE) {
                        clearSearchIcon.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void registerRefreshReceiver() {
        refreshReceiver = new RefreshReceiver();
        IntentFilter filter = new IntentFilter();
        // Two actions are accepted; onReceive tells them apart by the is_change_ui extra first and
        // the action name second, and both can end in a reload.
        filter.addAction("fenvaro.app.tools.soundmeter.noisedetector.broadcast");
        filter.addAction("refresh_file_list_broadcast");
        // From Android 13 (TIRAMISU) the overload taking an export flag is used with
        // RECEIVER_EXPORTED; earlier releases only offer the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(refreshReceiver, filter);
        }

    }

    /**
     * Reloads historyList from the database when a matching broadcast arrives and brings the list,
     * adapter, filter and menu in line with the new contents.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            // This check comes before the action name, so any broadcast carrying is_change_ui
            // takes this branch and reloads only when its value is 4.
            if (intent.hasExtra("is_change_ui")) {
                boolean isProVersion = intent.getBooleanExtra("is_pro_version", false);
                // The broadcast is ignored unless its is_pro_version flag equals
                // SettingsProvider.isRestricted(); a missing flag reads as false.
                if (isProVersion != SettingsProvider.isRestricted()) {
                    return;
                }
                int isChangeUi = intent.getIntExtra("is_change_ui", 0);
                if (isChangeUi == 4) {
                    // loadHistory appends, so the list is emptied first; skipping this would
                    // duplicate every record.
                    if (!historyList.isEmpty()) {
                        historyList.clear();
                    }
                    loadHistory();
                    if (!historyList.isEmpty()) {
                        if (adapter == null) {
                            // A null adapter means the screen started with no records; initAdapter
                            // builds it now from the freshly loaded list.
                            initAdapter();
                        } else {
                            if (noHistoryLayout.getVisibility() == View.VISIBLE) {
                                noHistoryLayout.setVisibility(View.GONE);
                            }
                            if (recyclerView.getVisibility() == View.GONE) {
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                            adapter.setItems(historyList);
                            // An open search filters the reloaded list again, as after a delete.
                            if (searching && !TextUtils.isEmpty(searchText)) {
                                filterHistory(searchText);
                            }
                        }
                        if (jumpDeleteItem != null) {
                            jumpDeleteItem.setVisible(true);
                        }
                        // Rebuilding the menu reruns onCreateOptionsMenu, which tints the icons it
                        // skipped while the list was empty.
                        invalidateOptionsMenu();
                    } else {
                        // An empty reload shows the no-history panel and hides the delete and
                        // search items.
                        updateEmptyState();
                    }
                }
            } else if (action.equals("refresh_file_list_broadcast")) {
                // Same reload as the value-4 case, without the is_pro_version check.
                if (!historyList.isEmpty()) {
                    historyList.clear();
                }
                loadHistory();
                if (!historyList.isEmpty()) {
                    if (adapter == null) {
                        initAdapter();
                    } else {
                        if (noHistoryLayout.getVisibility() == View.VISIBLE) {
                            noHistoryLayout.setVisibility(View.GONE);
                        }
                        if (recyclerView.getVisibility() == View.GONE) {
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        adapter.setItems(historyList);
                        // An open search filters the reloaded list again, as after a delete.
                        if (searching && !TextUtils.isEmpty(searchText)) {
                            filterHistory(searchText);
                        }
                    }
                    invalidateOptionsMenu();
                    if (jumpDeleteItem != null) {
                        jumpDeleteItem.setVisible(true);
                    }
                } else {
                    updateEmptyState();
                }
            }
        }
    }

    /**
     * Each row stores a History as JSON; Gson rebuilds it, and the row id wins over any id inside
     * the JSON. For example, a row with id 7 whose JSON holds 3 is rewritten to the database with
     * id 7 before being listed. Records are appended, so callers must clear historyList first.
     */
    private void loadHistory() {
        Gson gson = new Gson();
        List<HistoryModel> historyModels = HistoryDatabase.getInstance(this).getAllHistory();
        for (HistoryModel model : historyModels) {
            History history = gson.fromJson(model.getHistoryJson(), History.class);
            // Keep the stored JSON's id in sync with the database row id
            if (history.getId() != model.getId()) {
                history.setId(model.getId());
                HistoryModel historyModel = new HistoryModel();
                String historyJson = new Gson().toJson(history);
                historyModel.setHistoryJson(historyJson);
                HistoryDatabase.getInstance(getApplicationContext()).updateHistory(model.getId(), historyModel);
            }
            historyList.add(history);
        }
        // Newest first: start times 100, 300, 200 come out as 300, 200, 100.
        Collections.sort(historyList, (h1, h2) -> compareByStartTime(h1, h2));
    }

    /**
     * Does nothing on an empty list, leaving layoutManager and adapter null; once the adapter
     * exists, later calls only restore visibility, and new data reaches it through
     * adapter.setItems.
     */
    private void initAdapter() {
        if (historyList.isEmpty()) {
            return;
        }
        if (noHistoryLayout.getVisibility() == View.VISIBLE) {
            noHistoryLayout.setVisibility(View.GONE);
        }
        if (recyclerView.getVisibility() == View.GONE) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        if (adapter == null) {
            if (lightTheme) {
                recyclerView.setBackgroundResource(R.color.light_background_content);
            } else {
                recyclerView.setBackgroundResource(R.color.dark_background_content);
            }
            layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            // The adapter is handed historyList itself, together with the theme choice for its
            // rows.
            adapter = new HistoryAdapter(getApplicationContext(), historyList, lightTheme);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        RecordingOccupiedHelper.checkOccupiedRecording(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search bar first; only a press with the search bar hidden leaves the
        // screen.
        if (isSearchBarVisible()) {
            toggleSearchBar(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for ActivityLauncher.requestCode reload the list only when they come back with
        // RESULT_OK and a non-null data intent.
        if (requestCode == ActivityLauncher.requestCode && resultCode == RESULT_OK) {
            if (data != null) {
                if (!historyList.isEmpty()) {
                    historyList.clear();
                }
                loadHistory();
                if (!historyList.isEmpty()) {
                    // adapter is used without a null check, so this path relies on the list having
                    // had records, and thus an adapter, earlier.
                    adapter.setItems(historyList);
                    // An open search filters the reloaded list again, so taps index what is shown.
                    if (searching && !TextUtils.isEmpty(searchText)) {
                        filterHistory(searchText);
                    }
                } else {
                    updateEmptyState();
                }
            }
        } else if (requestCode == 42 && resultCode == RESULT_OK) {
            // 42 is the request code onItemClick uses when opening RecordDetailActivity.
            if (data != null) {
                if (!historyList.isEmpty()) {
                    historyList.clear();
                }
                loadHistory();
                if (!historyList.isEmpty()) {
                    if (adapter != null) {
                        adapter.setItems(historyList);
                    }
                } else {
                    updateEmptyState();
                }
                // With search closed the leftover query is dropped, so onItemClick indexes
                // historyList; with search open it is re-applied to the reloaded list.
                if (!searching) {
                    searchText = null;
                } else if (!TextUtils.isEmpty(searchText)) {
                    filterHistory(searchText);
                }

            }
        }
    }

    private void setupToolbar() {
        toolbar.setTitle(getString(R.string.history));
        // The toolbar must be the support action bar before getSupportActionBar is used on the
        // next line.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        setListeners();
    }

    /**
     * Acts only on an empty historyList; a non-empty list leaves every view unchanged, so callers
     * that reveal the list do it themselves. Menu items are hidden only once the menu exists.
     */
    private void updateEmptyState() {
        if (historyList.isEmpty()) {
            if (recyclerView.getVisibility() == View.VISIBLE) {
                recyclerView.setVisibility(View.GONE);
            }
            if (noHistoryLayout.getVisibility() == View.GONE) {
                noHistoryLayout.setVisibility(View.VISIBLE);
            }
            if (noHistoryText.getVisibility() == View.GONE) {
                noHistoryText.setVisibility(View.VISIBLE);
            }
            if (searchEmptyText.getVisibility() == View.VISIBLE) {
                searchEmptyText.setVisibility(View.GONE);
            }
            if (jumpDeleteItem != null) {
                jumpDeleteItem.setVisible(false);
            }
            if (searchItem != null) {
                searchItem.setVisible(false);
            }
        }
    }

    /**
     * Tints the cancel icon and the typed text black on the light theme and white on the dark one,
     * matching the toolbar colours set in applyTheme.
     */
    private void applySearchTint() {
        Resources resources = getResources();
        Drawable cancelDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_nav_cancel, null);
        if (lightTheme) {
            quitSearchIcon.setImageDrawable(DrawableTint.tintDrawable(cancelDrawable, resources.getColor(R.color.black)));
            searchEditText.setTextColor(resources.getColor(R.color.black));
        } else {
            quitSearchIcon.setImageDrawable(DrawableTint.tintDrawable(cancelDrawable, resources.getColor(R.color.white)));
            searchEditText.setTextColor(resources.getColor(R.color.white));
        }
    }


    private void applyTheme() {
        // Falls back to the light theme when the preference has never been written.
        lightTheme = preferences.getBoolean("isLight", true);
        if (lightTheme) {
            StatusBarHelper.setColor(this, Color.TRANSPARENT, null);
            StatusBarHelper.setLightMode(this);
            getWindow().setStatusBarColor(getResources().getColor(R.color.light_background_content));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.light_background_content));
            // Light bars need dark system icons, which these two flags request.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            rootLayout.setBackgroundResource(R.color.light_background_content);
            toolbar.setTitleTextColor(getResources().getColor(R.color.light_text_color));
            Resources resources = getResources();
            Drawable drawableNav = ResourcesCompat.getDrawable(resources, R.drawable.ic_nav_back, null);
            toolbar.setNavigationIcon(DrawableTint.tintDrawable(drawableNav, resources.getColor(R.color.light_text_color)));
            toolbar.setBackgroundColor(getResources().getColor(R.color.light_background_content));
            recyclerView.setBackgroundResource(R.color.light_background_content);
            noHistoryDialogLayout.setBackgroundResource(R.drawable.dialog_warning_method_white_bg);
            noHistoryIcon.setImageResource(R.drawable.img_history_null);
            noHistoryText.setTextColor(Color.BLACK);
            searchEmptyText.setTextColor(Color.BLACK);
            backHomeDesText.setTextColor(getResources().getColor(R.color.light_des_text_color));
            setTheme(R.style.NoTitleTranslucentTheme);
        } else {
            StatusBarHelper.setColor(this, Color.TRANSPARENT, null);
            StatusBarHelper.setDarkMode(this);
            getWindow().setStatusBarColor(getResources().getColor(R.color.dark_background_content));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.dark_background_content));
            // The light-bar flags are left out here, so the system icons draw light against the
            // dark background.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            rootLayout.setBackgroundResource(R.color.dark_background_content);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setBackgroundColor(getResources().getColor(R.color.dark_background_content));
            Resources resources = getResources();
            Drawable drawableNav = ResourcesCompat.getDrawable(resources, R.drawable.ic_nav_back, null);
            toolbar.setNavigationIcon(DrawableTint.tintDrawable(drawableNav, Color.WHITE));
            recyclerView.setBackgroundResource(R.color.dark_background_content);
            noHistoryDialogLayout.setBackgroundResource(R.drawable.dialog_warning_method_dark_bg);
            noHistoryIcon.setImageResource(R.drawable.img_history_null_night);
            noHistoryText.setTextColor(Color.WHITE);
            searchEmptyText.setTextColor(Color.WHITE);
            backHomeDesText.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            setTheme(R.style.AppThemeDark);
        }
        // The search row is tinted last so it follows the theme chosen just above.
        applySearchTint();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item references are captured on every inflation because invalidateOptionsMenu rebuilds
        // the menu with new item objects.
        getMenuInflater().inflate(R.menu.menu_history_toolbar, menu);
        jumpDeleteItem = menu.findItem(R.id.menu_history_toolbar_jump_delete);
        searchItem = menu.findItem(R.id.menu_history_toolbar_search);
        backupRestoreItem = menu.findItem(R.id.menu_backup_restore);
        // Hides the delete and search items straight away when there is nothing to list.
        updateEmptyState();
        // Icons are tinted only for a non-empty list; the receiver calls invalidateOptionsMenu
        // after a reload so tinting happens once records appear.
        if (!historyList.isEmpty()) {
            Drawable drawableJump = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_nav_check, null);
            Drawable drawableSearch = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_nav_search, null);
            Drawable drawableBackupRestore = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sidebar_cloud_backup, null);
            if (lightTheme) {
                jumpDeleteItem.setIcon(DrawableTint.tintDrawable(drawableJump, getResources().getColor(R.color.light_text_color)));
                searchItem.setIcon(DrawableTint.tintDrawable(drawableSearch, getResources().getColor(R.color.light_text_color)));
                backupRestoreItem.setIcon(DrawableTint.tintDrawable(drawableBackupRestore, getResources().getColor(R.color.light_text_color)));
            } else {
                jumpDeleteItem.setIcon(DrawableTint.tintDrawable(drawableJump, getResources().getColor(R.color.white)));
                searchItem.setIcon(DrawableTint.tintDrawable(drawableSearch, getResources().getColor(R.color.white)));
                backupRestoreItem.setIcon(DrawableTint.tintDrawable(drawableBackupRestore, getResources().getColor(R.color.white)));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_history_toolbar_jump_delete) {
            if (!historyList.isEmpty()) {
                // showInterstitialAd returning false means no ad is shown, so the delete screen
                // opens directly; otherwise it opens from onAdShown. The current searchText
                // travels with it.
                if (!AdsHelper.getInstance(getApplication()).showInterstitialAd(this, "", true, new AdsCallback() {
                    @Override
                    public void onAdShown() {
                        ActivityLauncher.startActivityWithSearch(HistoryActivity.this, HistoryDeleteActivity.class, searchText);
                    }

                    @Override
                    public void onAdClosed() {

                    }
                })) {
                    ActivityLauncher.startActivityWithSearch(this, HistoryDeleteActivity.class, searchText);
                }
            } else {
                Toast.makeText(HistoryActivity.this, getResources().getString(R.string.no_history), Toast.LENGTH_SHORT).show();
            }
        } else if (item.getItemId() == R.id.menu_history_toolbar_search) {
            toggleSearchBar(true);
        } else if (item.getItemId() == R.id.menu_backup_restore) {
            // The backup screen is opened through AdGatedNavigator rather than through an inline
            // ad callback like the other entries.
            Intent intent = new Intent(this, BackupsActivity.class);
            AdGatedNavigator.startActivityWithAd(this, intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemLongClick(final int position) {
        // Scroll state is captured before any ad appears, so the delete screen receives the first
        // fully visible position and its top offset as they were at the press.
        final int[] lastScrollItems = getVisiblePositions(layoutManager);
        if (!AdsHelper.getInstance(getApplication()).showInterstitialAd(this, "", true, new AdsCallback() {
            @Override
            public void onAdShown() {

            }

            @Override
            public void onAdClosed() {
                // Unlike the toolbar entry, this launch waits for onAdClosed when an ad is shown.
                ActivityLauncher.startActivityWithSelection(HistoryActivity.this, HistoryDeleteActivity.class, position, lastScrollItems, searchText);
            }
        })) {
            ActivityLauncher.startActivityWithSelection(this, HistoryDeleteActivity.class, position, lastScrollItems, searchText);
        }
    }

    @Override
    public void onItemClick(final int position) {
        final Intent intent = new Intent(this, RecordDetailActivity.class);
        // Adapter positions are one ahead of list indices: a tap at position 3 reads index 2. With
        // a query set the index refers to filteredList, the list the adapter is then showing.
        intent.putExtra("id", TextUtils.isEmpty(searchText)
                ? historyList.get(position - 1).getId()
                : filteredList.get(position - 1).getId());
        if (!AdsHelper.getInstance(getApplication()).showInterstitialAd(this, "", true, new AdsCallback() {
            @Override
            public void onAdShown() {
                // Started for result with request code 42 so onActivityResult reloads the list on
                // return.
                startActivityForResult(intent, 42);
            }

            @Override
            public void onAdClosed() {

            }
        })) {
            startActivityForResult(intent, 42);
        }
    }

    public void onSearchClosed() {
        updateEmptyState();
    }

    /**
     * Expects a lower-cased key, since only the title and remark are lowered before contains. A
     * null or empty key is stored as searchText and the full historyList is shown again. A record
     * with no title is matched by its formatted start date, so part of a date finds untitled
     * records; for example the key "park" matches a title "Park Noise" or a remark "near the
     * park".
     */
    public void filterHistory(String searchKey) {
        searchText = searchKey;
        if (!TextUtils.isEmpty(searchKey)) {
            List<History> filtered = new ArrayList<>();
            for (int i = 0; i < historyList.size(); i++) {
                History history = historyList.get(i);
                String title;
                if (TextUtils.isEmpty(history.getTitle())) {
                    title = DateUtils.formatDate(history.getStartTime());
                } else {
                    title = history.getTitle();
                }
                String remark = history.getRemark();
                if (title.toLowerCase().contains(searchKey) || (remark != null && remark.toLowerCase().contains(searchKey))) {
                    filtered.add(history);
                }
            }
            // filteredList is refilled in place. adapter is used unchecked here because a match
            // means historyList had records, and initAdapter builds the adapter whenever it does.
            if (!filtered.isEmpty()) {
                toggleEmptyView(false);
                filteredList.clear();
                filteredList.addAll(filtered);
                adapter.setItemsAndQuery(filteredList, searchKey);
                filtered.clear();
            } else {
                // No match leaves the adapter as it was and shows the search-empty message;
                // filteredList is emptied to match.
                toggleEmptyView(true);
                filteredList.clear();
            }
        } else {
            // Without an adapter there is no list to restore, as when no records were ever loaded.
            if (adapter != null) {
                toggleEmptyView(false);
                adapter.setItemsAndQuery(historyList, searchKey);
            }
        }
    }

    /**
     * Returns two values: index 0 is the first completely visible adapter position from the layout
     * manager (RecyclerView.NO_POSITION when there is none), index 1 is the top pixel offset of
     * the first attached child lying fully inside the padded viewport, left at 0 when none does.
     */
    private int[] getVisiblePositions(LinearLayoutManager layoutManager) {
        int[] position = new int[2];
        position[0] = layoutManager.findFirstCompletelyVisibleItemPosition();
        final OrientationHelper helper = OrientationHelper.createOrientationHelper(layoutManager, RecyclerView.VERTICAL);
        // Only the children attached to the list can be measured.
        int itemsNum = layoutManager.getChildCount();
        final int limit = helper.getEndAfterPadding();
        // Find the first child that lies completely inside the visible area and store its top offset
        for (int i = 0, count = itemsNum; i != count; i += itemsNum > 0 ? 1 : -1) {
            final View item = recyclerView.getChildAt(i);
            final int top = helper.getDecoratedStart(item);
            final int bottom = helper.getDecoratedEnd(item);
            // A child that overlaps the viewport but is cut off at either edge is skipped. With
            // start padding 0 and end 1000, a child spanning -40 to 120 is skipped and the next
            // one, spanning 120 to 280, stores 120.
            if (top < limit && bottom > helper.getStartAfterPadding()) {
                if (top < helper.getStartAfterPadding() || bottom > limit) {
                    continue;
                }
                position[1] = top;
                break;
            }
        }
        return position;
    }

}
