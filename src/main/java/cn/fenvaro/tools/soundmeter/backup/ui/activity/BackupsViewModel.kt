package cn.fenvaro.tools.soundmeter.backup.ui.activity

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/** State of the backup screen: the signed-in account's name and the auto-backup setting. */
class BackupsViewModel(application: Application) : AndroidViewModel(application) {
    val account = MutableLiveData<String?>()
    val autoBackup = MutableLiveData(false)
}
