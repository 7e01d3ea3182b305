/*
 * Data binding for the backup screen that holds its ten views. Once it is given the view model, it
 * keeps the account text and the auto-backup switch in step with the model's LiveData for as long
 * as the lifecycle owner lives.
 */
package cn.fenvaro.tools.soundmeter.databinding

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import cn.fenvaro.tools.soundmeter.BR
import cn.fenvaro.tools.soundmeter.R
import cn.fenvaro.tools.soundmeter.backup.ui.activity.BackupsViewModel

/** Binding of layout activity_backups: the account and the auto-backup switch follow the view model. */
class ActivityBackupsBinding private constructor(
    root: View,
    val backButton: ImageView,
    val titleText: TextView,
    val accountText: TextView,
    val signInButton: TextView,
    val autoBackupSwitch: CompoundButton,
    val cloudBackupButton: TextView,
    val cloudRestoreButton: TextView,
    val localBackupButton: TextView,
    val localRestoreButton: TextView
) : ViewDataBinding(root) {
    var viewModel: BackupsViewModel? = null
        private set

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // Other variable ids are refused with false, which is how data binding reports a variable
        // the layout does not have.
        if (variableId != BR.viewModel) return false
        val vm = value as BackupsViewModel?
        viewModel = vm
        // Without a lifecycle owner the model is stored but nothing is observed, so the views keep
        // whatever they show.
        val owner = lifecycleOwner ?: return true
        vm?.account?.observe(owner) { accountText.text = it ?: "" }
        // Setting the switch only when the value differs avoids firing its checked listener for a
        // state it already shows.
        vm?.autoBackup?.observe(owner) { if (autoBackupSwitch.isChecked != it) autoBackupSwitch.isChecked = it }
        return true
    }

    companion object {
        /**
         * Each view is looked up by id once; a layout that lacks any of them makes Bindings.find
         * throw, naming the id.
         */
        @JvmStatic
        fun bind(view: View) = ActivityBackupsBinding(
            view,
            Bindings.find(view, R.id.back_button),
            Bindings.find(view, R.id.title_text),
            Bindings.find(view, R.id.account_text),
            Bindings.find(view, R.id.sign_in_button),
            Bindings.find(view, R.id.auto_backup_switch),
            Bindings.find(view, R.id.cloud_backup_button),
            Bindings.find(view, R.id.cloud_restore_button),
            Bindings.find(view, R.id.local_backup_button),
            Bindings.find(view, R.id.local_restore_button)
        )
    }
}
