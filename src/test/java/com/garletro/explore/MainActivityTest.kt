/*
 * Drives MainActivity under Robolectric through its export sheet. Each test opens the sheet from
 * the menu item, taps cards and buttons, and answers in the page's place by calling ExportBridge
 * directly. It then checks the visible panel, the written file and the started intents. export
 * taps a card, answers with a fixed chat titled "周末/<计划>" and returns the file named by the
 * success panel. One test calls PdfBuilder directly and reads its output with PDFBox.
 */
package com.garletro.explore

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import java.io.File
import java.util.concurrent.TimeUnit
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Only the second message has thinking, so the presence of "思考文字" in a file shows whether
     * thinking was included.
     */
    private val chat = """[{"role":"USER","content":"你好"},{"role":"ASSISTANT","content":"答案文字","thinking_content":"思考文字"}]"""
    /**
     * The order follows the cards: the first three sit in row_formats_1 and the last three in
     * row_formats_2. For example, card("md") is row 1 child 2 and card("pdf") is row 2 child 5 % 3
     * = 2.
     */
    private val keys = listOf("txt", "json", "md", "html", "doc", "pdf")
    private lateinit var activity: MainActivity

    /**
     * Each call builds a new activity and replaces the field, so the helpers act on the newest
     * one; tests call it again to check what outlives an activity.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it }

    /** Opens the sheet through the 导出 menu item and returns its root view. */
    private fun open(): View {
        // 1 is the id of the 导出 menu item.
        shadowOf(activity).clickMenuItem(1)
        // The chooser's rootView is the whole sheet, so every panel and button can be found from
        // it.
        return ShadowDialog.getLatestDialog().findViewById<View>(R.id.chooser_layout).rootView
    }

    private fun webView() = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    /** The page's side of an export, as the script calls it. */
    private fun bridge() = shadowOf(webView()).getJavascriptInterface("ExportBridge") as MainActivity.ExportBridge
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.thinking() = findViewById<SwitchCompat>(R.id.cb_thinking)
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun View.card(key: String) = findViewById<LinearLayout>(if (keys.indexOf(key) < 3) R.id.row_formats_1 else R.id.row_formats_2)
        .getChildAt(keys.indexOf(key) % 3)
    private fun View.export(key: String, messages: String = chat): File {
        card(key).performClick()
        // The slash and angle brackets in the title test both the file-name cleanup (周末_计划_) and
        // HTML escaping.
        bridge().onChat("周末/<计划>", messages)
        // The path is read from the success panel, so this file is only meaningful after a
        // successful export.
        return File(text(R.id.tv_success_path), text(R.id.tv_success_name))
    }
    /**
     * This takes the next started activity off Robolectric's queue and asserts that it is a view
     * intent.
     */
    private fun nextView(): Intent = shadowOf(activity).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }

    @Test
    fun startsOnTheChatSiteAndShowsTheChooser() {
        start()
        assertEquals("https://chat.deepseek.com/", shadowOf(webView()).lastLoadedUrl)
        val root = open()
        assertTrue(root.shown(R.id.chooser_layout) && !root.shown(R.id.progress_layout))
        assertEquals(listOf(3, 3), listOf(R.id.row_formats_1, R.id.row_formats_2).map { root.findViewById<LinearLayout>(it).childCount })
        assertEquals(activity.currentDisplayPath(), root.text(R.id.tv_path))
        assertTrue(root.shown(R.id.cb_thinking))
    }

    @Test
    fun exportsEachFormatIntoTheFolderAndOpensIt() {
        start()
        val mimes = listOf("text/plain", "application/json", "text/markdown", "text/html", "application/msword", "application/pdf")
        for ((i, key) in keys.withIndex()) {
            val root = open()
            // The switch is turned on for md only, so md keeps the thinking and txt does not.
            if (key == "md") root.click(R.id.cb_thinking)
            val file = root.export(key)
            // The export script reached the WebView.
            assertTrue(shadowOf(webView()).lastEvaluatedJavascript.contains("history_messages"))
            assertTrue(root.shown(R.id.success_layout))
            assertEquals(activity.currentDisplayPath(), file.parent)
            assertTrue(file.name, file.name.startsWith("周末_计划_") && file.name.endsWith(".$key"))
            val text = file.readText()
            when (key) {
                "txt" -> assertTrue(text.contains("答案文字") && !text.contains("思考文字"))
                "md" -> assertTrue(text.contains("答案文字") && text.contains("思考文字"))
                "json" -> assertEquals("答案文字", JSONObject(text).getJSONArray("messages").getJSONObject(1).getString("content"))
                "html", "doc" -> assertTrue(text.contains("viewport") && text.contains("周末/&lt;计划&gt;") && text.contains("答案文字"))
                "pdf" -> assertTrue(text.startsWith("%PDF"))
            }
            // The switch is turned back off so the formats after md export without thinking.
            if (key == "md") root.click(R.id.cb_thinking)
            // The open-file button views that file with its MIME type and a read grant.
            root.click(R.id.btn_open_file)
            val intent = nextView()
            assertEquals(mimes[i], intent.type)
            // The FileProvider URI ends with the exported file's name.
            assertEquals(file.name, intent.data!!.lastPathSegment)
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            root.click(R.id.btn_done)
        }
    }

    @Test
    fun pdfOfALongChatHasSeveralPages() {
        // 40 user messages of three lines each are enough to need more than one page.
        val long = (1..40).joinToString(",", "[", "]") { """{"role":"USER","content":"第 $it 段\n很长的一行文字\n再一行"}""" }
        assertTrue(Loader.loadPDF(PdfBuilder.buildPdf("长对话", long, false)).numberOfPages > 1)
        // One long reply goes on over the next page, and so does its thinking box, grey at its left.
        val lines = (1..80).joinToString("\\n") { "第 $it 段很长的一行文字" }
        // lines is joined with a literal backslash-n, so JSON parsing turns it into 80 real lines
        // inside one message.
        assertTrue(Loader.loadPDF(PdfBuilder.buildPdf("长回答", """[{"role":"ASSISTANT","content":"$lines"}]""", false)).numberOfPages > 1)
        // renderImage(1) is the second page, because page indexes start at zero.
        val page2 = PDFRenderer(Loader.loadPDF(PdfBuilder.buildPdf("长思考", """[{"role":"ASSISTANT","thinking_content":"$lines","content":"短"}]""", true))).renderImage(1)
        // The mask drops the alpha byte, so only the RGB of that pixel is compared.
        assertEquals(0xE2E8F0, page2.getRGB(55, 50) and 0xFFFFFF)
    }

    @Test
    fun failedExportShowsTheErrorAndRetryGoesBack() {
        start()
        val root = open()
        // "not json" makes JSON parsing throw, and the sheet shows the error panel with a
        // non-blank message.
        root.export("json", "not json")
        assertTrue(root.shown(R.id.error_layout) && root.text(R.id.tv_error_msg).isNotBlank())
        root.click(R.id.btn_retry)
        assertTrue(root.shown(R.id.chooser_layout))
        root.card("txt").performClick()
        // An empty error from the page is replaced by the sheet's default message.
        bridge().onError("")
        assertEquals("导出失败，请稍后重试", root.text(R.id.tv_error_msg))
    }

    @Test
    fun exportWithNoAnswerTimesOut() {
        start()
        val root = open()
        root.card("txt").performClick()
        // After 45 seconds with no answer from the page, the sheet's timeout fires.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS)
        assertEquals("导出超时，请重试", root.text(R.id.tv_error_msg))
        assertTrue(root.shown(R.id.error_layout))
        root.click(R.id.btn_retry)
        root.export("txt")
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS)
        // After a successful export, the earlier timeout must not fire later and replace the
        // success panel.
        assertTrue(root.shown(R.id.success_layout))
    }

    @Test
    fun pickedFolderHoldsAndTakesTheExports() {
        start()
        val root = open()
        val before = root.text(R.id.tv_path)
        root.click(R.id.btn_change_folder)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        // A cancelled pick leaves the shown folder unchanged.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertEquals(before, root.text(R.id.tv_path))

        // The tree id "primary:Documents/Chats" maps to the external storage root plus
        // Documents/Chats.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Documents/Chats")
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
        val chosen = File(Environment.getExternalStorageDirectory(), "Documents/Chats").path
        assertEquals(chosen, root.text(R.id.tv_path))
        assertEquals(chosen, root.export("txt").parent)
        // A new activity reads the same prefs, so the picked folder is kept.
        assertEquals(chosen, start().currentDisplayPath())
    }

    @Test
    fun folderButtonsAndHelpOpenTheFolder() {
        start()
        val root = open()
        root.click(R.id.btn_open_folder)
        val folder = nextView()
        assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, folder.type)
        // The default folder Download/Explore is written as a document id on the primary volume.
        assertEquals("primary:Download/Explore", DocumentsContract.getDocumentId(folder.data))
        root.export("txt")
        root.click(R.id.btn_view_folder)
        assertEquals(folder.data, nextView().data)

        root.click(R.id.tv_missing_file_help)
        val help = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(help.findViewById<TextView>(android.R.id.message)!!.text.contains(activity.currentDisplayPath()))
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(folder.data, nextView().data)

        // With no app to take it, a Toast says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With checkActivities on, starting an intent that no activity handles throws
        // ActivityNotFoundException, which startViewer turns into the Toast.
        root.click(R.id.btn_open_folder)
        assertEquals("没有可以打开它的应用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun thinkingSwitchIsResetOnceThenRemembered() {
        // The switch is stored as on in these prefs, yet the first opening shows it off.
        RuntimeEnvironment.getApplication().getSharedPreferences("DeepSeekExportPrefs", Context.MODE_PRIVATE)
            .edit().putBoolean("include_thinking", true).commit()
        start()
        var root = open()
        assertFalse(root.thinking().isChecked)
        root.thinking().performClick()
        root.click(R.id.btn_close)
        assertTrue(open().thinking().isChecked)
        start()
        root = open()
        assertTrue(root.thinking().isChecked)
        // Tapping the card turns the switch off, and the next activity shows it off too.
        root.click(R.id.layout_thinking_card)
        start()
        assertFalse(open().thinking().isChecked)
    }

    @Test
    fun closingTheSheetDropsThePendingTimeout() {
        // The controller is kept so the activity can be destroyed at the end.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Both Close and Done dismiss the sheet mid-export, and the timeout must not show an error
        // afterwards.
        for (button in listOf(R.id.btn_close, R.id.btn_done)) {
            val root = open()
            root.card("pdf").performClick()
            root.click(button)
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS)
            assertFalse(root.shown(R.id.error_layout))
        }
        open()
        // Destroying the activity dismisses the sheet through onDestroy.
        controller.destroy()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
