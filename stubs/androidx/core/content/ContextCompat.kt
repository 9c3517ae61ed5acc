// Stand-in for androidx.core.content.ContextCompat (not served here): hands on to the platform calls.
package androidx.core.content

import android.content.Context
import java.util.concurrent.Executor

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    @JvmStatic
    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}
