/*
 * Binds a list of MarkModel entries to RecyclerView rows, optionally in reverse order, and
 * forwards row and edit taps to a MarkListener. Each bind first applies the light or dark colours,
 * then overrides the time and dB colours of marks flagged as a maximum or minimum, then fills in
 * the texts and folds the notes panel. The notes panel opens and closes per row through the fold
 * icon. setLightTheme and setMarks rebind every row, which folds any open notes again.
 */
package app.history;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.models.MarkModel;

import java.util.List;

import app.storage.FormatHelper;

public class MarkAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final MarkListener listener;
    /**
     * When false, display position p maps to list index size - 1 - p. The same mapping is repeated
     * in onBindViewHolder, onEditClick and onItemClick, so all three must change together.
     */
    private final boolean ascending;
    private List marks;
    private boolean lightTheme;

    public MarkAdapter(Context context, boolean lightTheme, boolean ascending, List marks, MarkListener listener) {
        this.context = context;
        this.lightTheme = lightTheme;
        this.ascending = ascending;
        this.marks = marks;
        this.listener = listener;
    }

    /**
     * Resolves the mark through the same index mapping as the bind, but passes the display
     * position, not the list index, as the second argument. With 5 marks in descending order, a
     * tap on position 1 edits index 3 and reports 1.
     */
    private void onEditClick(int position, View view) {
        listener.onMarkEdit((MarkModel) marks.get(ascending ? position : (marks.size() - 1 - position)), position);
    }

    /**
     * Flips the notes panel between VISIBLE and GONE and swaps the fold icon to match. This state
     * lives only in the view, so a later rebind of the row resets it to folded.
     */
    private void toggleNotesVisibility(MarkViewHolder vh, View view) {
        if (vh.notesView.getVisibility() == View.VISIBLE) {
            vh.notesView.setVisibility(View.GONE);
            setFoldIcon(vh, false);
        } else {
            vh.notesView.setVisibility(View.VISIBLE);
            setFoldIcon(vh, true);
        }
    }

    private void onItemClick(int position, View view) {
        listener.onMarkClick((MarkModel) marks.get(ascending ? position : (marks.size() - 1 - position)));
    }

    /**
     * Sets every themed colour and drawable for the row, including the time and dB colours that
     * applyDbStatusColor may then replace, so this must run before that call. The fold icon is
     * chosen from the panel's current visibility.
     */
    private void applyTheme(MarkViewHolder vh) {
        if (lightTheme) {
            vh.circleView.setBackgroundResource(R.drawable.ic_mark_circle);
            vh.timeView.setTextColor(context.getResources().getColor(R.color.mark_color));
            vh.editIcon.setImageResource(R.drawable.ic_list_edit);
            vh.dbView.setTextColor(context.getResources().getColor(R.color.light_text_color));
            vh.dbStatusView.setTextColor(context.getResources().getColor(R.color.light_des_text_color));
            vh.notesView.setTextColor(context.getResources().getColor(R.color.light_des_text_color));
            vh.notesView.setBackgroundResource(R.drawable.mark_note_theme_02_bg);
            vh.dividerView.setBackgroundColor(context.getResources().getColor(R.color.my_spectrum_view_outside_axis));
        } else {
            vh.circleView.setBackgroundResource(R.drawable.ic_mark_dark_circle);
            vh.timeView.setTextColor(context.getResources().getColor(R.color.mark_dark_color));
            vh.editIcon.setImageResource(R.drawable.ic_list_edit_dark);
            vh.dbView.setTextColor(context.getResources().getColor(R.color.dark_text_color));
            vh.dbStatusView.setTextColor(context.getResources().getColor(R.color.dark_des_text_color));
            vh.notesView.setTextColor(context.getResources().getColor(R.color.dark_des_text_color));
            vh.notesView.setBackgroundResource(R.drawable.mark_note_theme_01_bg);
            vh.dividerView.setBackgroundColor(context.getResources().getColor(R.color.my_spectrum_view_outside_axis_dark));
        }
        setFoldIcon(vh, (vh.notesView.getVisibility() == View.VISIBLE));
    }

    /**
     * Recolours only the time and dB texts: true uses the max colour and false the min colour.
     */
    private void applyDbStatusColor(MarkViewHolder vh, boolean isMax) {
        if (isMax) {
            vh.timeView.setTextColor(context.getResources().getColor(R.color.max_db_value));
            vh.dbView.setTextColor(context.getResources().getColor(R.color.max_db_value));
        } else {
            vh.timeView.setTextColor(context.getResources().getColor(R.color.min_db_value));
            vh.dbView.setTextColor(context.getResources().getColor(R.color.min_db_value));
        }
    }

    /**
     * Picks one of four icons by theme and state: the unfold image while the notes are showing and
     * the fold image while they are hidden.
     */
    private void setFoldIcon(MarkViewHolder vh, boolean isVisible) {
        if (lightTheme) {
            if (isVisible) {
                vh.showNotesIcon.setImageResource(R.drawable.ic_list_unfold);
            } else {
                vh.showNotesIcon.setImageResource(R.drawable.ic_list_fold);
            }
        } else {
            if (isVisible) {
                vh.showNotesIcon.setImageResource(R.drawable.ic_list_unfold_dark);
            } else {
                vh.showNotesIcon.setImageResource(R.drawable.ic_list_fold_dark);
            }
        }
    }

    @Override
    public int getItemCount() {
        return marks.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every position is its own view type, so RecyclerView only hands back a recycled holder that
     * was built for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public void setMarks(List marks) {
        this.marks = marks;
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the list but refreshes only the given display position; other rows keep their old
     * binding until they are rebound.
     */
    public void updateMarkAt(List marks, int position) {
        this.marks = marks;
        this.notifyItemChanged(position);
    }

    /**
     * Rebinding all rows applies the new colours and also folds every open notes panel, because
     * onBindViewHolder collapses it.
     */
    public void setLightTheme(boolean lightTheme) {
        this.lightTheme = lightTheme;
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mark_layout, parent, false);
        return new MarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MarkViewHolder) {
            MarkViewHolder vh = (MarkViewHolder) holder;
            // Unless ascending, the list is shown back to front
            MarkModel markModel = ((MarkModel) marks.get(ascending ? position : (marks.size() - 1 - position)));
            applyTheme(vh);
            // The last displayed row hides its divider but keeps its space by using INVISIBLE.
            // Other rows restore the divider in case the holder last showed the final row, for
            // example after the list grew.
            if (position == marks.size() - 1) {
                if (vh.dividerView.getVisibility() == View.VISIBLE) {
                    vh.dividerView.setVisibility(View.INVISIBLE);
                }
            } else {
                if (vh.dividerView.getVisibility() == View.INVISIBLE) {
                    vh.dividerView.setVisibility(View.VISIBLE);
                }
            }

            vh.timeView.setText(FormatHelper.formatTime(markModel.getMarkTime() / 10));
            int markDb;
            markDb = markModel.getMarkDb();
            // Negative readings display as 0, so -3 shows as 0 followed by the dB suffix. The
            // level text below still receives the unclamped value.
            if (markModel.getMarkDb() < 0) {
                markDb = 0;
            }
            // 2 marks a maximum, 1 a minimum
            if (markModel.getMarkDbMaxOrMin() == 2) {
                // This overrides the time and dB colours just set by applyTheme; for any flag
                // other than 1 or 2 those theme colours stay.
                applyDbStatusColor(vh, true);
            } else if (markModel.getMarkDbMaxOrMin() == 1) {
                applyDbStatusColor(vh, false);
            }
            String db = String.format("%d", markDb) + context.getResources().getString(R.string.db);
            vh.dbView.setText(db);
            FormatHelper.setLevelText(context, vh.dbStatusView, markModel.getMarkDb());
            // An empty or null note shows the notes placeholder string instead.
            if (!TextUtils.isEmpty(markModel.getMarkNotes())) {
                vh.notesView.setText(markModel.getMarkNotes());
            } else {
                vh.notesView.setText(context.getString(R.string.notes));
            }
            // Each bind starts the row folded, undoing any toggle made while it was on screen.
            if (vh.notesView.getVisibility() == View.VISIBLE) {
                vh.notesView.setVisibility(View.GONE);
                setFoldIcon(vh, false);
            }

            // The listeners capture the display position as bound, so a row that moves without
            // being rebound reports its old position.
            vh.editIcon.setOnClickListener(view -> {
                onEditClick(position, view);
            });
            vh.showNotesIcon.setOnClickListener(view -> {
                toggleNotesVisibility(vh, view);
            });
            vh.itemView.setOnClickListener(view -> {
                onItemClick(position, view);
            });
        }
    }

    public class MarkViewHolder extends RecyclerView.ViewHolder {
        private final TextView timeView;
        private final TextView dbView;
        private final TextView dbStatusView;
        private final TextView notesView;
        private final ImageView editIcon;
        private final ImageView showNotesIcon;
        private final View dividerView;
        private final View circleView;

        MarkViewHolder(View itemView) {
            super(itemView);
            circleView = itemView.findViewById(R.id.item_mark_circle);
            timeView = itemView.findViewById(R.id.item_mark_tv_time);
            dbView = itemView.findViewById(R.id.item_mark_tv_db);
            dbStatusView = itemView.findViewById(R.id.item_mark_tv_db_status);
            notesView = itemView.findViewById(R.id.item_mark_tv_notes);
            editIcon = itemView.findViewById(R.id.item_mark_iv_edit);
            showNotesIcon = itemView.findViewById(R.id.item_mark_iv_show_notes);
            dividerView = itemView.findViewById(R.id.item_mark_v_divider);
        }
    }

    public interface MarkListener {
        void onMarkClick(MarkModel markModel);

        void onMarkEdit(MarkModel markModel, int position);
    }
}
