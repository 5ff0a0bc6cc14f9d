/*
 * The start example (mvn -q test -Dtest=AppStart): builds MainActivity under Robolectric, opens the
 * export sheet from its 导出 item, prints what it shows and writes target/export-sheet.png. With
 * -Dconversation=FILE (a JSON object with title and messages) and -Dformat=KEY it also plays the
 * page's part: it taps that format's card, answers through the page bridge with the file's chat and
 * prints the result panel, keeping a copy of the file under target/.
 */
package com.garletro.explore

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(1)
        shadowOf(activity.mainLooper).idle()
        val sheet = ShadowDialog.getLatestDialog()
        fun text(id: Int) = sheet.findViewById<TextView>(id).text
        val panels = listOf(R.id.chooser_layout to "chooser", R.id.progress_layout to "progress",
            R.id.success_layout to "success", R.id.error_layout to "error")
        fun visiblePanel() = panels.first { sheet.findViewById<View>(it.first).visibility == View.VISIBLE }.second
        println("panel: " + visiblePanel())
        println("path: " + text(R.id.tv_path))
        val cards = listOf(R.id.row_formats_1, R.id.row_formats_2).flatMap { row ->
            val layout = sheet.findViewById<LinearLayout>(row)
            (0 until layout.childCount).map { layout.getChildAt(it) as ViewGroup }
        }
        println("cards: " + cards.joinToString { (it.getChildAt(1) as TextView).text })

        val root = sheet.window!!.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/export-sheet.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/export-sheet.png")

        val conversation = System.getProperty("conversation") ?: return
        val keys = listOf("txt", "json", "md", "html", "doc", "pdf")
        cards[keys.indexOf(System.getProperty("format", "pdf"))].performClick()
        val chat = JSONObject(File(conversation).readText())
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val bridge = shadowOf(webView).getJavascriptInterface("ExportBridge") as MainActivity.ExportBridge
        bridge.onChat(chat.optString("title"), chat.getJSONArray("messages").toString())
        println("panel: " + visiblePanel())
        if (visiblePanel() == "success") {
            val name = text(R.id.tv_success_name).toString()
            val folder = text(R.id.tv_success_path).toString()
            println("file: $name")
            println("folder: $folder")
            // Robolectric's storage is removed after the run, so the file is kept under target/.
            println("copy: " + File(folder, name).copyTo(File("target", name), true).path)
        } else {
            println("message: " + text(R.id.tv_error_msg))
        }
    }
}
