/*
 * Turns a JSON array of chat messages into the bytes and MIME type of one text file format. build
 * first parses every element into a private Message, fixing its display label and clearing its
 * thinking unless it is wanted. One branch per format then renders that list. html and doc share
 * buildHtml and differ only in MIME type, and an unknown format throws IllegalArgumentException.
 */
package com.garletro.explore

import android.text.TextUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes the chat that PdfBuilder draws as txt, json, md, html or doc (HTML that Word opens), from
 * the same title and messages and with the same labels.
 */
object ChatExporter {
    private class Message(val role: String, val label: String, val content: String, val thinking: String)

    /**
     * Returns (bytes, MIME type). Thinking is kept only when includeThinking is on and it is not
     * blank.
     */
    fun build(format: String, title: String, messagesJsonStr: String, includeThinking: Boolean): Pair<ByteArray, String> {
        // Malformed JSON, or an element that is not an object, throws JSONException.
        val messagesArray = JSONArray(messagesJsonStr)
        val messages = (0 until messagesArray.length()).map { i ->
            val obj = messagesArray.getJSONObject(i)
            // A message with no role counts as USER, so it gets the user label.
            val role = obj.optString("role", "USER")
            val thinking = obj.optString("thinking_content", "")
            // Only the role USER, in any letter case, gets the user label; any other role, such as
            // ASSISTANT, gets the assistant label.
            Message(role, if (role.equals("USER", ignoreCase = true)) "用户" else "DeepSeek",
                obj.optString("content", ""), if (includeThinking && thinking.isNotBlank()) thinking else "")
        }

        val (text, mime) = when (format) {
            "txt" -> buildString {
                append(title).append("\n\n")
                for (m in messages) {
                    append("【").append(m.label).append("】\n")
                    // Blank thinking was already cleared to empty in the parse step, so an
                    // emptiness check is enough here.
                    if (m.thinking.isNotEmpty()) append("思考过程：\n").append(m.thinking).append("\n\n")
                    append(m.content).append("\n\n")
                }
            } to "text/plain"
            "md" -> buildString {
                append("# ").append(title).append("\n\n")
                for (m in messages) {
                    append("## ").append(m.label).append("\n\n")
                    // Each newline in the thinking is followed by "> " so every line stays inside
                    // the quote; for example, "a\nb" becomes "> a\n> b".
                    if (m.thinking.isNotEmpty()) append("> 思考过程：\n> ").append(m.thinking.replace("\n", "\n> ")).append("\n\n")
                    append(m.content).append("\n\n")
                }
            } to "text/markdown"
            "json" -> JSONObject().put("title", title).put("messages", JSONArray(messages.map { m ->
                JSONObject().put("role", m.role).put("content", m.content).apply {
                    // The thinking_content key is written only when the message has thinking, so
                    // without it the key is absent.
                    if (m.thinking.isNotEmpty()) put("thinking_content", m.thinking)
                }
            })).toString(2) to "application/json"
            "html" -> buildHtml(title, messages) to "text/html"
            "doc" -> buildHtml(title, messages) to "application/msword"
            else -> throw IllegalArgumentException("不支持的格式：$format")
        }
        /**
         * Kotlin's toByteArray encodes as UTF-8, which matches the charset that the HTML declares.
         */
        return text.toByteArray() to mime
    }

    private fun buildHtml(title: String, messages: List<Message>): String {
        // Newlines become <br> only after escaping, so the inserted tags are not escaped; for
        // example, "周末/<计划>" becomes "周末/&lt;计划&gt;".
        fun html(s: String) = TextUtils.htmlEncode(s).replace("\n", "<br>")
        return buildString {
            append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">")
            append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
            append("<title>").append(html(title)).append("</title></head><body>\n<h1>").append(html(title)).append("</h1>\n")
            for (m in messages) {
                append("<h3>").append(html(m.label)).append("</h3>\n")
                if (m.thinking.isNotEmpty()) append("<blockquote>思考过程：<br>").append(html(m.thinking)).append("</blockquote>\n")
                append("<p>").append(html(m.content)).append("</p>\n")
            }
            append("</body></html>\n")
        }
    }
}
