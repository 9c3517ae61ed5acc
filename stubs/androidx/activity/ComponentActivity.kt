// Stand-in for androidx.activity.ComponentActivity (not served by any registry here):
// a plain platform Activity, which is all LinkScanActivity uses of it.
package androidx.activity

/**
 * The real ComponentActivity is also a LifecycleOwner with result APIs; this one is only an
 * Activity.
 */
open class ComponentActivity : android.app.Activity()
