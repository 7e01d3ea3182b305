/*
 * Extends the data-binding base so each subclass names a binding variable id and a ViewModel class
 * through createViewModelInit. The ViewModel is created lazily from this activity's store with the
 * application factory, then set on the inflated binding.
 */
package cn.fenvaro.tools.soundmeter.backup.ui.activity

import android.os.Bundle
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

abstract class BaseBackupActivity<V : ViewDataBinding, VM : ViewModel> :
    BaseDataBindingActivity<V>() {

    private val viewModelInit: ViewModelInit by lazy {
        createViewModelInit()
    }

    protected val viewModel: ViewModel by lazy {
        @Suppress("UNCHECKED_CAST")
        ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory(application)
        ).get(viewModelInit.clazz as Class<ViewModel>)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs after super.onCreate, so binding exists by now, but the base's three hooks
        // have already run before the variable is set.
        binding.setVariable(viewModelInit.variableId, viewModel)
    }

    abstract fun createViewModelInit(): ViewModelInit

    data class ViewModelInit(val variableId: Int, val clazz: Class<*>)
}
