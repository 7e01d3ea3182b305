/*
 * Fields for the views of the backup progress dialog's layout, looked up once by bind, so the
 * dialog can update its title, bar, percentage and list without further searches.
 */
package cn.fenvaro.tools.soundmeter.databinding

import android.view.View
import android.widget.TextView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import cn.fenvaro.tools.soundmeter.R

/** Binding of layout dialog_backup_progress. */
class DialogBackupProgressBinding private constructor(
    val root: View,
    val backgroundView: View,
    val titleText: TextView,
    val progressIndicator: ProgressBar,
    val percentText: TextView,
    val recyclerView: RecyclerView
) {
    companion object {
        /**
         * A missing view id makes binding throw, naming that id.
         */
        @JvmStatic
        fun bind(view: View) = DialogBackupProgressBinding(
            view,
            Bindings.find(view, R.id.background_view),
            Bindings.find(view, R.id.title_text),
            Bindings.find(view, R.id.progress_indicator),
            Bindings.find(view, R.id.percent_text),
            Bindings.find(view, R.id.recycler_view)
        )
    }
}
