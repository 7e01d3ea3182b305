/*
 * View holder for the cloud-restore picker layout. bind looks up each view once so the dialog can
 * use them as plain fields instead of searching the tree again.
 */
package cn.fenvaro.tools.soundmeter.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import cn.fenvaro.tools.soundmeter.R

/** Binding of layout dialog_cloud_backup_audio_selected. */
class CloudBackupAudioSelectedBinding private constructor(
    val root: View,
    val contentLayout: View,
    val titleView: TextView,
    val selectAll: ImageView,
    val pathRecyclerView: RecyclerView,
    val fileRecyclerView: RecyclerView,
    val loading: ProgressBar
) {
    companion object {
        /**
         * bind throws a NullPointerException if the layout lacks any of the six views, so a
         * renamed id fails at bind time rather than on first use.
         */
        @JvmStatic
        fun bind(view: View) = CloudBackupAudioSelectedBinding(
            view,
            Bindings.find(view, R.id.content_layout),
            Bindings.find(view, R.id.title_view),
            Bindings.find(view, R.id.select_all),
            Bindings.find(view, R.id.path_recycler_view),
            Bindings.find(view, R.id.file_recycler_view),
            Bindings.find(view, R.id.loading)
        )
    }
}
