package cn.fenvaro.tools.soundmeter.backup.repository

import cn.fenvaro.tools.soundmeter.models.History
import cn.fenvaro.tools.soundmeter.models.HistoryModel
import com.google.gson.Gson
import drive.DriveFile

  /**
   * Serializes the model to JSON, writes it to the Drive folder as history.json
   * and then uploads the measurement file when the history has a path.
   */
  internal class SaveHistoryJob (
    private val model: HistoryModel,
    private val repository: BackupRepository,
    private val name: String,
    private val folder: DriveFile,
    private val index: Int,
    private val total: Int,
    private val progress: ((String, Int, Int) -> Unit)?,
    private val history: History,
) {
    /**
     * The JSON is always written first. The measurement file is uploaded only afterwards, and only
     * when the history has a path.
     */
    suspend fun run() {
        val modelJson: String = Gson().toJson(model)
        // The index and total are passed through, so progress shows this entry's position in the
        // whole backup.
        repository.saveBackupFile(name,"history.json", modelJson, folder, index, total,progress)
        if (history.path == null) {
            return
        }
        repository.uploadHistoryFile(history, folder, index, total,progress)
    }
}
