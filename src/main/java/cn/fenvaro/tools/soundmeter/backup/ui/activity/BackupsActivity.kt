package cn.fenvaro.tools.soundmeter.backup.ui.activity

import cn.fenvaro.tools.soundmeter.BR
import cn.fenvaro.tools.soundmeter.R
import cn.fenvaro.tools.soundmeter.databinding.ActivityBackupsBinding

/** The backup screen: cloud sign-in, auto backup, back up / restore all, and local archives. */
class BackupsActivity : BaseBackupActivity<ActivityBackupsBinding, BackupsViewModel>() {
    override val layoutId: Int = R.layout.activity_backups

    override fun createViewModelInit() = ViewModelInit(BR.viewModel, BackupsViewModel::class.java)

    override fun onViewCreated() {
        binding.backButton.setOnClickListener { finish() }
    }
}
