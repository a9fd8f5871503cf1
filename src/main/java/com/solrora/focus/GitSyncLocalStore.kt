/*
 * Declares local session storage: listing sessions and deleted ids, merging incoming sessions,
 * deleting by id and importing notes.
 */
package com.solrora.focus

interface GitSyncLocalStore {
    fun sessions(): List<GitSyncSession>
    fun deletedSessionIds(): Set<String>
    @Throws(GitNotesException::class)
    fun merge(sessions: List<GitSyncSession>): Int
    fun deleteSessions(ids: Set<String>): Set<String>
    @Throws(GitNotesException::class)
    fun importLegacy(notes: List<GitNotesNote>): Int
}
