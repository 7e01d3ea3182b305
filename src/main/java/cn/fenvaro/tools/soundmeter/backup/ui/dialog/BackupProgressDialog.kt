/*
 * This is a modal dialog that reports a backup or restore run. initView themes it from the same
 * "isLight" preference, starts an indeterminate indicator at 0% and prepares a list of description
 * lines. Callers then push updates through updateProgress. That method chooses which buttons to
 * show by matching the description against known final messages, moves the indicator and percent
 * label, and appends each non-empty description to the list. The views are reached through a
 * binding that is null until initView binds the content view, so view updates made before that
 * point are skipped.
 */
package cn.fenvaro.tools.soundmeter.backup.ui.dialog

import android.preference.PreferenceManager
import android.view.View
import androidx.core.content.ContextCompat
import cn.fenvaro.tools.soundmeter.R
import cn.fenvaro.tools.soundmeter.backup.recyclerview.annotain.AnimationType
import com.fenvaro.tools.dialog.BaseMenuDialogFragment
import cn.fenvaro.tools.soundmeter.databinding.DialogBackupProgressBinding
import cn.fenvaro.tools.soundmeter.databinding.ItemBackupDescriptionBinding
import recyclerutils.bindingAdapter
import recyclerutils.linear
import recyclerutils.setup

class BackupProgressDialog(private val builder: Builder = Builder()) : BaseMenuDialogFragment() {
    private val layoutId: Int = R.layout.dialog_backup_progress
    private var binding: DialogBackupProgressBinding? = null
    /**
     * This is refreshed from preferences in initView and used for the background, the title and
     * every list row.
     */
    private var lightTheme = true

    override fun getLayoutId() = layoutId

    override fun initView() {
        super.initView()
        context?.let { ctx ->
            PreferenceManager.getDefaultSharedPreferences(ctx)?.let {
                lightTheme = it.getBoolean("isLight", true)
            }
        }
        // Back presses and outside touches are both blocked, so the run can only end through
        // updateProgress showing an OK button.
        isCancelable = false
        requireDialog().setCanceledOnTouchOutside(false)
        setPositiveButtonText("")
        // If there is no content view, binding stays null and every later view update in this
        // class does nothing.
        getContentView()?.let {
            binding = DialogBackupProgressBinding.bind(it)
        }

        if (lightTheme) {
            binding?.backgroundView?.setBackgroundResource(R.drawable.dialog_warning_method_white_bg)
        } else {
            binding?.backgroundView?.setBackgroundResource(R.drawable.dialog_warning_method_dark_bg)
        }
        context?.let {
            binding?.titleText?.setTextColor(ContextCompat.getColor(it, if (lightTheme) R.color.light_text_color else R.color.dark_text_color))
            binding?.percentText?.setTextColor(ContextCompat.getColor(it, if (lightTheme) R.color.light_text_color else R.color.dark_text_color))
        }

        builder.text?.let {
            binding?.titleText?.setText(builder.text)
        }
        binding?.progressIndicator?.isIndeterminate = true
        binding?.percentText?.text = "0%"
        binding?.recyclerView?.let {
            // The list holds plain strings, each shown with item_backup_description and faded in
            // with the alpha animation.
            it.linear().setup {
                setAnimation(AnimationType.ALPHA)
                addType<String>(R.layout.item_backup_description)
                onBind {
                    val data = getModel<String>()
                    // Create the item binding on first bind and cache it on the holder
                    val itemBinding = if (viewBinding == null) {
                        ItemBackupDescriptionBinding.bind(itemView).also {
                            viewBinding = it
                        }
                    } else {
                        viewBinding as ItemBackupDescriptionBinding
                    }
                    itemBinding.descriptionText.text = data

                    // The row colour is chosen on every bind from lightTheme, so recycled rows
                    // keep the dialog's theme.
                    context?.let {
                        itemBinding.descriptionText.setTextColor(ContextCompat.getColor(it, if (lightTheme) R.color.light_des_text_color else R.color.dark_des_text_color))
                    }
                }
            }

        }
    }

    /**
     * progress -100 hides the indicator and label and leaves only OK. 0 makes the indicator
     * indeterminate and hides the label. Positive values are written to the indicator. Other
     * negative values set the indicator to 0 and show "0%".
     */
    fun updateProgress(progress: Int, description: String) {
        when (description) {
            // While cancelling, all three buttons are cleared, so the user cannot act until a
            // final message arrives.
            getString(R.string.canceling_wait) -> {

                setNegativeButtonText("")
                setNeutralButtonText("")
                setPositiveButtonText("")
            }
            // Each of these final messages clears the other buttons and leaves only OK to close
            // the dialog.
            getString(R.string.check_reselect_tip), getString(R.string.backup_failure_tip),
            getString(R.string.backup_cancel), getString(R.string.restore_cancel), getString(R.string.error_reselect_tip), getString(R.string.completed_tip) -> {

                setNegativeButtonText("")
                setNeutralButtonText("")
                setPositiveButtonText(getString(R.string.ok))
            }
            else -> {
                // Any other description that arrives at 100 also ends the run with only OK.
                if (progress == 100) {
                    setNegativeButtonText("")
                    setNeutralButtonText("")
                    setPositiveButtonText(getString(R.string.ok))
                }
            }
        }
        binding?.progressIndicator?.let {
            when {
                progress == -100 -> {

                    it.isIndeterminate = false
                    it.visibility = View.GONE
                    setNegativeButtonText("")
                    setNeutralButtonText("")
                    setPositiveButtonText(getString(R.string.ok))
                }
                else -> {
                    // For example, progress 0 shows an indeterminate bar, while 45 sets a
                    // determinate bar to 45.
                    it.isIndeterminate = progress == 0
                    when {
                        progress > 0 -> {
                            it.progress = progress
                        }
                        progress < 0 -> {
                            it.progress = 0
                        }
                    }
                }
            }
        }
        binding?.percentText?.let {
            when (progress) {
                -100 -> {
                    it.visibility = View.GONE
                }
                else -> {
                    it.visibility = if (progress == 0) View.GONE else View.VISIBLE
                    // The label reads back the indicator's value, not the argument. With progress
                    // -5 the indicator was set to 0, so the label reads "0%".
                    val progress = binding?.progressIndicator?.progress ?: 0
                    it.text = "$progress%"
                }
            }
        }
        // An empty description changes only the buttons, bar and label, and adds no row.
        if (description.isNotEmpty()) {
            binding?.recyclerView?.let {
                binding?.recyclerView?.visibility = View.VISIBLE
                it.bindingAdapter.addModel(description)
                // After each row is added, the list scrolls to the newest one, the last index
                // itemCount - 1.
                val itemCount = it.adapter?.itemCount ?: 0
                if (itemCount > 0) {
                    it.smoothScrollToPosition(itemCount - 1)
                }
            }
        }
    }

    /**
     * The builder carries only an optional title. When text is left null, the layout's own title
     * is kept.
     */
    class Builder {
        var text: String? = null
        fun build() = BackupProgressDialog(this)
    }
}
