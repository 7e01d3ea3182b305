package cn.fenvaro.tools.soundmeter.databinding

import android.view.View

internal object Bindings {
    /** The view with [id] under [root] (root included), as a binding needs it; throws when the layout lacks it. */
    fun <T : View> find(root: View, id: Int): T =
        root.findViewById(id)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
}
