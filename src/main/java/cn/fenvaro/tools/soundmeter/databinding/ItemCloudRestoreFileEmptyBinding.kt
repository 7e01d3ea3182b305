/*
 * Holds the single text view of the item_cloud_restore_file_empty row, found once by bind.
 */
package cn.fenvaro.tools.soundmeter.databinding

import android.view.View
import android.widget.TextView
import cn.fenvaro.tools.soundmeter.R

/** Binding of layout item_cloud_restore_file_empty. */
class ItemCloudRestoreFileEmptyBinding private constructor(
    val root: View,
    val emptyText: TextView
) {
    companion object {
        /**
         * A layout without empty_text makes bind throw.
         */
        @JvmStatic
        fun bind(view: View) = ItemCloudRestoreFileEmptyBinding(
            view,
            Bindings.find(view, R.id.empty_text)
        )
    }
}
