/*
 * Hosts the chat web site in a WebView and the export sheet behind the action bar's 导出 item. An
 * export asks the page for the open chat through a short script, which answers through the
 * ExportBridge interface; the file is then written into the export folder, which defaults to
 * Download/Explore and may be changed with the system folder picker.
 */
package com.garletro.explore

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.view.Menu
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var exportDialog: ExportDialog
    /**
     * Holds only the export folder that the user picked.
     */
    private val prefs by lazy { getSharedPreferences("ExploreFolderPrefs", Context.MODE_PRIVATE) }

    /**
     * The format and switch of the export in flight, read when the page answers.
     */
    private var pendingFormat = "txt"
    private var pendingThinking = false

    companion object {
        private const val CHAT_URL = "https://chat.deepseek.com/"
        private const val MENU_EXPORT = 1
        private const val REQUEST_FOLDER = 1
        private const val PREF_KEY_DIR = "export_dir"
        private const val STORAGE_AUTHORITY = "com.android.externalstorage.documents"
        /**
         * Reads the open chat (its address ends in /a/chat/s/<id>) with the user's token and hands
         * its title and messages to ExportBridge.onChat; any failure goes to ExportBridge.onError.
         */
        private const val EXPORT_JS = """(function(){Promise.resolve().then(function(){
var id=location.pathname.split('/s/')[1];
var token=JSON.parse(localStorage.getItem('userToken')).value;
return fetch('/api/v0/chat/history_messages?chat_session_id='+id,{headers:{authorization:'Bearer '+token}});
}).then(function(r){return r.json();}).then(function(j){var d=j.data.biz_data;
ExportBridge.onChat(d.chat_session.title,JSON.stringify(d.chat_messages));
}).catch(function(e){ExportBridge.onError(String(e));});})()"""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(ExportBridge(), "ExportBridge")
        setContentView(webView)
        webView.loadUrl(CHAT_URL)
        exportDialog = ExportDialog(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_EXPORT, Menu.NONE, "导出").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != MENU_EXPORT) return super.onOptionsItemSelected(item)
        exportDialog.show()
        return true
    }

    override fun onDestroy() {
        exportDialog.dismiss()
        super.onDestroy()
    }

    /**
     * The picked folder, or Download/Explore; created on first use.
     */
    private fun exportDir(): File {
        val default = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/Explore")
        return File(prefs.getString(PREF_KEY_DIR, null) ?: default.path).apply { mkdirs() }
    }

    fun currentDisplayPath(): String = exportDir().absolutePath

    fun runExportFromNative(format: String, includeThinking: Boolean) {
        pendingFormat = format
        pendingThinking = includeThinking
        webView.evaluateJavascript(EXPORT_JS, null)
    }

    /**
     * Called by the page's script off the UI thread.
     */
    inner class ExportBridge {
        @JavascriptInterface
        fun onChat(title: String, messagesJson: String) = runOnUiThread { saveExport(title, messagesJson) }

        @JavascriptInterface
        fun onError(message: String) = runOnUiThread { exportDialog.setError(message) }
    }

    private fun saveExport(title: String, messagesJson: String) {
        try {
            val (bytes, mime) = if (pendingFormat == "pdf") {
                PdfBuilder.buildPdf(title, messagesJson, pendingThinking) to "application/pdf"
            } else {
                ChatExporter.build(pendingFormat, title, messagesJson, pendingThinking)
            }
            // Characters that file names cannot hold become '_'; the time stamp keeps names apart.
            val baseName = title.trim().replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").ifEmpty { "chat" }
            val fileName = baseName + "_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + "." + pendingFormat
            val dir = exportDir()
            File(dir, fileName).writeBytes(bytes)
            exportDialog.setSuccess(fileName, dir.absolutePath, mime)
        } catch (e: Exception) {
            exportDialog.setError(e.message ?: "")
        }
    }

    @Suppress("DEPRECATION")
    fun pickExportFolder() = startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER)

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != REQUEST_FOLDER || resultCode != RESULT_OK || uri == null) return
        // A tree id such as primary:Documents/Chats names a volume and a path on it.
        val (volume, path) = DocumentsContract.getTreeDocumentId(uri).split(":", limit = 2)
        val root = if (volume == "primary") Environment.getExternalStorageDirectory().path else "/storage/$volume"
        prefs.edit().putString(PREF_KEY_DIR, File(root, path).path).apply()
        exportDialog.updatePath(currentDisplayPath())
    }

    fun openExportFolderNative() {
        val primary = Environment.getExternalStorageDirectory().path
        val path = currentDisplayPath()
        val documentId = if (path.startsWith(primary)) "primary:" + path.removePrefix(primary).trimStart('/')
            else path.removePrefix("/storage/").replaceFirst('/', ':')
        val uri = DocumentsContract.buildDocumentUri(STORAGE_AUTHORITY, documentId)
        startViewer(Intent(Intent.ACTION_VIEW).setDataAndType(uri, DocumentsContract.Document.MIME_TYPE_DIR))
    }

    fun openExportedFileNative(fileName: String, mime: String) {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", File(exportDir(), fileName))
        startViewer(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    private fun startViewer(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "没有可以打开它的应用", Toast.LENGTH_SHORT).show()
        }
    }
}
