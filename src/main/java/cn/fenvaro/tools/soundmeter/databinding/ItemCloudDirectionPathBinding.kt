/*
 * Holds a cloud path row's container and name text, found once by bind so an adapter can fill them
 * directly.
 */
package cn.fenvaro.tools.soundmeter.databinding

import android.view.View
import android.widget.TextView
import cn.fenvaro.tools.soundmeter.R

/** Binding of layout item_cloud_direction_path. */
class ItemCloudDirectionPathBinding private constructor(
    val root: View,
    val pathLayout: View,
    val pathName: TextView
) {
    companion object {
        /**
         * If either id is missing, bind throws.
         */
        @JvmStatic
        fun bind(view: View) = ItemCloudDirectionPathBinding(
            view,
            Bindings.find(view, R.id.path_layout),
            Bindings.find(view, R.id.path_name)
        )
    }
}
