/*
 * Holds the views of one file row in the cloud restore list. Each is found once by id in bind, so
 * an adapter can fill the row and set its check state directly.
 */
package cn.fenvaro.tools.soundmeter.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.CompoundButton
import androidx.cardview.widget.CardView
import cn.fenvaro.tools.soundmeter.R

/** Binding of layout item_cloud_restore_file. */
class ItemCloudRestoreFileBinding private constructor(
    val root: View,
    val card: CardView,
    val icon: ImageView,
    val fileName: TextView,
    val checkBox: CompoundButton
) {
    companion object {
        /**
         * bind fails with a NullPointerException naming the id if any of the four views is
         * missing.
         */
        @JvmStatic
        fun bind(view: View) = ItemCloudRestoreFileBinding(
            view,
            Bindings.find(view, R.id.card),
            Bindings.find(view, R.id.icon),
            Bindings.find(view, R.id.file_name),
            Bindings.find(view, R.id.check_box)
        )
    }
}
