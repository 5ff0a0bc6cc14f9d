/*
 * Runs an export picker in a bottom sheet: six format cards in two rows, a remembered switch for
 * including thinking, and buttons that pass folder and file actions to the activity. The sheet
 * swaps between four panels (chooser, progress, success, error), and showState keeps exactly one
 * of them visible. Tapping a card shows progress, arms a 45-second timeout and hands the format
 * key and switch state to the activity. The public setSuccess and setError calls then cancel that
 * timeout and show their panel. show() reloads the path and switch each time the same instance is
 * reopened.
 */
package com.garletro.explore

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * All views are inflated and bound once in init, so show() and the result setters always touch the
 * same views.
 */
class ExportDialog(private val activity: MainActivity) {
    private val dialog: BottomSheetDialog = BottomSheetDialog(activity)
    /**
     * Holds only the thinking switch value and the one-time reset marker.
     */
    private val prefs: SharedPreferences = activity.getSharedPreferences("DeepSeekExportPrefs", Context.MODE_PRIVATE)
    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread and may change
     * views.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var chooserLayout: View
    private lateinit var progressLayout: View
    private lateinit var successLayout: View
    private lateinit var errorLayout: View
    private lateinit var pathView: TextView
    private lateinit var thinkingCheck: SwitchCompat
    private lateinit var successName: TextView
    private lateinit var successPath: TextView
    private lateinit var errorMsg: TextView

    /**
     * Raised on every export start. A timeout captures the value it had when armed, so one left
     * over from run 1 finds 1 != 2 after a second start and does nothing.
     */
    private var exportToken = 0
    private var lastFileName: String = ""
    /**
     * Used when a success reports a blank MIME type, and before any success at all.
     */
    private var lastMime: String = "*/*"
    /**
     * At most one timeout is pending at a time, because every new arm and every result clears the
     * previous one first.
     */
    private var timeoutRunnable: Runnable? = null

    companion object {
        private const val PREF_KEY_THINKING = "include_thinking"
        private const val EXPORT_TIMEOUT_MS = 45_000L
        /**
         * key is the string handed to runExportFromNative; name and desc are the two text lines on
         * the card.
         */
        data class Format(val key: String, val iconRes: Int, val name: String, val desc: String)
        /**
         * List order fixes grid position: indices 0 to 2 fill the first row and 3 to 5 fill the
         * second.
         */
        private val FORMATS = listOf(
            Format("txt", R.drawable.ic_format_txt, "TXT", "纯文本轻巧便携"),
            Format("json", R.drawable.ic_format_json, "JSON", "备份存档格式"),
            Format("md", R.drawable.ic_format_md, "Markdown", "笔记通用格式"),
            Format("html", R.drawable.ic_format_html, "HTML", "网页排版自适应"),
            Format("doc", R.drawable.ic_format_doc, "Word", "适合办公与编辑"),
            Format("pdf", R.drawable.ic_format_pdf, "PDF", "适合阅读与打印")
        )
    }

    init {
        val view = activity.layoutInflater.inflate(R.layout.dialog_export, null)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setOnShowListener {
            // The sheet container is looked up in the show listener, so its default background is
            // cleared on every show.
            dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)
        }
        dialog.setDismissWithAnimation(true)
        // Any dismissal (close, done, swipe or outside tap) drops the pending timeout, so it
        // cannot switch a hidden sheet to the error panel.
        dialog.setOnDismissListener { cancelTimeout() }

        bindViews(view)
        buildFormatGrid(view)
    }

    private fun bindViews(root: View) {
        chooserLayout = root.findViewById(R.id.chooser_layout)
        progressLayout = root.findViewById(R.id.progress_layout)
        successLayout = root.findViewById(R.id.success_layout)
        errorLayout = root.findViewById(R.id.error_layout)

        pathView = root.findViewById(R.id.tv_path)
        thinkingCheck = root.findViewById(R.id.cb_thinking)
        successName = root.findViewById(R.id.tv_success_name)
        successPath = root.findViewById(R.id.tv_success_path)
        errorMsg = root.findViewById(R.id.tv_error_msg)

        // One-time reset of the thinking preference, marked by "include_thinking_v2".
        if (!prefs.contains("include_thinking_v2")) {
            // The marker key is written in the same edit, so this forces thinking off only once,
            // and later choices survive relaunches.
            prefs.edit().putBoolean("include_thinking_v2", true).putBoolean(PREF_KEY_THINKING, false).apply()
        }

        // Set before the change listener is attached, so this first load writes nothing back.
        thinkingCheck.isChecked = prefs.getBoolean(PREF_KEY_THINKING, false)

        // Checked / unchecked tints for the switch thumb and track.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked))
        thinkingCheck.thumbTintList = ColorStateList(states, intArrayOf(Color.parseColor("#0284C7"), Color.parseColor("#94A3B8")))
        thinkingCheck.trackTintList = ColorStateList(states, intArrayOf(Color.parseColor("#BAE6FD"), Color.parseColor("#CBD5E1")))

        // Every change writes through, including reloads from show() and taps on the surrounding
        // card.
        thinkingCheck.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(PREF_KEY_THINKING, isChecked).apply()
        }

        root.findViewById<View>(R.id.layout_thinking_card)?.setOnClickListener {
            // Tapping anywhere on the card flips the switch, and the listener above then saves the
            // new value.
            thinkingCheck.isChecked = !thinkingCheck.isChecked
        }

        root.findViewById<View>(R.id.btn_close).setOnClickListener { dialog.dismiss() }
        root.findViewById<View>(R.id.btn_change_folder).setOnClickListener { activity.pickExportFolder() }
        root.findViewById<View>(R.id.btn_open_folder).setOnClickListener { activity.openExportFolderNative() }
        root.findViewById<View>(R.id.btn_open_file).setOnClickListener { activity.openExportedFileNative(lastFileName, lastMime) }
        root.findViewById<View>(R.id.btn_view_folder).setOnClickListener { activity.openExportFolderNative() }
        root.findViewById<View>(R.id.btn_done).setOnClickListener { dialog.dismiss() }
        // Retry goes back to the chooser and does not repeat the last format, so the user picks
        // again.
        root.findViewById<View>(R.id.btn_retry).setOnClickListener { showState(chooserLayout) }
        root.findViewById<View>(R.id.btn_close_error).setOnClickListener { dialog.dismiss() }
        
        // 文件未显示的说明入口
        root.findViewById<View>(R.id.tv_missing_file_help)?.setOnClickListener {
            showMissingFilesDialog()
        }
    }

    private fun showMissingFilesDialog() {
        // The path is read when the help link is tapped, so it reflects any folder change.
        val displayPath = activity.currentDisplayPath()
        AlertDialog.Builder(activity)
            .setTitle("为什么有些文件未在此显示？")
            .setMessage("为保护您的手机隐私与存储安全，应用遵循 Android 沙盒安全规范，绝不随意扫描您的全盘个人文件。\n\n您导出的所有原始文件（PDF、Word、Markdown 等）均已完整保存在手机本地目录：\n$displayPath\n\n卸载或更新应用均不会丢失。您可以直接在手机自带的「文件管理」或微信/QQ 发送文件中找到它们。")
            .setPositiveButton("打开文件管理") { _, _ ->
                activity.openExportFolderNative()
            }
            .setNegativeButton("知道了", null)
            .show()
    }

    private fun buildFormatGrid(root: View) {
        val row1 = root.findViewById<LinearLayout>(R.id.row_formats_1)
        val row2 = root.findViewById<LinearLayout>(R.id.row_formats_2)

        FORMATS.forEachIndexed { i, f ->
            val card = createFormatCard(f)
            // Width 0 with weight 1 gives the three cards in a row equal widths.
            val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                // i % 3 gives the column: column 0 has no start margin and column 2 has no end
                // margin. For example, i = 4 is the middle of row two and gets 5dp on both sides.
                marginStart = if (i % 3 == 0) 0 else dp(5)
                marginEnd = if (i % 3 == 2) 0 else dp(5)
                bottomMargin = dp(10)
            }
            // Any index of 3 or more goes to the second row, so extra formats would crowd row two.
            if (i < 3) row1.addView(card, lp) else row2.addView(card, lp)
        }
    }

    private fun createFormatCard(f: Format): View {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setPadding(dp(12), dp(12), dp(12), dp(12))
            isClickable = true
            isFocusable = true
            // doc and pdf get an amber 2dp border and ripple; all other formats get a 1dp grey
            // border.
            val isHighlight = (f.key == "doc" || f.key == "pdf")
            
            // Ripple and border tint
            val rippleColor = ColorStateList.valueOf(Color.parseColor(if (isHighlight) "#33F59E0B" else "#330284C7"))
            val shape = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(12).toFloat()
                setStroke(dp(if (isHighlight) 2 else 1), Color.parseColor(if (isHighlight) "#F59E0B" else "#E2E8F0"))
            }
            // With no mask layer, the ripple is clipped to the rounded white shape.
            background = RippleDrawable(rippleColor, shape, null)

            val icon = ImageView(activity).apply {
                setImageResource(f.iconRes)
            }
            addView(icon, LinearLayout.LayoutParams(dp(36), dp(36)).apply { bottomMargin = dp(8) })

            val name = TextView(activity).apply {
                text = f.name
                setTextColor(Color.parseColor("#1E293B"))
                typeface = Typeface.DEFAULT_BOLD
                textSize = 13f
            }
            addView(name)

            val desc = TextView(activity).apply {
                text = f.desc
                setTextColor(Color.parseColor("#64748B"))
                textSize = 10f
            }
            addView(desc, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2) })

            // Each card starts an export with its own key.
            setOnClickListener { startExport(f.key) }
        }
    }

    private fun startExport(format: String) {
        // Progress is shown first because the timeout reports only while this panel is still
        // visible.
        showState(progressLayout)
        val token = ++exportToken
        cancelTimeout()
        timeoutRunnable = Runnable {
            // Both checks must hold: a stale token or a panel already changed by a result means
            // the timeout stays silent.
            if (token == exportToken && progressLayout.visibility == View.VISIBLE) {
                setError("导出超时，请重试")
            }
        }.also { handler.postDelayed(it, EXPORT_TIMEOUT_MS) }

        // The switch is read at tap time, so a toggle just before tapping is honoured.
        activity.runExportFromNative(format, thinkingCheck.isChecked)
    }

    private fun showState(visible: View) {
        // Views are compared by identity, so passing any view other than these four hides all of
        // them.
        chooserLayout.visibility = if (visible === chooserLayout) View.VISIBLE else View.GONE
        progressLayout.visibility = if (visible === progressLayout) View.VISIBLE else View.GONE
        successLayout.visibility = if (visible === successLayout) View.VISIBLE else View.GONE
        errorLayout.visibility = if (visible === errorLayout) View.VISIBLE else View.GONE
    }

    fun show() {
        // Refreshed on every open, since the folder or the saved preference may have changed while
        // the sheet was hidden.
        pathView.text = activity.currentDisplayPath()
        thinkingCheck.isChecked = prefs.getBoolean(PREF_KEY_THINKING, false)
        showState(chooserLayout)
        dialog.show()
    }

    fun dismiss() {
        // Any exception thrown by the dismiss call is swallowed, so dismiss() never passes an
        // exception on to its caller.
        try {
            dialog.dismiss()
        } catch (e: Exception) {
        }
    }

    /**
     * Only changes the label; the folder itself is managed by the activity.
     */
    fun updatePath(path: String) { pathView.text = path }

    fun setSuccess(fileName: String, savedPath: String, mimeType: String) {
        // The timeout is cancelled first so it cannot replace this success with a timeout error.
        cancelTimeout()
        lastFileName = fileName
        lastMime = mimeType.ifBlank { "*/*" }
        successName.text = fileName
        successPath.text = savedPath
        showState(successLayout)
    }

    fun setError(message: String) {
        cancelTimeout()
        // A blank message falls back to a generic failure text.
        errorMsg.text = message.ifBlank { "导出失败，请稍后重试" }
        showState(errorLayout)
    }

    private fun cancelTimeout() {
        // With nothing pending, this only clears the field.
        timeoutRunnable?.let { handler.removeCallbacks(it) }
        timeoutRunnable = null
    }

    /**
     * Converts dp to pixels, rounding to nearest: at density 2.75, dp(5) = 13.75 + 0.5 = 14.25,
     * which becomes 14.
     */
    private fun dp(v: Int): Int = (v * activity.resources.displayMetrics.density + 0.5f).toInt()
}
