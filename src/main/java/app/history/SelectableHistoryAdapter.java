/*
 * Shows the same History rows as a multi-select list, with a tip header at position 0 and record
 * rows after it. Tapping a row flips its check box and records the new state in a
 * SparseBooleanArray that the caller owns and passes in. That array is keyed by adapter position,
 * so keys run from 1 to the list size. selectAll writes every key and redraws. Each toggle is
 * reported to an OnItemCheckListener, which must be set before the first tap.
 */
package app.history;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.models.History;

import java.util.List;

import app.storage.DateUtils;
import app.storage.DrawableTint;

/**
 * As in the plain history list, each position has its own view type, and type 0 is the header.
 */
public class SelectableHistoryAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Raw list of History; row i shows items.get(i - 1).
     */
    private List items;
    /**
     * Set only in the constructor; chooses the light or dark resources on each bind.
     */
    private boolean lightTheme;
    /**
     * The reference is stored as given, so the caller reads selections from the same array this
     * adapter writes to. Keys are adapter positions, not list indexes.
     */
    private SparseBooleanArray selectedItems;

    public SelectableHistoryAdapter(Context context, List items, boolean lightTheme, SparseBooleanArray selectedItems) {
        this.context = context;
        this.items = items;
        this.lightTheme = lightTheme;
        this.selectedItems = selectedItems;
    }

    // Position 0 is the top tip header, so the list items start at position 1.
    @Override
    public int getItemCount() {
        // A null list gives 0 rows, including no header; an empty list gives just the header.
        List items = this.items;
        if (items == null) {
            return 0;
        }
        return items.size() + 1;
    }

    @Override
    public long getItemId(int i) {
        // Ids equal positions, matching the position-keyed selection map.
        return i;
    }

    @Override
    public int getItemViewType(int i) {
        // Returning the position makes type 0 mark the header for onCreateViewHolder.
        return i;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The header row has nothing to bind and no selection state.
        if (i == 0) {
            return;
        }
        // Header holders are of another class, so they fall through here untouched.
        if (viewHolder instanceof SelectableHistoryViewHolder) {
            SelectableHistoryViewHolder selectableHistoryViewHolder = (SelectableHistoryViewHolder) viewHolder;
            // Adapter position 1 is list index 0, because of the header.
            History history = (History) this.items.get(i - 1);
            // Both theme branches set the same views, so reused rows keep no colours from the
            // other theme.
            if (this.lightTheme) {
                selectableHistoryViewHolder.itemView.setBackgroundResource(R.drawable.history_item_ripple_effect_border);
                SelectableHistoryViewHolder.getTimeText(selectableHistoryViewHolder).setTextColor(this.context.getResources().getColor(R.color.light_des_text_color));
                selectableHistoryViewHolder.nameText.setTextColor(this.context.getResources().getColor(R.color.light_text_color));
                SelectableHistoryViewHolder.getDurationText(selectableHistoryViewHolder).setTextColor(this.context.getResources().getColor(R.color.item_history_duration_color));
                SelectableHistoryViewHolder.getMinDesText(selectableHistoryViewHolder).setTextColor(this.context.getResources().getColor(R.color.light_des_text_color));
                SelectableHistoryViewHolder.getMinValueText(selectableHistoryViewHolder).setTextColor(this.context.getResources().getColor(R.color.light_text_color));
                SelectableHistoryViewHolder.getAvgDesText(selectableHistoryViewHolder).setTextColor(this.context.getResources().getColor(R.color.light_des_text_color));
                SelectableHistoryViewHolder.getAvgValueText(selectableHistoryViewHolder).setTextColor(this.context.getResources().getColor(R.color.light_text_color));
                SelectableHistoryViewHolder.getMaxDesText(selectableHistoryViewHolder).setTextColor(this.context.getResources().getColor(R.color.light_des_text_color));
                SelectableHistoryViewHolder.getMaxValueText(selectableHistoryViewHolder).setTextColor(this.context.getResources().getColor(R.color.light_text_color));
                // The check box image is chosen per theme; its checked look follows the selected
                // state set later in this bind.
                selectableHistoryViewHolder.checkBox.setImageResource(R.drawable.history_check_box_selector);
                SelectableHistoryViewHolder.getAudioIcon(selectableHistoryViewHolder).setImageResource(R.drawable.ic_history_audio);
                // The time icon is tinted with the duration colour so both match the theme.
                Drawable drawable = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.ic_history_time, null);
                SelectableHistoryViewHolder.getTimeIcon(selectableHistoryViewHolder).setImageDrawable(DrawableTint.tintDrawable(drawable, this.context.getResources().getColor(R.color.item_history_duration_color)));
            } else {
                selectableHistoryViewHolder.itemView.setBackgroundResource(R.drawable.history_item_dark_ripple_effect_border);
                SelectableHistoryViewHolder.getTimeText(selectableHistoryViewHolder).setTextColor(this.context.getResources().getColor(R.color.dark_des_text_color));
                selectableHistoryViewHolder.nameText.setTextColor(this.context.getResources().getColor(R.color.dark_text_color));
                SelectableHistoryViewHolder.getDurationText(selectableHistoryViewHolder).setTextColor(this.context.getResources().getColor(R.color.item_history_duration_dark_color));
                SelectableHistoryViewHolder.getMinDesText(selectableHistoryViewHolder).setTextColor(this.context.getResources().getColor(R.color.dark_des_text_color));
                SelectableHistoryViewHolder.getMinValueText(selectableHistoryViewHolder).setTextColor(this.context.getResources().getColor(R.color.dark_text_color));
                SelectableHistoryViewHolder.getAvgDesText(selectableHistoryViewHolder).setTextColor(this.context.getResources().getColor(R.color.dark_des_text_color));
                SelectableHistoryViewHolder.getAvgValueText(selectableHistoryViewHolder).setTextColor(this.context.getResources().getColor(R.color.dark_text_color));
                SelectableHistoryViewHolder.getMaxDesText(selectableHistoryViewHolder).setTextColor(this.context.getResources().getColor(R.color.dark_des_text_color));
                SelectableHistoryViewHolder.getMaxValueText(selectableHistoryViewHolder).setTextColor(this.context.getResources().getColor(R.color.dark_text_color));
                selectableHistoryViewHolder.checkBox.setImageResource(R.drawable.history_check_box_dark_selector);
                SelectableHistoryViewHolder.getAudioIcon(selectableHistoryViewHolder).setImageResource(R.drawable.ic_history_audio_dark);
                Drawable drawable2 = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.ic_history_time, null);
                SelectableHistoryViewHolder.getTimeIcon(selectableHistoryViewHolder).setImageDrawable(DrawableTint.tintDrawable(drawable2, this.context.getResources().getColor(R.color.item_history_duration_dark_color)));
            }
            // An empty or null title falls back to the formatted start time.
            selectableHistoryViewHolder.nameText.setText(TextUtils.isEmpty(history.getTitle()) ? DateUtils.formatDate(history.getStartTime()) : history.getTitle());
            SelectableHistoryViewHolder.getTimeText(selectableHistoryViewHolder).setText(DateUtils.formatDate(history.getStartTime()));
            SelectableHistoryViewHolder.getDurationText(selectableHistoryViewHolder).setText(DateUtils.formatDuration(history.getDuration()));
            // The int casts drop fractions, so 72.9 is shown as 72.
            SelectableHistoryViewHolder.getMinValueText(selectableHistoryViewHolder).setText(String.valueOf((int) history.getMinValue()));
            SelectableHistoryViewHolder.getAvgValueText(selectableHistoryViewHolder).setText(String.valueOf((int) history.getAvgValue()));
            SelectableHistoryViewHolder.getMaxValueText(selectableHistoryViewHolder).setText(String.valueOf((int) history.getMaxValue()));
            // SparseBooleanArray.get returns false for a missing key, so rows never selected show
            // unchecked.
            selectableHistoryViewHolder.checkBox.setSelected(this.selectedItems.get(i));
            // The listener captures this bind's position and holder; it is replaced on every
            // rebind.
            selectableHistoryViewHolder.itemView.setOnClickListener(view -> toggleSelection(selectableHistoryViewHolder, i, view));
        }
    }

    /**
     * Flips the view first, then stores the view's new state, so the map and the check box always
     * agree. It then reports the adapter position and holder to the listener. Tapping row 2 twice
     * stores true and then false under key 2.
     */
    private void toggleSelection(SelectableHistoryViewHolder selectableHistoryViewHolder, int i, View view) {
        selectableHistoryViewHolder.checkBox.setSelected(!selectableHistoryViewHolder.checkBox.isSelected());
        this.selectedItems.put(i, selectableHistoryViewHolder.checkBox.isSelected());
        this.listener.onItemCheckChanged(i, selectableHistoryViewHolder);
    }

    /**
     * With 3 items this writes keys 1, 2 and 3, the same keys onBindViewHolder reads. The header
     * key 0 is never written.
     */
    public void selectAll(boolean select) {
        if (!select) {
            // The loop runs from 1 to size inclusive to match the header-shifted positions.
            for (int i = 1; i < this.items.size() + 1; i++) {
                this.selectedItems.put(i, false);
            }
        } else {
            for (int i = 1; i < this.items.size() + 1; i++) {
                this.selectedItems.put(i, true);
            }
        }
        // A full redraw makes each visible row rebind and read its new state from the map.
        notifyDataSetChanged();
    }

    /**
     * Called on every toggle without a null check.
     */
    private OnItemCheckListener listener;

    public void setOnItemCheckListener(OnItemCheckListener onItemCheckListener) {
        this.listener = onItemCheckListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // ViewHolder is abstract, so the header uses an empty anonymous subclass.
        if (i == 0) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_top_tip_layout, viewGroup, false)) {
            };
        }
        // Every non-zero type inflates the same row layout as the plain history list.
        return new SelectableHistoryViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_history_layout, viewGroup, false));
    }

    /**
     * The position is an adapter position; the holder lets the receiver read checkBox.isSelected()
     * directly.
     */
    public interface OnItemCheckListener {
        void onItemCheckChanged(int i, SelectableHistoryViewHolder selectableHistoryViewHolder);
    }

    /**
     * checkBox and nameText are public so the adapter and listeners can use them without
     * accessors.
     */
    public class SelectableHistoryViewHolder extends RecyclerView.ViewHolder {
        private ImageView audioIcon;
        public ImageView checkBox;
        public TextView nameText;
        private TextView timeText;
        private ImageView timeIcon;
        private TextView durationText;
        private TextView minDesText;
        private TextView minValueText;
        private TextView avgDesText;
        private TextView avgValueText;
        private TextView maxDesText;
        private TextView maxValueText;

        SelectableHistoryViewHolder(View view) {
            super(view);
            this.timeText = view.findViewById(R.id.item_tv_time);
            // The check box is the same view that the plain history list uses for its next icon;
            // only its image and selected state differ.
            this.checkBox = view.findViewById(R.id.item_iv_more_or_check);
            this.audioIcon = view.findViewById(R.id.item_iv_audio);
            this.nameText = view.findViewById(R.id.item_tv_name);
            this.timeIcon = view.findViewById(R.id.item_iv_time);
            this.durationText = view.findViewById(R.id.item_tv_duration);
            this.minDesText = view.findViewById(R.id.item_tv_min_des);
            this.minValueText = view.findViewById(R.id.item_tv_min_value);
            this.avgDesText = view.findViewById(R.id.item_tv_avg_des);
            this.avgValueText = view.findViewById(R.id.item_tv_avg_value);
            this.maxDesText = view.findViewById(R.id.item_tv_max_des);
            this.maxValueText = view.findViewById(R.id.item_tv_max_value);
        }

        /**
         * Static accessors let the enclosing adapter reach the private views of a given holder.
         */
        static TextView getTimeText(SelectableHistoryViewHolder selectableHistoryViewHolder) {
            return selectableHistoryViewHolder.timeText;
        }

        static ImageView getAudioIcon(SelectableHistoryViewHolder selectableHistoryViewHolder) {
            return selectableHistoryViewHolder.audioIcon;
        }

        static ImageView getTimeIcon(SelectableHistoryViewHolder selectableHistoryViewHolder) {
            return selectableHistoryViewHolder.timeIcon;
        }

        static TextView getDurationText(SelectableHistoryViewHolder selectableHistoryViewHolder) {
            return selectableHistoryViewHolder.durationText;
        }

        static TextView getMinDesText(SelectableHistoryViewHolder selectableHistoryViewHolder) {
            return selectableHistoryViewHolder.minDesText;
        }

        static TextView getMinValueText(SelectableHistoryViewHolder selectableHistoryViewHolder) {
            return selectableHistoryViewHolder.minValueText;
        }

        static TextView getAvgDesText(SelectableHistoryViewHolder selectableHistoryViewHolder) {
            return selectableHistoryViewHolder.avgDesText;
        }

        static TextView getAvgValueText(SelectableHistoryViewHolder selectableHistoryViewHolder) {
            return selectableHistoryViewHolder.avgValueText;
        }

        static TextView getMaxDesText(SelectableHistoryViewHolder selectableHistoryViewHolder) {
            return selectableHistoryViewHolder.maxDesText;
        }

        static TextView getMaxValueText(SelectableHistoryViewHolder selectableHistoryViewHolder) {
            return selectableHistoryViewHolder.maxValueText;
        }
    }
}
