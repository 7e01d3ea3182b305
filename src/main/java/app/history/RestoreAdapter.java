/*
 * Lists restore files in a RecyclerView, showing each RestoreModel's name, formatted time and size
 * in theme-dependent colours. A tapped row is reported to an OnRestoreItemListener by its position
 * only, so the receiver must resolve the file from a list in the same order. The theme flag is set
 * once at construction.
 */
package app.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.models.RestoreModel;

import java.util.List;

import app.storage.DateFormats;

public class RestoreAdapter extends RecyclerView.Adapter {
    private final OnRestoreItemListener listener;
    private Context context;
    private List restoreFiles;
    private boolean lightTheme;

    public RestoreAdapter(Context context, List restoreFiles, boolean light, OnRestoreItemListener selectListener) {
        this.context = context;
        this.restoreFiles = restoreFiles;
        this.lightTheme = light;
        this.listener = selectListener;
    }

    /**
     * Passes the position captured at bind time, so it matches the list order as of the last bind.
     */
    private void onItemClick(int position, View view) {
        listener.onFileSelected(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so no bind is requested against it.
        if (restoreFiles == null) {
            return 0;
        }
        return restoreFiles.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_restore_file, parent, false);
        return new RestoreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RestoreViewHolder) {
            RestoreViewHolder vh = (RestoreViewHolder) holder;
            // The position indexes the list directly in the order given; there is no reversal as
            // in the marks list.
            RestoreModel restoreModel = ((RestoreModel) restoreFiles.get(position));
            // Both themes use the same colour for time and size; only the name colour and the
            // divider differ. The divider takes a colour resource as its background.
            if (lightTheme) {
                vh.fileNameView.setTextColor(context.getResources().getColor(R.color.item_history_text_white));
                vh.timeView.setTextColor(context.getResources().getColor(R.color.item_history_start_time_text));
                vh.fileSizeView.setTextColor(context.getResources().getColor(R.color.item_history_start_time_text));
                vh.dividerView.setBackgroundResource(R.color.item_history_dividing_line_white);

            } else {
                vh.fileNameView.setTextColor(context.getResources().getColor(R.color.item_history_text_dark));
                vh.timeView.setTextColor(context.getResources().getColor(R.color.item_history_start_time_text));
                vh.fileSizeView.setTextColor(context.getResources().getColor(R.color.item_history_start_time_text));
                vh.dividerView.setBackgroundResource(R.color.item_history_dividing_line_dark);

            }
            vh.fileNameView.setText(restoreModel.getFileName());
            // The stored time is rendered through DateFormats.formatFullDateTime, while name and
            // size are set as the model provides them.
            vh.timeView.setText(DateFormats.formatFullDateTime(restoreModel.getTime()));
            vh.fileSizeView.setText(restoreModel.getFileSize());
            vh.itemView.setOnClickListener(view -> {
                onItemClick(position, view);
            });
        }
    }

    public interface OnRestoreItemListener {
        void onFileSelected(int position);
    }

    public class RestoreViewHolder extends RecyclerView.ViewHolder {
        TextView fileNameView;
        TextView timeView;
        TextView fileSizeView;
        View dividerView;
        public RestoreViewHolder(View itemView) {
            super(itemView);
            fileNameView = itemView.findViewById(R.id.item_restore_tv_file_name);
            timeView = itemView.findViewById(R.id.item_restore_tv_time);
            fileSizeView = itemView.findViewById(R.id.item_restore_tv_file_size);
            dividerView = itemView.findViewById(R.id.item_restore_v_divider);
        }
    }
}
