/*
 * Holds the single text view of a backup description row, looked up once when the row is bound.
 */
package cn.fenvaro.tools.soundmeter.databinding

import android.view.View
import android.widget.TextView
import cn.fenvaro.tools.soundmeter.R

/** Binding of layout item_backup_description. */
class ItemBackupDescriptionBinding private constructor(
    val root: View,
    val descriptionText: TextView
) {
    companion object {
        /**
         * Throws, naming the id, if the row lacks description_text.
         */
        @JvmStatic
        fun bind(view: View) = ItemBackupDescriptionBinding(
            view,
            Bindings.find(view, R.id.description_text)
        )
    }
}
