/*
 * Shows a list of saved History records in a RecyclerView, with a fixed tip header at position 0
 * and one record row at each later position. The caller supplies the list, a theme flag and, when
 * filtering, a search query. onBindViewHolder maps each row to items.get(position - 1) and colours
 * it for the theme. When the query is found in the title, that part of the title is highlighted.
 * Clicks and long presses report the adapter position, header included, to an OnItemClickListener
 * that must be set beforehand.
 */
package app.history;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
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
 * Item view types equal positions, so onCreateViewHolder can tell the header (type 0) from record
 * rows without extra state.
 */
public class HistoryAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Raw list whose elements are cast to History on bind; it may be null, which hides the header
     * too.
     */
    private List items;
    /**
     * When null or empty the title is shown plain; otherwise it is matched case-insensitively
     * against each title.
     */
    private String searchQuery;
    /**
     * Fixed at construction, so a theme change needs a new adapter; every bind reads it to pick
     * light or dark resources.
     */
    private final boolean lightTheme;

    public HistoryAdapter(Context context, List items, boolean lightTheme) {
        this.context = context;
        this.items = items;
        this.lightTheme = lightTheme;
    }

    /**
     * Leaves searchQuery as it was, so a query set earlier keeps highlighting the new list.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    // Position 0 is the top tip header, so the list items start at position 1.
    @Override
    public int getItemCount() {
        // A null list yields 0 rows, so not even the header shows; an empty list yields 1, the
        // header alone.
        List items = this.items;
        if (items == null) {
            return 0;
        }
        return items.size() + 1;
    }

    @Override
    public long getItemId(int i) {
        // Ids follow positions, not records, so the id of a row changes when the list above it
        // changes.
        return i;
    }

    @Override
    public int getItemViewType(int i) {
        // Each position gets its own type, so a holder is only ever bound at the position it was
        // created for, and type 0 always means the header layout.
        return i;
    }

    /**
     * The position passed on is the adapter position, so the listener must subtract 1 to index
     * items.
     */
    private void handleClick(int i, View view) {
        this.listener.onItemClick(i);
    }

    private boolean handleLongClick(int i, View view) {
        this.listener.onItemLongClick(i);
        // Returning true marks the long press as handled, so the plain click listener does not
        // also fire for it.
        return true;
    }

    /**
     * Sets both before one full redraw, so no frame shows new items with an old query or the
     * reverse.
     */
    public void setItemsAndQuery(List items, String query) {
        this.items = items;
        this.searchQuery = query;
        notifyDataSetChanged();
    }

    /**
     * Used without a null check by both click handlers.
     */
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Assigned only in the non-empty-query branch, where it is read.
        String highlightColor;
        // The header at position 0 has no data to bind; its layout is static.
        if (position != 0) {
            // Guards against binding a header-type holder as a record row.
            if (!(viewHolder instanceof HistoryViewHolder)) {
                return;
            }
            HistoryViewHolder historyViewHolder = (HistoryViewHolder) viewHolder;
            // Position 1 maps to items.get(0), position 2 to items.get(1), and so on.
            History history = (History) this.items.get(position - 1);
            // Both branches set the same set of views, so rows that are recycled never keep
            // colours from the other theme.
            if (this.lightTheme) {
                historyViewHolder.itemView.setBackgroundResource(R.drawable.history_item_ripple_effect_border);
                HistoryViewHolder.getTimeText(historyViewHolder).setTextColor(this.context.getResources().getColor(R.color.light_des_text_color));
                historyViewHolder.nameText.setTextColor(this.context.getResources().getColor(R.color.light_text_color));
                HistoryViewHolder.getDurationText(historyViewHolder).setTextColor(this.context.getResources().getColor(R.color.item_history_duration_color));
                HistoryViewHolder.getMinDesText(historyViewHolder).setTextColor(this.context.getResources().getColor(R.color.light_des_text_color));
                HistoryViewHolder.getMinValueText(historyViewHolder).setTextColor(this.context.getResources().getColor(R.color.light_text_color));
                HistoryViewHolder.getAvgDesText(historyViewHolder).setTextColor(this.context.getResources().getColor(R.color.light_des_text_color));
                HistoryViewHolder.getAvgValueText(historyViewHolder).setTextColor(this.context.getResources().getColor(R.color.light_text_color));
                HistoryViewHolder.getMaxDesText(historyViewHolder).setTextColor(this.context.getResources().getColor(R.color.light_des_text_color));
                HistoryViewHolder.getMaxValueText(historyViewHolder).setTextColor(this.context.getResources().getColor(R.color.light_text_color));
                HistoryViewHolder.getMoreOrCheckIcon(historyViewHolder).setImageResource(R.drawable.ic_history_next);
                HistoryViewHolder.getAudioIcon(historyViewHolder).setImageResource(R.drawable.ic_history_audio);
                // The time icon is tinted with the same colour as the duration text, so the two
                // match in each theme.
                Drawable drawable = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.ic_history_time, null);
                HistoryViewHolder.getTimeIcon(historyViewHolder).setImageDrawable(DrawableTint.tintDrawable(drawable, this.context.getResources().getColor(R.color.item_history_duration_color)));
            } else {
                historyViewHolder.itemView.setBackgroundResource(R.drawable.history_item_dark_ripple_effect_border);
                HistoryViewHolder.getTimeText(historyViewHolder).setTextColor(this.context.getResources().getColor(R.color.dark_des_text_color));
                historyViewHolder.nameText.setTextColor(this.context.getResources().getColor(R.color.dark_text_color));
                HistoryViewHolder.getDurationText(historyViewHolder).setTextColor(this.context.getResources().getColor(R.color.item_history_duration_dark_color));
                HistoryViewHolder.getMinDesText(historyViewHolder).setTextColor(this.context.getResources().getColor(R.color.dark_des_text_color));
                HistoryViewHolder.getMinValueText(historyViewHolder).setTextColor(this.context.getResources().getColor(R.color.dark_text_color));
                HistoryViewHolder.getAvgDesText(historyViewHolder).setTextColor(this.context.getResources().getColor(R.color.dark_des_text_color));
                HistoryViewHolder.getAvgValueText(historyViewHolder).setTextColor(this.context.getResources().getColor(R.color.dark_text_color));
                HistoryViewHolder.getMaxDesText(historyViewHolder).setTextColor(this.context.getResources().getColor(R.color.dark_des_text_color));
                HistoryViewHolder.getMaxValueText(historyViewHolder).setTextColor(this.context.getResources().getColor(R.color.dark_text_color));
                HistoryViewHolder.getMoreOrCheckIcon(historyViewHolder).setImageResource(R.drawable.ic_history_next);
                HistoryViewHolder.getAudioIcon(historyViewHolder).setImageResource(R.drawable.ic_history_audio_dark);
                Drawable drawable2 = ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.ic_history_time, null);
                HistoryViewHolder.getTimeIcon(historyViewHolder).setImageDrawable(DrawableTint.tintDrawable(drawable2, this.context.getResources().getColor(R.color.item_history_duration_dark_color)));
            }
            // Start time and duration are formatted by DateUtils; the raw values are not shown.
            HistoryViewHolder.getTimeText(historyViewHolder).setText(DateUtils.formatDate(history.getStartTime()));
            HistoryViewHolder.getDurationText(historyViewHolder).setText(DateUtils.formatDuration(history.getDuration()));
            // Casting to int drops any fractional part, so a level of 65.8 shows as 65.
            HistoryViewHolder.getMinValueText(historyViewHolder).setText(String.valueOf((int) history.getMinValue()));
            HistoryViewHolder.getAvgValueText(historyViewHolder).setText(String.valueOf((int) history.getAvgValue()));
            HistoryViewHolder.getMaxValueText(historyViewHolder).setText(String.valueOf((int) history.getMaxValue()));
            // An empty or null title falls back to the formatted start time, so the name and time
            // fields then show the same text.
            String title = TextUtils.isEmpty(history.getTitle()) ? DateUtils.formatDate(history.getStartTime()) : history.getTitle();
            if (TextUtils.isEmpty(this.searchQuery)) {
                historyViewHolder.nameText.setText(title);
            } else {
                if (this.lightTheme) {
                    // Each theme has its own highlight colour string, which is placed into the
                    // font tag below.
                    highlightColor = "#1ED054";
                } else {
                    highlightColor = "#1FEEFF";
                }
                // Lower-casing both sides makes the match case-insensitive; a title without the
                // query is shown unchanged.
                if (!title.toLowerCase().contains(this.searchQuery.toLowerCase())) {
                    historyViewHolder.nameText.setText(title);
                } else {
                    // Highlight the matched part of the title
                    int indexOf = title.toLowerCase().indexOf(this.searchQuery.toLowerCase());
                    // Only the first occurrence is highlighted, spanning as many characters as the
                    // query has.
                    int length = this.searchQuery.length();
                    StringBuilder sb = new StringBuilder();
                    // For title "Morning walk" and query "Walk", indexOf is 8 and length is 4, so
                    // "Morning " is the prefix, "walk" is wrapped in the tags, and the suffix is
                    // empty. Each piece is HTML-escaped, so characters such as < in a title show
                    // literally.
                    sb.append(TextUtils.htmlEncode(title.substring(0, indexOf)));
                    sb.append("<strong><font color=");
                    sb.append(highlightColor);
                    sb.append(">");
                    sb.append(TextUtils.htmlEncode(title.substring(indexOf, length + indexOf)));
                    sb.append("</font></strong>");
                    sb.append(TextUtils.htmlEncode(title.substring(indexOf + length)));
                    // Html.fromHtml turns the assembled markup into styled text, giving a bold,
                    // coloured match.
                    historyViewHolder.nameText.setText(Html.fromHtml(sb.toString()));
                }
            }
            // Listeners are reattached on every bind, each capturing this row's adapter position.
            historyViewHolder.itemView.setOnLongClickListener(view -> handleLongClick(position, view));
            historyViewHolder.itemView.setOnClickListener(view -> handleClick(position, view));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // ViewHolder is abstract, so the header gets an empty anonymous subclass around the
        // inflated tip layout.
        if (i == 0) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_top_tip_layout, viewGroup, false)) {
            };
        }
        // Every non-zero type inflates the record row layout.
        return new HistoryViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_history_layout, viewGroup, false));
    }

    /**
     * Caches the row's child views once, so binds skip repeated findViewById lookups.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        private ImageView audioIcon;
        private ImageView moreOrCheckIcon;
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

        /**
         * The ids must exist in item_history_layout; a missing id leaves the field null and fails
         * at bind.
         */
        HistoryViewHolder(View view) {
            super(view);
            this.timeText = view.findViewById(R.id.item_tv_time);
            this.moreOrCheckIcon = view.findViewById(R.id.item_iv_more_or_check);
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
         * Static accessors give the enclosing adapter each private view through the holder passed
         * in.
         */
        static TextView getTimeText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.timeText;
        }

        static ImageView getMoreOrCheckIcon(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.moreOrCheckIcon;
        }

        static ImageView getAudioIcon(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.audioIcon;
        }

        static ImageView getTimeIcon(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.timeIcon;
        }

        static TextView getDurationText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.durationText;
        }

        static TextView getMinDesText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.minDesText;
        }

        static TextView getMinValueText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.minValueText;
        }

        static TextView getAvgDesText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.avgDesText;
        }

        static TextView getAvgValueText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.avgValueText;
        }

        static TextView getMaxDesText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.maxDesText;
        }

        static TextView getMaxValueText(HistoryViewHolder historyViewHolder) {
            return historyViewHolder.maxValueText;
        }
    }

    /**
     * Both callbacks receive adapter positions, in which the header takes index 0.
     */
    public interface OnItemClickListener {
        void onItemClick(int i);

        void onItemLongClick(int i);
    }
}
