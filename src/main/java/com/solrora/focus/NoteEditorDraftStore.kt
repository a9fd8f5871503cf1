/*
 * Saves per-session text drafts in private SharedPreferences, keyed by the SHA-256 hex of the
 * session id rather than the raw id. Every operation holds one lock kept in the companion, so it
 * is shared by all instances in the process. Saving empty text removes the entry, so load returns
 * "" both for a missing draft and an empty one.
 */
package com.solrora.focus

import android.content.Context
import java.security.MessageDigest

class NoteEditorDraftStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("overlay_note_editor_drafts", Context.MODE_PRIVATE)

    fun load(sessionId: String): String = synchronized(lock) {
        preferences.getString(key(sessionId), "").orEmpty()
    }

    fun save(sessionId: String, text: String) = synchronized(lock) {
        preferences.edit().apply {
            if (text.isEmpty()) remove(key(sessionId)) else putString(key(sessionId), text)
        }.apply()
    }

    /**
     * The entry is removed only if the stored text still equals expectedText, so a later save
     * survives. A missing entry counts as "".
     */
    fun clearIfUnchanged(sessionId: String, expectedText: String) = synchronized(lock) {
        val storageKey = key(sessionId)
        if (preferences.getString(storageKey, "").orEmpty() == expectedText) {
            preferences.edit().remove(storageKey).apply()
        }
    }

    fun clear(sessionId: String) = synchronized(lock) {
        preferences.edit().remove(key(sessionId)).apply()
    }

    private fun key(sessionId: String): String = MessageDigest
        .getInstance("SHA-256")
        .digest(sessionId.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    private companion object {
        val lock = Any()
    }
}
