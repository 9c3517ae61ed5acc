// Stand-in for androidx.core.app.ActivityCompat (not served here): hands on to the platform call.
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
        activity.requestPermissions(permissions, requestCode)
}
