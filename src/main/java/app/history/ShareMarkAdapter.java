/*
 * Renders a fixed list of MarkModel entries as read-only rows for sharing, with no click handling.
 * Each bind first applies the theme colours through setItemColors. It then lets applyDbStatusColor
 * override the time and dB colours of marks flagged as a maximum or minimum, and finally fills in
 * the time, the clamped dB value and the notes. The list and theme are final, so a change to
 * either needs a new adapter.
 */
package app.history;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.models.MarkModel;

import java.util.List;

import app.storage.FormatHelper;

public class ShareMarkAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final boolean lightTheme;
    private final List marks;

    public ShareMarkAdapter(Context context, List marks, boolean lightTheme) {
        this.context = context;
        this.marks = marks;
        this.lightTheme = lightTheme;
    }

    /**
     * The light theme pairs the theme_02 colours with the theme_02 notes background, and the dark
     * theme pairs the theme_04 colours with the theme_01 background.
     */
    private void applyTheme(ShareMarkViewHolder vh) {
        if (lightTheme) {
            setItemColors(vh, context.getResources().getColor(R.color.theme_02_default_text),
                    context.getResources().getColor(R.color.theme_02_describe_text), R.drawable.mark_note_theme_02_bg);
        } else {
            setItemColors(vh, context.getResources().getColor(R.color.theme_04_default_text),
                    context.getResources().getColor(R.color.theme_04_describe_text), R.drawable.mark_note_theme_01_bg);
        }
    }

    private void applyDbStatusColor(ShareMarkViewHolder vh, boolean isMax) {
        if (isMax) {
            vh.timeView.setTextColor(context.getResources().getColor(R.color.max_db_value));
            vh.dbView.setTextColor(context.getResources().getColor(R.color.max_db_value));
        } else {
            vh.timeView.setTextColor(context.getResources().getColor(R.color.min_db_value));
            vh.dbView.setTextColor(context.getResources().getColor(R.color.min_db_value));
        }
    }

    /**
     * The time and notes use the describe colour, the dB value uses the default colour, and the
     * notes background is the given drawable.
     */
    private void setItemColors(ShareMarkViewHolder vh, int defaultTextColor, int describeTextColor, int noteResId) {
        vh.timeView.setTextColor(describeTextColor);
        vh.dbView.setTextColor(defaultTextColor);
        vh.notesView.setTextColor(describeTextColor);
        vh.notesView.setBackgroundResource(noteResId);
    }

    @Override
    public int getItemCount() {
        return marks.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so a holder is only reused for the position it was
        // created for.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mark_share_layout, parent, false);
        return new ShareMarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ShareMarkViewHolder) {
            ShareMarkViewHolder vh = (ShareMarkViewHolder) holder;
            MarkModel markModel = ((MarkModel) marks.get(position));
            applyTheme(vh);

            // Rows follow list order directly; unlike the marks screen there is no reversal.
            vh.timeView.setText(FormatHelper.formatTime(markModel.getMarkTime() / 10));

            int markDb = markModel.getMarkDb();
            // Negative values show as 0, so a stored -2 is printed as 0 with the dB suffix.
            if (markModel.getMarkDb() < 0) {
                markDb = 0;
            }
            // 2 marks a maximum, 1 a minimum
            if (markModel.getMarkDbMaxOrMin() == 2) {
                // This runs after applyTheme so its colours win; flag values other than 1 or 2
                // leave the theme colours in place.
                applyDbStatusColor(vh, true);
            } else if (markModel.getMarkDbMaxOrMin() == 1) {
                applyDbStatusColor(vh, false);
            }
            String db = String.format("%d", markDb) + context.getResources().getString(R.string.db);
            vh.dbView.setText(db);
            // A non-empty note makes the panel visible. An empty note only swaps in the
            // placeholder text and leaves the visibility as inflated or as last set.
            if (!TextUtils.isEmpty(markModel.getMarkNotes())) {
                vh.notesView.setText(markModel.getMarkNotes());
                if (vh.notesView.getVisibility() == View.GONE) {
                    vh.notesView.setVisibility(View.VISIBLE);
                }
            } else {
                vh.notesView.setText(context.getString(R.string.notes));
            }

        }
    }

    public class ShareMarkViewHolder extends RecyclerView.ViewHolder {
        private final TextView timeView;
        private final TextView dbView;
        private final TextView notesView;

        ShareMarkViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.item_mark_tv_time);
            dbView = itemView.findViewById(R.id.item_mark_tv_db);
            notesView = itemView.findViewById(R.id.item_mark_tv_notes);
        }

    }
}
