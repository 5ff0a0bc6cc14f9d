/*
 * Turns a chat transcript, given as a JSON array of messages, into a paged PDF held in memory and
 * returned as bytes. A centred title and an export note come first. Each message then becomes a
 * coloured block holding a role label, an optional boxed thinking section and its content lines,
 * with light markdown stripped and fenced code drawn on a dark band. Every piece of a block is
 * laid out before any drawing, so the block's height is known when its background is painted. The
 * page, canvas and vertical position live in mutable locals that the nested page-break helpers
 * update, and the rest of the drawing reads them afterwards.
 */
package com.garletro.explore

import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.ByteArrayOutputStream
import org.json.JSONArray

object PdfBuilder {
    /**
     * Page sizes are in PostScript points (1/72 inch), so the text area is 595 - 2 * 40 = 515
     * points wide.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val MARGIN_X = 40f
    private const val MARGIN_Y = 40f
    private const val CONTENT_WIDTH = PAGE_WIDTH - 2f * MARGIN_X

    /**
     * Returns whether the line is a heading, together with its plain text. A line counts as a
     * heading when it starts with any run of '#', even with no space after it. A leading "- ", "*
     * " or "+ " becomes a bullet, and only one '>' is removed from a quote. Inline markers are
     * stripped after these line-start checks.
     */
    private fun cleanMarkdownForPdfLine(line: String): Pair<Boolean, String> {
        var l = line.trim()
        var isHeading = false
        if (l.startsWith("#")) {
            var i = 0
            while (i < l.length && l[i] == '#') {
                i++
            }
            l = l.drop(i).trim()
            isHeading = true
        } else if (l.startsWith("- ") || l.startsWith("* ") || l.startsWith("+ ")) {
            l = "• " + l.substring(2).trim()
        } else if (l.startsWith(">")) {
            l = l.removePrefix(">").trim()
        }

        // Triple stars are handled before double and single ones, so "***x***" loses all six stars
        // in the first step. The lookarounds in the single-star pattern stop it from matching a
        // star that sits next to another star.
        l = l.replace(Regex("\\*\\*\\*(.+?)\\*\\*\\*"), "$1")
        l = l.replace(Regex("\\*\\*(.+?)\\*\\*"), "$1")
        l = l.replace(Regex("(?<!\\*)\\*([^*\\n]+)\\*(?!\\*)"), "$1")
        l = l.replace(Regex("`([^`]+)`"), "$1")
        l = l.replace(Regex("\\[([^\\]]+)\\]\\([^)]+\\)"), "$1")

        return Pair(isHeading, l)
    }

    /**
     * Reads "role", "content" and "thinking_content" from each element. Malformed JSON, or an
     * element that is not an object, throws from org.json.
     */
    fun buildPdf(title: String, messagesJsonStr: String, includeThinking: Boolean): ByteArray {
        val messagesArray = JSONArray(messagesJsonStr)
        val pdfDocument = PdfDocument()
        var pageNum = 1
        var pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNum).create()
        var page = pdfDocument.startPage(pageInfo)
        var canvas = page.canvas
        var currentY = MARGIN_Y

        // 分页用的辅助函数
        fun checkPageBreak(neededHeight: Float) {
            // With a bottom limit of 842 - 40 = 802, a piece 30 points tall at y = 780 starts a
            // new page. The open page is finished first because PdfDocument refuses to start a
            // page while another is still open.
            if (currentY + neededHeight > PAGE_HEIGHT - MARGIN_Y) {
                pdfDocument.finishPage(page)
                pageNum++
                pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNum).create()
                page = pdfDocument.startPage(pageInfo)
                canvas = page.canvas
                currentY = MARGIN_Y
            }
        }

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        // 1. 绘制大标题
        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0284C7")
            textSize = 18f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val titleLayout = StaticLayout.Builder.obtain(title, 0, title.length, titlePaint, CONTENT_WIDTH.toInt())
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .build()
        // The extra 40 points cover the export note and the gap under it, which get no check of
        // their own.
        checkPageBreak(titleLayout.height + 40f)
        canvas.save()
        canvas.translate(MARGIN_X, currentY)
        titleLayout.draw(canvas)
        canvas.restore()
        currentY += titleLayout.height + 6f

        // 2. 绘制导出说明
        val exportNoteStr = "由 DeepSeekExplore 本地引擎导出生成"
        val notePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#64748B")
            textSize = 9.5f
        }
        val noteLayout = StaticLayout.Builder.obtain(exportNoteStr, 0, exportNoteStr.length, notePaint, CONTENT_WIDTH.toInt())
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .build()
        canvas.save()
        canvas.translate(MARGIN_X, currentY)
        noteLayout.draw(canvas)
        canvas.restore()
        currentY += noteLayout.height + 20f

        // 设置不同文本格式的画笔
        val rolePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 11.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0F172A")
            textSize = 10.5f
            typeface = Typeface.DEFAULT
        }
        val headingPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0F172A")
            textSize = 12f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val thinkPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#475569")
            textSize = 9.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
        }
        val codePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#F8FAFC") // 浅灰白代码块字体
            textSize = 9.5f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        }

        // The same 12-point padding sets the top inset and both side insets. This leaves 491
        // points for the role label, 475 for thinking text and 481 for content lines.
        val PADDING_X = 12f
        val BLOCK_TEXT_WIDTH = CONTENT_WIDTH - 2 * PADDING_X

        for (i in 0 until messagesArray.length()) {
            val obj = messagesArray.getJSONObject(i)
            val role = obj.optString("role", "USER")
            // A role that is missing or equals "USER" in any case is drawn as the user, and any
            // other value is drawn as the assistant.
            val roleName = if (role.equals("USER", ignoreCase = true)) "用户" else "DeepSeek"
            val roleColor = if (role.equals("USER", ignoreCase = true)) Color.parseColor("#0284C7") else Color.parseColor("#059669")
            val bgColor = if (role.equals("USER", ignoreCase = true)) Color.parseColor("#F0F9FF") else Color.parseColor("#F0FDF4")
            val toolbarColor = if (role.equals("USER", ignoreCase = true)) Color.parseColor("#38BDF8") else Color.parseColor("#34D399")

            val contentStr = obj.optString("content", "")
            val thinkingContentStr = obj.optString("thinking_content", "")

            // ===== 预排版计算高度 =====
            rolePaint.color = roleColor
            val roleLayout = StaticLayout.Builder.obtain(roleName, 0, roleName.length, rolePaint, BLOCK_TEXT_WIDTH.toInt()).build()

            var thinkLayout: StaticLayout? = null
            
            if (includeThinking && thinkingContentStr.isNotBlank()) {
                // The heading flag is discarded here and blank lines are dropped, so thinking text
                // is uniform italic under a label line.
                val thinkProcessedLines = thinkingContentStr.split("\n").map { cleanMarkdownForPdfLine(it).second }.filter { it.isNotBlank() }
                val thinkProcessedText = "思考过程：\n" + thinkProcessedLines.joinToString("\n")
                thinkLayout = StaticLayout.Builder.obtain(thinkProcessedText, 0, thinkProcessedText.length, thinkPaint, (BLOCK_TEXT_WIDTH - 16f).toInt()).build()
            }

            // All lines are laid out before drawing so the block's height is known for the
            // background and the page-break check.
            val lines = contentStr.split("\n")
            var inCodeBlock = false
            val layouts = mutableListOf<Pair<Boolean, StaticLayout>>() // Pair<isCode, Layout>

            for (line in lines) {
                val trimmedLine = line.trim()
                // The fence line is never drawn, and any language tag after the backticks is lost.
                // A fence that is never closed makes every later line code.
                if (trimmedLine.startsWith("```")) {
                    inCodeBlock = !inCodeBlock
                    continue
                }

                if (inCodeBlock) {
                    // Code lines keep their original indentation and their markdown, and a blank
                    // one becomes a single space.
                    val cleanText = line.ifEmpty { " " }
                    val lineLayout = StaticLayout.Builder.obtain(cleanText, 0, cleanText.length, codePaint, (BLOCK_TEXT_WIDTH - 10f).toInt()).build()
                    layouts.add(Pair(true, lineLayout))
                } else {
                    val (isHeading, cleanedLine) = cleanMarkdownForPdfLine(line)
                    val linePaint = if (isHeading) headingPaint else bodyPaint
                    val drawText = if (cleanedLine.isEmpty()) " " else cleanedLine
                    val lineLayout = StaticLayout.Builder.obtain(drawText, 0, drawText.length, linePaint, (BLOCK_TEXT_WIDTH - 10f).toInt()).build()
                    layouts.add(Pair(false, lineLayout))
                }
            }

            var totalContentHeight = 0f
            for ((isCode, lineLayout) in layouts) {
                // These 2 and 3 point gaps match the advance used in the drawing loop.
                totalContentHeight += lineLayout.height + if (isCode) 2f else 3f
            }

            // With a 15-point role label, no thinking and 100 points of content, the block is 12 +
            // 15 + 6 + 100 = 133 points tall.
            val totalBlockHeight = PADDING_X + roleLayout.height + 6f + (if (thinkLayout != null) thinkLayout.height + 14f else 0f) + totalContentHeight
            // The break check reserves at most 180 points of the block, so a block taller than that
            // still starts on the current page and goes on over the next ones.
            checkPageBreak(totalBlockHeight.coerceAtMost(180f))

            // ===== 实际绘制 =====
            // 角色块背景
            val blockTop = currentY
            // This is a var because each page break inside the block moves it onto the new page's
            // coordinates.
            var blockBottom = blockTop + totalBlockHeight
            bgPaint.style = Paint.Style.FILL

            // Draws the block's background from top down to its bottom, or to the bottom margin when
            // the block goes on over the next page.
            fun drawBlockBackground(top: Float) {
                // A block from y = 700 to y = 1000 is painted only down to 802 on this page.
                val bottom = minOf(blockBottom, PAGE_HEIGHT - MARGIN_Y)
                bgPaint.color = bgColor
                canvas.drawRoundRect(RectF(MARGIN_X, top, PAGE_WIDTH - MARGIN_X, bottom), 6f, 6f, bgPaint)

                // 绘制左侧色彩小标
                bgPaint.color = toolbarColor
                canvas.drawRect(MARGIN_X, top, MARGIN_X + 4f, bottom, bgPaint)
            }
            drawBlockBackground(blockTop)

            var drawY = blockTop + PADDING_X

            // Starts a new page when the next piece would pass the bottom margin, and carries the
            // rest of the block's background over to it.
            fun breakInBlock(neededHeight: Float) {
                // The pageNum comparison detects whether checkPageBreak opened a page. The shift
                // keeps the same height left below drawY: with blockBottom 1000 and drawY 790, the
                // new top is 40 and blockBottom becomes 250, so 210 points remain. The canvas read
                // by drawBlockBackground is the shared var, so the new page's background lands on
                // the new canvas.
                val lastPage = pageNum
                currentY = drawY
                checkPageBreak(neededHeight)
                if (pageNum == lastPage) return
                blockBottom += currentY - drawY
                drawY = currentY
                drawBlockBackground(drawY)
            }

            // 渲染角色名称
            canvas.save()
            canvas.translate(MARGIN_X + PADDING_X, drawY)
            roleLayout.draw(canvas)
            canvas.restore()
            drawY += roleLayout.height + 6f

            // 渲染思考过程 (缩进显示)
            if (thinkLayout != null) {
                // The box goes on over the next pages from the first line that would pass the
                // bottom margin; shownHeight is the part of the layout drawn on earlier pages.
                breakInBlock(thinkLayout.getLineBottom(0) + 8f)
                // With 15-point lines, a 300-point layout and drawY 700, room is 94 and the first
                // slice ends at 90. On the next page room is 754 + 90, so the last 210 points are
                // drawn and the loop ends.
                var shownHeight = 0
                while (true) {
                    val room = (PAGE_HEIGHT - MARGIN_Y - drawY - 8f).toInt() + shownHeight
                    // partEnd is the top of the line that contains room, so a line that would be
                    // cut off moves whole to the next page.
                    val partEnd = if (room >= thinkLayout.height) thinkLayout.height else thinkLayout.getLineTop(thinkLayout.getLineForVertical(room))
                    bgPaint.color = Color.parseColor("#E2E8F0")
                    canvas.drawRoundRect(RectF(MARGIN_X + PADDING_X, drawY, PAGE_WIDTH - MARGIN_X - PADDING_X, drawY + partEnd - shownHeight + 8f), 4f, 4f, bgPaint)
                    canvas.save()
                    // The clip shows only the slice from shownHeight to partEnd. The negative
                    // shift lines up that slice with drawY + 4.
                    canvas.clipRect(MARGIN_X, drawY + 4f, PAGE_WIDTH - MARGIN_X, drawY + 4f + partEnd - shownHeight)
                    canvas.translate(MARGIN_X + PADDING_X + 8f, drawY + 4f - shownHeight)
                    thinkLayout.draw(canvas)
                    canvas.restore()
                    if (partEnd == thinkLayout.height) break
                    drawY += partEnd - shownHeight
                    shownHeight = partEnd
                    // PAGE_HEIGHT always exceeds the space left, so this always starts a new page.
                    breakInBlock(PAGE_HEIGHT.toFloat())
                }
                // drawY still points at the top of the last slice, so only that slice's height is
                // added, plus the gap under the box.
                drawY += thinkLayout.height - shownHeight + 12f
            }

            // 渲染回复正文
            for ((isCode, lineLayout) in layouts) {
                // A content line is never split; a line that does not fit moves whole to the next
                // page.
                breakInBlock(lineLayout.height.toFloat())
                if (isCode) {
                     // The dark band reaches 1 point above and below the line so the light code
                     // text stays readable on it.
                     bgPaint.color = Color.parseColor("#1E293B")
                     canvas.drawRoundRect(RectF(MARGIN_X + PADDING_X, drawY - 1f, PAGE_WIDTH - MARGIN_X - PADDING_X, drawY + lineLayout.height + 1f), 3f, 3f, bgPaint)
                }
                canvas.save()
                canvas.translate(MARGIN_X + PADDING_X + 4f, drawY)
                lineLayout.draw(canvas)
                canvas.restore()
                drawY += lineLayout.height + if (isCode) 2f else 3f
            }

            // blockBottom, not drawY, sets the next block's start, which leaves a 14-point gap
            // between blocks.
            currentY = blockBottom + 14f
        }

        // The last page is still open here and has to be finished before writing.
        pdfDocument.finishPage(page)

        val outputStream = ByteArrayOutputStream()
        // The bytes are already copied into the stream, so closing the document afterwards does
        // not affect the returned array.
        pdfDocument.writeTo(outputStream)
        pdfDocument.close()
        return outputStream.toByteArray()
    }
}
