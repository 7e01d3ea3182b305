// Stands in for the androidx.databinding runtime's DataBindingUtil (the runtime AAR is not served).
// Without a generated mapper, the binding class is found the way the build names it: layout
// "activity_backups" -> <package>.databinding.ActivityBackupsBinding, created by its static bind(View).
package androidx.databinding

import android.app.Activity
import android.view.View
import android.view.ViewGroup

object DataBindingUtil {
    @JvmStatic
    fun <T : ViewDataBinding> setContentView(activity: Activity, layoutId: Int): T {
        activity.setContentView(layoutId)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val root: View = content.getChildAt(content.childCount - 1)
        val entry = activity.resources.getResourceEntryName(layoutId)
        val className = entry.split('_').joinToString("") { part ->
            part.replaceFirstChar { it.uppercaseChar() }
        } + "Binding"
        val clazz = Class.forName(activity.packageName + ".databinding." + className)
        @Suppress("UNCHECKED_CAST")
        return clazz.getMethod("bind", View::class.java).invoke(null, root) as T
    }
}
