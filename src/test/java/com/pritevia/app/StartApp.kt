/*
 * Runs as a single Robolectric test, in order: start the local cloud, point the app's transport at
 * it, build MainActivity and print every visible text. It then lays out the first content view at
 * 1080 pixels wide with free height, draws it into a bitmap and writes a PNG. The property must be
 * set before the activity is built.
 */
package com.pritevia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pritevia.cloudstub.CloudStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app (README, "Start the app"): the cloud stand-in on this machine, then
 * MainActivity under Robolectric on its own files folder. Prints the text on screen and
 * writes target/start-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val cloud = CloudStandIn().start()
        // Set before the activity exists, so anything the app reads from it while starting sees
        // the local cloud.
        System.setProperty(UrlConnectionTransport.CLOUD_PROPERTY, cloud.url)
        println("Cloud stand-in on ${cloud.url}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        println("---- ${activity.javaClass.simpleName} ----")
        printTexts(root)
        // Takes the child of the content frame and goes one level deeper when that child is a
        // group, so the inner content is drawn rather than its container.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).let { (it as? ViewGroup)?.getChildAt(0) ?: it }
        // Exact width with unspecified height lets the view take its full natural height instead
        // of one screen.
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        content.layout(0, 0, content.measuredWidth, content.measuredHeight)
        val bmp = Bitmap.createBitmap(content.measuredWidth, content.measuredHeight, Bitmap.Config.ARGB_8888)
        content.draw(Canvas(bmp))
        val out = File("target/start-screen.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${out.absolutePath}")
        cloud.stop()
    }

    private fun printTexts(v: View) {
        // Depth first through the tree; buttons and edit fields are TextViews too, so their labels
        // and hints print as well.
        if (v is TextView && v.text.isNotEmpty()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
