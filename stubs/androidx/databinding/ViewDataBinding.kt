// Stands in for the androidx.databinding runtime's ViewDataBinding (the runtime AAR is not served):
// the base of a binding that holds a layout's root view, its lifecycle owner and its variables.
package androidx.databinding

import android.view.View
import androidx.lifecycle.LifecycleOwner

abstract class ViewDataBinding protected constructor(val root: View) {
    var lifecycleOwner: LifecycleOwner? = null

    /** Sets the layout variable [variableId]; false when this binding has no such variable. */
    abstract fun setVariable(variableId: Int, value: Any?): Boolean
}
