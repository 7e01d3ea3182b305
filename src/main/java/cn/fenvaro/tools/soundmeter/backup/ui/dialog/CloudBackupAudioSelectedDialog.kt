/*
 * Shows a dialog that cannot be cancelled, for picking audio backup directories to restore. On
 * start, the last restore path is replayed from BackupRepository into a horizontal breadcrumb
 * list, and then the file list from refreshCloudRestoreFiles is loaded. Clicking a breadcrumb or a
 * folder makes it the repository's current restore directory and loads its children on an IO
 * coroutine, with results posted back to the main thread. Folders described as "Audio Backup
 * Directory" toggle in selectedFiles instead of opening, and the positive button hands a copy of
 * that selection to DialogBuilder.listener. Three load jobs are each cancelled before a new one of
 * their kind starts, and all three are cancelled on dismiss.
 */
package cn.fenvaro.tools.soundmeter.backup.ui.dialog

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.preference.PreferenceManager
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import cn.fenvaro.tools.soundmeter.R
import cn.fenvaro.tools.soundmeter.backup.recyclerview.annotain.AnimationType
import cn.fenvaro.tools.soundmeter.backup.repository.BackupRepository
import cn.fenvaro.tools.soundmeter.databinding.CloudBackupAudioSelectedBinding
import cn.fenvaro.tools.soundmeter.databinding.ItemCloudDirectionPathBinding
import cn.fenvaro.tools.soundmeter.databinding.ItemCloudRestoreFileBinding
import cn.fenvaro.tools.soundmeter.databinding.ItemCloudRestoreFileEmptyBinding
import com.fenvaro.tools.dialog.BaseMenuDialogFragment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.BackupEntry
import recyclerutils.bindingAdapter
import recyclerutils.linear
import recyclerutils.setup

/**
 * The builder supplies the callback that receives the chosen entries; the default builder has no
 * listener, so a confirmed selection then goes nowhere.
 */
class CloudBackupAudioSelectedDialog(
    private val builder: DialogBuilder = DialogBuilder()
) : BaseMenuDialogFragment() {
    private val layoutRes = R.layout.dialog_cloud_backup_audio_selected
    override fun getLayoutId(): Int {
        return layoutRes
    }

    /**
     * Null until initView binds the content view, so every view access goes through safe calls.
     */
    private var binding: CloudBackupAudioSelectedBinding? = null
    /**
     * Read from the "isLight" preference in initView (default true); it picks light or dark
     * colours and drawables for all rows.
     */
    private var isLight = true
    /**
     * Entries ticked by the user. It is only touched on the main thread: UI listeners, onDismiss,
     * and a withContext(Main) hop in loadRootFiles.
     */
    private val selectedFiles = mutableListOf<BackupEntry>()
    /**
     * Mirrors the last list passed to displayFileList; toggleSelectAll reads it to find the audio
     * backup folders and to rebuild the rows.
     */
    private val allFiles = mutableListOf<BackupEntry>()
    /**
     * Each job below is cancelled before its slot is reassigned, so at most one load of each kind
     * runs at a time.
     */
    private var refreshJob: Job? = null
    private var loadJob: Job? = null

    private var openDirectoryJob: Job? = null
    private var allSelected = false


    /**
     * Appends rather than replaces; every caller first clears the list with replaceModels(empty).
     * A null or empty list adds a single Int 0 model, which binds as the "no file data" row.
     */
    private fun displayFileList(fileList: List<BackupEntry>?) {
        if (!fileList.isNullOrEmpty()) {
            binding?.fileRecyclerView?.bindingAdapter?.addModels(fileList)
        } else {
            binding?.fileRecyclerView?.bindingAdapter?.addModels(mutableListOf(0))
        }
        // Hides the spinner and restores the refresh label that was blanked when the load began.
        binding?.loading?.visibility = View.GONE
        setNeutralButtonText(getString(R.string.refresh))
        if (allFiles.isNotEmpty()) {
            allFiles.clear()
        }
        fileList?.let { allFiles.addAll(it) }
        // The select-all icon appears as soon as any one audio backup folder is present; INVISIBLE
        // keeps its space in the layout, unlike GONE.
        var isShowSelectAll = false
        fileList?.forEach { data ->
            if (data.isFolder && data.description?.contains("Audio Backup Directory") == true) {
                isShowSelectAll = true
            }
        }
        /**
         * 只在有备份录音文件目录的情况下才显示全选按钮
         */
        if (isShowSelectAll) {
            binding?.selectAll?.visibility = View.VISIBLE
        } else {
            binding?.selectAll?.visibility = View.INVISIBLE
        }

    }


    //显示错误信息
    private fun displayErrorMessage(errorMsg: String) {
        // The String model binds to the empty layout, where onBind shows the no_file_data text in
        // red rather than errorMsg itself.
        binding?.fileRecyclerView?.bindingAdapter?.addModels(mutableListOf(errorMsg))
        setNeutralButtonText(getString(R.string.refresh))
    }

    private fun loadDirectoryContents(parentFile: BackupEntry) {
        //加载外层文件夹下的子文件
        openDirectoryJob?.cancel()
        // Results are posted through a separate launch on Main; the IO coroutine never touches
        // views directly.
        openDirectoryJob = lifecycleScope.launch(Dispatchers.IO) {
            val subDirList = try {
                val driverRepository = BackupRepository.getInstance(requireActivity().application)
                driverRepository.loadCloudRestorePath(parentFile)
            }catch (e :java.util.concurrent.CancellationException){
                // A load cancelled by a newer load, a path click or dismissal ends here quietly;
                // only a failed load shows the error row.
                ensureActive()
                lifecycleScope.launch(Dispatchers.Main) {
                    binding?.loading?.visibility = View.GONE
                    displayErrorMessage(e.message.toString())
                }
                return@launch
            }
            lifecycleScope.launch(Dispatchers.Main) {
                displayFileList(subDirList)
            }
        }
    }

    /**
     * Called once per folder while the path is replayed, and on each folder click.
     */
    private fun appendPathEntry(googleDriveFile: BackupEntry) {
        val adapter = binding?.pathRecyclerView?.bindingAdapter
        if (adapter != null) {
            if (adapter.modelCount > 0) {
                // Rebinds the previous last crumb so its highlight is recomputed against the new
                // current directory.
                adapter.notifyItemChanged(adapter.modelCount - 1)
            }
            // Every crumb after the first is preceded by a constructed entry named after the
            // previous last index. For example, [root] plus A gives [root, "0", A], and then
            // adding B gives [root, "0", A, "2", B].
            if(adapter.modelCount != 0){
                val name = (adapter.modelCount - 1).toString()
                adapter.addModel(BackupEntry(name, "/", "", null, null, null, false))
            }
            adapter.addModel(googleDriveFile)

            binding?.pathRecyclerView?.let { recyclerView ->
                val itemCount = recyclerView.adapter?.itemCount ?: 0
                if (itemCount > 0) recyclerView.smoothScrollToPosition(itemCount - 1)
            }
        }
    }
    private fun loadRootFiles() {
        refreshJob?.cancel()
        refreshJob = lifecycleScope.launch(Dispatchers.IO) {
            // The clear hops to Main so that selectedFiles is never changed off the main thread.
            withContext(Dispatchers.Main) { selectedFiles.clear() }
            var googleDriveFiles: List<BackupEntry>? = null
            try {
                val driverRepository = BackupRepository.getInstance(requireActivity().application)
                googleDriveFiles =
                    driverRepository.refreshCloudRestoreFiles()
            }catch (e : CancellationException){
                ensureActive()
                lifecycleScope.launch(Dispatchers.Main) {
                    binding?.loading?.visibility = View.GONE
                    displayErrorMessage(e.message.toString())
                }
                return@launch
            }
            lifecycleScope.launch(Dispatchers.Main) {
                displayFileList(googleDriveFiles)
            }
        }
    }

    private fun restoreLastDirectory() {
        //恢复到上一次加载的路径
        loadJob?.cancel()
        // Each crumb the repository reports is appended and made current on Main, so breadcrumbs
        // are added in callback order.
        loadJob = lifecycleScope.launch(Dispatchers.IO) {
            val driverRepository = BackupRepository.getInstance(requireActivity().application)
            try {
                driverRepository.autoLoadCloudRestorePath { googleDriveFile ->
                    //回调部分，向上依次上
                    lifecycleScope.launch(Dispatchers.Main) {
                        appendPathEntry(googleDriveFile)
                        driverRepository.setCurrentRestoreDirectory(googleDriveFile)
                    }
                }
            }catch (e : CancellationException){
                ensureActive()
                lifecycleScope.launch(Dispatchers.Main) {
                    binding?.loading?.visibility = View.GONE
                    displayErrorMessage(e.message.toString())
                }
                return@launch
            }
            // loadRootFiles starts only after the path replay has returned and a further second
            // has passed, and it runs as its own refreshJob.
            delay(1000)
            loadRootFiles()
        }
    }

    /**
     * If not every audio backup directory is selected, all of them are, and only them. Otherwise
     * the selection is cleared. Example: 3 such directories with 1 selected means sizes 1 and 3,
     * so all 3 are selected; a second press gives 3 and 3, so it clears.
     */
    private fun toggleSelectAll(view: View) {
        val audioBackups = allFiles.filter { it.isFolder && it.description?.contains("Audio Backup Directory") == true }
        if (selectedFiles.size != audioBackups.size) {
            selectedFiles.clear()
            selectedFiles.addAll(audioBackups)
            allSelected = true
        } else {
            selectedFiles.clear()
            allSelected = false
        }
        // Clearing and re-adding allFiles rebinds every row, so check boxes and card colours
        // repaint from the new selectedFiles.
        binding?.fileRecyclerView?.bindingAdapter?.replaceModels(mutableListOf())
        binding?.fileRecyclerView?.bindingAdapter?.addModels(allFiles)
        updateConfirmButton()
    }
    /**
     * Accent text when something is selected and blue when nothing is; it does nothing while the
     * fragment has no context.
     */
    private fun updateConfirmButton() {
        context?.let {
            if (selectedFiles.isNotEmpty()) {
                setPositiveTextColor(
                    ContextCompat.getColor(
                        it,
                        R.color.colorAccent
                    )
                )
            } else {
                setPositiveTextColor(
                    ContextCompat.getColor(
                        it,
                        R.color.blue
                    )
                )
            }
        }
    }
    override fun initListener() {
        super.initListener()
        // The neutral button acts as refresh. Its label is blank while loading and comes back via
        // displayFileList or displayErrorMessage.
        setOnNeutralClickListener() {
            binding?.fileRecyclerView?.bindingAdapter?.replaceModels(mutableListOf())
            binding?.loading?.visibility = View.VISIBLE
            setNeutralButtonText("")
            loadRootFiles()
        }
        // With an empty selection the press is ignored and the dialog stays open.
        setOnPositiveClickListener() {
            if (selectedFiles.isNotEmpty()) {
                // A new list is passed because onDismiss clears selectedFiles right after
                // dismiss() runs.
                builder.listener?.invoke(ArrayList<BackupEntry>().apply { addAll(selectedFiles) })
                dismiss()
            }
        }
    }

    override fun initData() {
        super.initData()
        // Starts the breadcrumb replay, which in turn triggers the file list load.
        restoreLastDirectory()
    }

    override fun initView() {
        super.initView()
        context?.let {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(it)
            sharedPreferences?.let { preferences ->
                isLight = preferences.getBoolean("isLight", true)
            }
        }
        // Back presses and outside taps cannot close the dialog; only the buttons or a completed
        // restore selection can.
        isCancelable = false
        requireDialog().setCanceledOnTouchOutside(false)
        getContentView()?.let {
            binding = CloudBackupAudioSelectedBinding.bind(it)
        }
        if (isLight) {
            binding?.contentLayout?.setBackgroundResource(R.drawable.dialog_warning_method_white_bg)
        } else {
            binding?.contentLayout?.setBackgroundResource(R.drawable.dialog_warning_method_dark_bg)
        }
        context?.let {
            binding?.titleView?.setTextColor(
                ContextCompat.getColor(
                    it, if (isLight) R.color.light_text_color else R.color.dark_text_color
                )
            )
            binding?.selectAll?.setImageResource(
                if (isLight) R.drawable.ic_nav_select_all else R.drawable.ic_nav_select_all_dark
            )
        }
        // Blank until the first load finishes, so refresh cannot be pressed during the initial
        // load.
        setNeutralButtonText("")
        context?.let {
            setNeutralTextColor(
                ContextCompat.getColor(
                    it,
                    R.color.colorAccent

                )
            )
            setNeutralBackgroundTint(
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        it,
                        R.color.gray_light

                    )
                )
            )
        }
        setPositiveButtonText(getString(R.string.restore))
        updateConfirmButton()
        context?.let {
            setPositiveBackgroundTint(
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        it,
                        R.color.gray_light

                    )
                )
            )
        }
        context?.let {

            setNegativeTextColor(
                ContextCompat.getColor(
                    it, if (isLight) R.color.light_des_text_color else R.color.dark_des_text_color
                )
            )
            setNegativeBackgroundTint(
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        it,
                        R.color.gray_light

                    )
                )
            )
        }

        binding?.selectAll?.setOnClickListener { toggleSelectAll(it) }
        // Breadcrumb list: a crumb is highlighted when its name equals the repository's current
        // restore directory name.
        binding?.pathRecyclerView?.linear(RecyclerView.HORIZONTAL)?.setup {
            setAnimation(AnimationType.ALPHA)
            addType<BackupEntry>(R.layout.item_cloud_direction_path)
            onBind {
                val model = getModel<BackupEntry>()
                val bind = getBinding<ItemCloudDirectionPathBinding>()
                bind.pathName.text = model.name
                bind.pathName.setTextColor(if (model.name == BackupRepository.getInstance(
                        requireActivity().application
                    ).currentRestoreDirectory?.name
                ) {
                    requireContext().resources.getColor(R.color.colorAccent)
                } else {
                    requireContext().resources.getColor(if (isLight) R.color.light_text_color else R.color.dark_text_color)
                })
                // Rows whose text is "/" get no click listener.
                if (bind.pathName.text != "/") {
                    bind.pathLayout.setOnClickListener { view2 ->
                        if (model.name == BackupRepository.getInstance(
                                requireActivity().application
                            ).currentRestoreDirectory?.name
                        ) return@setOnClickListener
                        // A visible spinner means a refresh or path replay may still be running.
                        // Cancelling them stops late results from overwriting the folder opened
                        // here; openDirectoryJob is cancelled inside loadDirectoryContents.
                        if (binding?.loading?.isVisible == true) {
                            refreshJob?.cancel()
                            loadJob?.cancel()
                        }
                        selectedFiles.clear()
                        updateConfirmButton()


                        // Crumbs after the clicked one are removed from the end downward so the
                        // remaining indices stay valid. For example, with 5 crumbs and a click on
                        // index 2, indices 4 and then 3 are removed.
                        val indexOf = this@setup.models.indexOf(model)
                        for (i in this@setup.modelCount - 1 downTo indexOf + 1) {
                            this@setup.removeModel(i)
                        }
                        BackupRepository.getInstance(
                            requireActivity().application
                        ).setCurrentRestoreDirectory(model)
                        binding?.fileRecyclerView?.bindingAdapter?.replaceModels(mutableListOf())
                        binding?.loading?.visibility = View.VISIBLE
                        setNeutralButtonText("")
                        loadDirectoryContents(model)
                    }

                }
            }
        }
        // File list: Int (empty result) and String (error) models share the empty layout, and
        // BackupEntry models use the file row.
        binding?.fileRecyclerView?.linear()?.setup {
            setAnimation(AnimationType.ALPHA)
            addType<Int>(R.layout.item_cloud_restore_file_empty)
            addType<String>(R.layout.item_cloud_restore_file_empty)
            addType<BackupEntry>(R.layout.item_cloud_restore_file)
            onBind {
                getBindingOrNull<ItemCloudRestoreFileBinding>()?.apply {
                    val file = getModel<BackupEntry>()
                    // Files get the file icon; folders whose description contains "Note Backup
                    // Directory" get the note icon; all other folders get the plain directory
                    // icon.
                    val imageResId = when {
                        !file.isFolder -> R.drawable.ic_cloud_drive_file
                        file.isFolder && file.description?.contains(
                            "Note Backup Directory"
                        ) == true -> R.drawable.ic_cloud_drive_directory_note

                        file.isFolder -> R.drawable.ic_cloud_drive_directory
                        else -> 0
                    }
                    icon.setImageResource(imageResId)
                    fileName.text = file.name
                    if (file.isFolder && file.description?.contains("Audio Backup Directory") == true) {
                        checkBox.visibility = View.VISIBLE
                    } else {
                        checkBox.visibility = View.GONE
                    }
                    if (selectedFiles.contains(file)) {
                        card.setCardBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(), R.color.dialog_operate_menu_positive_button_bg

                            )
                        )
                        fileName.setTextColor(
                            ContextCompat.getColor(
                                requireContext(), R.color.colorAccent

                            )
                        )
                        checkBox.isChecked = true
                    } else {
                        card.setCardBackgroundColor(Color.TRANSPARENT)
                        fileName.setTextColor(
                            ContextCompat.getColor(
                                requireContext(), if (isLight) R.color.light_text_color else R.color.dark_text_color
                            )
                        )
                        checkBox.isChecked = false
                    }
                    // Audio backup folders toggle their selection and repaint in place. Other
                    // folders clear the selection and open, and plain files ignore the click.
                    card.setOnClickListener {
                        if (file.isFolder && file.description?.contains("Audio Backup Directory") == true) {
                            if (selectedFiles.contains(file)) {
                                selectedFiles.remove(file)
                            } else {
                                selectedFiles.add(file)
                            }
                            // The repaint repeats the onBind styling so the row updates without
                            // rebinding the whole list.
                            if (selectedFiles.contains(file)) {
                                card.setCardBackgroundColor(
                                    ContextCompat.getColor(
                                        requireContext(), R.color.dialog_operate_menu_positive_button_bg

                                    )
                                )
                                fileName.setTextColor(
                                    ContextCompat.getColor(
                                        requireContext(), R.color.colorAccent

                                    )
                                )
                                checkBox.isChecked = true
                            } else {
                                card.setCardBackgroundColor(Color.TRANSPARENT)
                                fileName.setTextColor(
                                    ContextCompat.getColor(
                                        requireContext(),
                                        if (isLight) R.color.light_text_color else R.color.dark_text_color

                                    )
                                )
                                checkBox.isChecked = false
                            }
                            updateConfirmButton()
                            return@setOnClickListener
                        }
                        if (file.isFolder) {
                            selectedFiles.clear()
                            updateConfirmButton()


                            val driverRepository = BackupRepository.getInstance(
                                requireActivity().application
                            )
                            driverRepository.setCurrentRestoreDirectory(file)
                            // The current directory is set before the crumb is appended, so the
                            // new crumb binds highlighted.
                            appendPathEntry(file)
                            binding?.fileRecyclerView?.bindingAdapter?.replaceModels(mutableListOf())
                            binding?.loading?.visibility = View.VISIBLE
                            setNeutralButtonText("")
                            loadDirectoryContents(file)
                        }
                    }
                }
                // The empty layout serves both sentinels; an Int shows the plain no-data text, and
                // a String shows the same text in red.
                getBindingOrNull<ItemCloudRestoreFileEmptyBinding>()?.apply {
                    if (getModelOrNull<Int>() != null) {
                        emptyText.text = getString(R.string.no_file_data)
                    }
                    if (getModelOrNull<String>() != null) {
                        emptyText.setTextColor(Color.RED)
                        emptyText.text = getString(R.string.no_file_data)
                    }
                }
            }
        }
    }

    /**
     * build() passes this builder to the dialog, so set listener before calling build().
     */
    class DialogBuilder {
        var listener: ((List<BackupEntry>) -> Unit)? = null
        fun build(): CloudBackupAudioSelectedDialog {
            return CloudBackupAudioSelectedDialog(this)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Clears the selection and cancels all three loads, so no coroutine posts into a dialog
        // that has been dismissed.
        selectedFiles.clear()
        loadJob?.cancel()
        refreshJob?.cancel()
        openDirectoryJob?.cancel()

    }
}
