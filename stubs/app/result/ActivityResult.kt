// Stands in for the sign-in flow's activity result handed back to the cloud drive.
package app.result

import android.content.Intent

data class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?)
