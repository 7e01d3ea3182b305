/*
 * A base activity for data-binding screens. onCreate picks a light or dark theme from the
 * "isLight" default preference, inflates layoutId, and then calls three empty hooks in a fixed
 * order for subclasses to fill. The theme is applied before setContentView, which Android needs
 * for the style to reach the inflated views. The context and resources are rewrapped so that
 * lookups use the current configuration.
 */
package cn.fenvaro.tools.soundmeter.backup.ui.activity

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import cn.fenvaro.tools.soundmeter.R
import com.gyf.immersionbar.ImmersionBar

abstract class BaseDataBindingActivity<V : ViewDataBinding> : AppCompatActivity() {
    protected lateinit var binding: V
    @get:LayoutRes
    abstract val layoutId: Int
    /**
     * This is true unless initTheme reads false from the "isLight" key. A missing key also counts
     * as light.
     */
    var lightTheme = true
        private set
    private var preferences: SharedPreferences? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTheme()
        initBinding()
        onThemeReady()
        onViewCreated()
        onDataReady()
    }




    protected open fun onThemeReady() {}

    protected fun initBinding() {
        // Setting the lifecycle owner lets LiveData used in layout expressions refresh the views
        // while this activity is active.
        binding = DataBindingUtil.setContentView(this, layoutId)
        binding.lifecycleOwner = this
    }

    protected open fun onViewCreated() {}

    protected open fun onDataReady() {}

    protected open fun initTheme() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        preferences?.let {
            lightTheme = it.getBoolean("isLight", true)
            if (lightTheme) {
                setTheme(R.style.BackupAppStartLoadTranslucent)
            } else {
                setTheme(R.style.BackupAppThemeDayNight)
            }
            // Both bars take the content background colour. Dark status font and navigation icons
            // are used only on the light theme, so they stay readable against the light colour.
            if (lightTheme) {
                applySystemBarColors(
                    R.color.light_background_content, true,
                    R.color.light_background_content, true
                )
            } else {
                applySystemBarColors(
                    R.color.dark_background_content, false,
                    R.color.dark_background_content, false
                )
            }
        }

    }

    protected open fun applySystemBarColors(
        @ColorRes statusBarColor: Int,
        statusBarDarkFont: Boolean,
        @ColorRes navigationBarColor: Int,
        navigationBarDarkIcon: Boolean
    ) {
        // fitsSystemWindows(true) pads the content so it is not drawn under the status or
        // navigation bar.
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(statusBarColor)
            .statusBarDarkFont(statusBarDarkFont)
            .navigationBarColor(navigationBarColor)
            .navigationBarDarkIcon(navigationBarDarkIcon)
            .init()
    }

    /**
     * Above API 24, the base context is replaced by one created from its own configuration. On 24
     * and below, it is passed through unchanged.
     */
    override fun attachBaseContext(newBase: Context?) {
        newBase ?: return
        (if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) newBase.createConfigurationContext(
            newBase.resources.configuration
        ) else newBase).let {
            super.attachBaseContext(it)
        }
    }

    /**
     * Each call writes the current configuration and display metrics back into the resources
     * before they are returned.
     */
    override fun getResources(): Resources = super.getResources().apply {
        updateConfiguration(configuration, displayMetrics)
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }
}
