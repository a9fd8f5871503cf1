/*
 * Converts focus sessions and their notes to and from a Markdown file, derives repository paths
 * from session data, and merges two copies of the same session. The front matter carries every
 * field, with strings stored as unpadded URL-safe Base64. encode builds the canonical bytes.
 * decode reads the front-matter lines in a fixed order, rebuilds the session, re-encodes it and
 * requires a byte-for-byte match, so it rejects any file whose bytes differ from what encode
 * produces. Merging and legacy consolidation end with the same encode call as a final validity and
 * size check. Legacy single-note files are read by decodeLegacy and folded into the modern session
 * that holds the same note. Every failure ends in invalid() or conflict(), which throw
 * GitNotesException.
 */
package com.solrora.focus

import org.json.JSONException
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Base64
import java.util.Locale

internal object GitSyncCodec {

    private const val LEGACY_SESSION_PREFIX = "legacy-session:legacy:"
    /**
     * Lowercase 64-character hex, the same shape hex produces from a 32-byte SHA-256 digest.
     */
    private val sha256Pattern = Regex("^[0-9a-f]{64}$")

    const val MAX_SESSION_BYTES = 512 * 1024
    const val MAX_NOTE_BYTES = 64 * 1024
    const val MAX_DELETION_BYTES = 4 * 1024
    const val MAX_NOTE_CHARACTERS = 2_000
    const val MAX_TASK_CHARACTERS = 80
    const val MAX_NOTES = 1_000
    /**
     * Upper bound applied to every epoch-millisecond field in validate and decodeLegacy.
     */
    const val MAX_TIMESTAMP = 253_402_300_799_999L

    private val statuses = setOf(
        "running",
        "paused",
        "completed",
        "stopped"
    )
    /**
     * Ties on createdAt fall back to id, so a given set of notes always has one order and one
     * encoding, whatever order it arrived in.
     */
    private val noteOrder = compareBy<GitSyncNote> { it.createdAt }.thenBy { it.id }
    /**
     * STRICT resolving with "uuuu" makes impossible dates such as a 30th of February fail to parse
     * instead of being adjusted.
     */
    private val legacyDate = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss 'UTC'", Locale.ROOT)
        .withResolverStyle(ResolverStyle.STRICT)
    /**
     * The zone is needed because an Instant has no calendar fields to format without one; UTC
     * keeps the stamp independent of the device.
     */
    private val filenameDate = DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss", Locale.ROOT)
        .withZone(ZoneOffset.UTC)
    // The title is any run of what filenameTitle keeps (no control characters); "." would miss the
    // line separators U+2028/U+2029 a pasted task can hold, and the file would never be listed.
    internal val sessionFilenamePattern = Regex("^[0-9]{8}-[0-9]{6}_\\P{Cc}+_[0-9a-f]{16}\\.md$")
    /**
     * Matches the file name deletionPath builds: the full 64-character idHash of the id.
     */
    internal val deletionFilenamePattern = Regex("^[0-9a-f]{64}\\.md$")
    /**
     * No sign and no leading zeros, so "+7" and "007" are rejected and each number has exactly the
     * one spelling encode writes.
     */
    private val unsignedNumber = Regex("^(?:0|[1-9][0-9]*)$")

    /**
     * Builds "<dir>/yyyyMMdd-HHmmss_<title>_<16 hex>.md" from startedAt in UTC, the sanitized task
     * and the first 16 hex characters of idHash. For example, task "Read / write" gives title
     * "Read _ write". The hash part keeps two sessions with the same start second and task on
     * different paths.
     */
    fun path(target: GitNotesTarget, session: GitSyncSession): String {
        validate(session)
        val stamp = filenameDate.format(Instant.ofEpochMilli(session.startedAt))
        val title = filenameTitle(session.task)
        return "${GitNotesApi.validateTarget(target).directory}/${stamp}_${title}_${idHash(session.id).take(16)}.md"
    }

    /**
     * Tombstones live under "deleted/" and are named by the full id hash, so the id text itself
     * never appears in a path.
     */
    fun deletionPath(target: GitNotesTarget, id: String): String {
        validId(id)
        return "${GitNotesApi.validateTarget(target).directory}/deleted/${idHash(id)}.md"
    }

    fun idHash(id: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8))
        return hex(bytes)
    }

    /**
     * Because encode sorts the notes, two sessions with equal fields get the same fingerprint
     * whatever their note order; an invalid session throws here just as it does in encode.
     */
    fun fingerprint(session: GitSyncSession): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(encode(session))
        return hex(digest)
    }

    /**
     * Validates the session first. The order of the front-matter lines must stay identical to the
     * order of decode's field() calls, or files written here will no longer decode.
     */
    fun encode(session: GitSyncSession): ByteArray {
        validate(session)
        val notes = session.notes.sortedWith(noteOrder)
        val body = buildString {
            append("---\n")
            append("fufan-sync: 2\n")
            // Base64 keeps newlines, ": " and "---" inside user text from breaking the line-based
            // parsing.
            append("id-base64: ").append(metadata(session.id)).append('\n')
            append("task-base64: ").append(metadata(session.task)).append('\n')
            append("duration-minutes: ").append(session.durationMinutes).append('\n')
            append("is-break: ").append(session.isBreak).append('\n')
            append("started-at: ").append(session.startedAt).append('\n')
            append("status: ").append(session.status).append('\n')
            append("remaining-millis: ").append(session.remainingMillis).append('\n')
            append("ended-at: ").append(session.endedAt).append('\n')
            append("updated-at: ").append(session.updatedAt).append('\n')
            // decode reads this count and then expects exactly that many id, created-at and text
            // triples.
            append("notes: ").append(notes.size).append('\n')
            notes.forEachIndexed { index, note ->
                append("note-").append(index).append("-id-base64: ").append(metadata(note.id)).append('\n')
                append("note-").append(index).append("-created-at: ").append(note.createdAt).append('\n')
                append("note-").append(index).append("-text-base64: ").append(metadata(note.text)).append('\n')
            }
            // decode never parses the readable body below; its re-encode comparison rejects any
            // edit to it.
            append("---\n\n# ")
            append(markdownTitle(session.task)).append("\n\n- ")
            val category = if (session.isBreak) "休息" else "专注"
            append(category).append(" · ")
            append(displayTime(session.startedAt)).append(" · ")
            append(session.durationMinutes).append(" 分钟 · ")
            append(statusLabel(session.status)).append('\n')
            // An endedAt of 0 means the session has not ended; validate requires 0 for every
            // non-terminal status.
            if (session.endedAt > 0L) {
                append("- 结束：").append(displayTime(session.endedAt)).append('\n')
            }
            append("\n## 速记\n\n")
            if (notes.isEmpty()) {
                append("_暂无已保存速记_\n")
            } else {
                notes.forEachIndexed { index, note ->
                    if (index > 0) append("\n")
                    append("### ").append(displayTime(note.createdAt)).append("\n\n")
                    // Line endings are normalized only in the readable copy; the Base64 metadata
                    // keeps the original text.
                    append(note.text.replace("\r\n", "\n").replace('\r', '\n')).append('\n')
                }
            }
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        // The limit is checked on the final bytes, so a session that passes validate can still
        // fail here, for example 1,000 notes of 2,000 characters each.
        if (bytes.size > MAX_SESSION_BYTES) invalid()
        return bytes
    }

    /**
     * utf8 rejects empty input, input over 512 KiB and malformed UTF-8 before any parsing starts.
     */
    fun decode(bytes: ByteArray): GitSyncSession {
        val text = utf8(bytes, MAX_SESSION_BYTES)
        if (!text.startsWith("---\n")) invalid()
        // The search starts at 4 so the opening "---\n" cannot match. indexOf then returns either
        // -1 or a value of at least 4, so end < 4 means the closing delimiter is missing.
        val end = text.indexOf("\n---\n", startIndex = 4)
        if (end < 4) invalid()
        val fields = text.substring(4, end).split('\n')
        var cursor = 0
        // Each call consumes the next line and requires the exact "name: " prefix plus a non-empty
        // value, so reordered, renamed or empty fields are rejected.
        fun field(name: String): String {
            val line = fields.getOrNull(cursor++) ?: invalid()
            val prefix = "$name: "
            if (!line.startsWith(prefix) || line.length == prefix.length) invalid()
            return line.removePrefix(prefix)
        }

        if (field("fufan-sync") != "2") invalid()
        val id = decodeMetadata(field("id-base64"))
        val task = decodeMetadata(field("task-base64"))
        val duration = strictLong(field("duration-minutes"))
        val isBreak = when (field("is-break")) {
            "true" -> true
            "false" -> false
            else -> invalid()
        }
        val startedAt = strictLong(field("started-at"))
        val status = field("status")
        val remaining = strictLong(field("remaining-millis"))
        val endedAt = strictLong(field("ended-at"))
        val updatedAt = strictLong(field("updated-at"))
        val noteCount = strictLong(field("notes"))
        // Both ranges are checked before toInt. A huge note count is therefore rejected before the
        // map below tries to read that many notes.
        if (duration !in 1..180 || noteCount !in 0..MAX_NOTES) invalid()
        val notes = (0 until noteCount.toInt()).map {
            GitSyncNote(
                id = decodeMetadata(field("note-$it-id-base64")),
                createdAt = strictLong(field("note-$it-created-at")),
                text = decodeMetadata(field("note-$it-text-base64"))
            )
        }.sortedWith(noteOrder)
        // Any front-matter line left unread, such as a duplicated or unknown field, makes the file
        // invalid.
        if (cursor != fields.size) invalid()

        val session = GitSyncSession(
            id = id,
            task = task,
            durationMinutes = duration.toInt(),
            isBreak = isBreak,
            startedAt = startedAt,
            status = status,
            remainingMillis = remaining,
            endedAt = endedAt,
            updatedAt = updatedAt,
            notes = notes
        )
        validate(session)
        // Re-encoding catches everything the field parsing does not. This includes edits to the
        // readable body, notes listed out of sorted order, extra blank lines and trailing text.
        if (!encode(session).contentEquals(bytes)) invalid()
        return session
    }

    /**
     * A tombstone carries only the id, with the same Base64 framing as session files.
     */
    fun encodeDeletion(id: String): ByteArray {
        validId(id)
        val body = "---\nfufan-deleted: 1\nid-base64: ${metadata(id)}\n---\n"
        return body.toByteArray(Charsets.UTF_8).also {
            if (it.size > MAX_DELETION_BYTES) invalid()
        }
    }

    fun decodeDeletion(bytes: ByteArray): String {
        val text = utf8(bytes, MAX_DELETION_BYTES)
        val prefix = "---\nfufan-deleted: 1\nid-base64: "
        val suffix = "\n---\n"
        // Requiring the whole text to be exactly prefix, Base64 and suffix rejects extra lines
        // before the re-encode comparison runs.
        if (!text.startsWith(prefix) || !text.endsWith(suffix)) invalid()
        val id = decodeMetadata(text.substring(prefix.length, text.length - suffix.length))
        validId(id)
        if (!encodeDeletion(id).contentEquals(bytes)) invalid()
        return id
    }

    /**
     * Merges two copies of one session. The id, task, start, duration and break flag identify it
     * and must match, or a conflict is thrown. Notes are joined by id, and the same id with
     * different content is also a conflict.
     */
    fun merge(first: GitSyncSession, second: GitSyncSession): GitSyncSession {
        validate(first)
        validate(second)
        if (first.id != second.id || first.task != second.task ||
            first.startedAt != second.startedAt ||
            first.durationMinutes != second.durationMinutes ||
            first.isBreak != second.isBreak
        ) conflict()

        val notesById = linkedMapOf<String, GitSyncNote>()
        first.notes.forEach { notesById[it.id] = it }
        second.notes.forEach { note ->
            notesById[note.id]?.let { if (it != note) conflict() }
            notesById[note.id] = note
        }

        // Scalar fields come from one whole copy. A terminal copy beats a non-terminal one, then
        // the newer updatedAt wins, then higher statusRank, later endedAt and less remaining time.
        // Example with equal updatedAt: paused (rank 1) beats running (rank 0); two running copies
        // with 60,000 and 30,000 ms left pick the 30,000 one.
        val selected = when {
            terminal(first) != terminal(second) -> if (terminal(first)) first else second
            first.updatedAt != second.updatedAt -> if (first.updatedAt > second.updatedAt) first else second
            else -> listOf(first, second).maxWithOrNull(
                compareBy<GitSyncSession> { statusRank(it.status) }
                    .thenBy { it.endedAt }
                    .thenBy { -it.remainingMillis }
            )!!
        }
        // The note union can exceed MAX_NOTES or MAX_SESSION_BYTES, so encode runs once more to
        // throw instead of returning an oversized session.
        val merged = selected.copy(
            updatedAt = maxOf(first.updatedAt, second.updatedAt),
            notes = notesById.values.sortedWith(noteOrder)
        )
        encode(merged)
        return merged
    }

    /**
     * A repeated id within either list is invalid. Across the two lists, equal ids are merged
     * pairwise, each session is validated through encode, and the result is sorted by start time,
     * then id.
     */
    fun merge(local: List<GitSyncSession>, incoming: List<GitSyncSession>): List<GitSyncSession> {
        if (local.map { it.id }.distinct().size != local.size ||
            incoming.map { it.id }.distinct().size != incoming.size
        ) invalid()
        val byId = linkedMapOf<String, GitSyncSession>()
        (local + incoming).forEach { session ->
            encode(session)
            byId[session.id] = byId[session.id]?.let { merge(it, session) } ?: session
        }
        return consolidateLegacySessions(byId.values.toList())
            .sortedWith(compareBy<GitSyncSession> { it.startedAt }.thenBy { it.id })
    }

    /**
     * Folds each legacy session into the modern session that holds its marker note. The marker's
     * id is "legacy:<hash>", and a modern note matches when idHash of its own id equals that hash.
     * The legacy session's other notes join the destination and the legacy session is removed.
     * Legacy sessions are handled in id order, and each merge reads the destination from byId, so
     * several legacy sessions can add to one destination.
     */
    private fun consolidateLegacySessions(
        sessions: List<GitSyncSession>
    ): List<GitSyncSession> {
        val byId = sessions.associateBy { it.id }.toMutableMap()
        val modernNotes = sessions
            .filter { legacyHash(it) == null }
            .flatMap { session -> session.notes.map { note -> Triple(session, note, idHash(note.id)) } }
            .groupBy { it.third }
        sessions.filter { legacyHash(it) != null }
            .sortedBy { it.id }
            .forEach { legacy ->
                val hash = legacyHash(legacy) ?: return@forEach
                // A legacy session without its marker note has nothing to match against and is
                // left as it is.
                legacy.notes.firstOrNull { it.id == "legacy:$hash" } ?: return@forEach
                val destinationId = findLegacyDestination(
                    legacy,
                    modernNotes[hash].orEmpty()
                ) ?: return@forEach
                val destination = byId.getValue(destinationId)
                val notes = linkedMapOf<String, GitSyncNote>()
                destination.notes.forEach { notes[it.id] = it }
                legacy.notes
                    .filterNot { it.id == "legacy:$hash" }
                    .forEach { note ->
                        notes[note.id]?.let { if (it != note) conflict() }
                        notes[note.id] = note
                    }
                val merged = destination.copy(notes = notes.values.sortedWith(noteOrder))
                encode(merged)
                byId[destinationId] = merged
                byId.remove(legacy.id)
            }
        return byId.values.toList()
    }

    /**
     * Looks up the destination for a single legacy session, scanning the given sessions' note-id
     * hashes directly instead of using a prebuilt index.
     */
    internal fun legacyDestinationId(
        legacy: GitSyncSession,
        sessions: List<GitSyncSession>
    ): String? {
        val hash = legacyHash(legacy) ?: return null
        val candidates = sessions
            .filter { legacyHash(it) == null }
            .flatMap { session ->
                session.notes
                    .filter { idHash(it.id) == hash }
                    .map { note -> Triple(session, note, hash) }
            }
        return findLegacyDestination(legacy, candidates)
    }

    /**
     * Returns null unless the id is the legacy prefix followed by exactly a lowercase 64-hex hash.
     */
    private fun legacyHash(session: GitSyncSession): String? {
        if (!session.id.startsWith(LEGACY_SESSION_PREFIX)) return null
        val hash = session.id.removePrefix(LEGACY_SESSION_PREFIX)
        return hash.takeIf { sha256Pattern.matches(it) }
    }

    /**
     * Every candidate must have the legacy task and the same note text. Its createdAt must equal
     * the legacy one, either exactly or after truncating the modern value to whole seconds:
     * 1700000000123 becomes 1700000000000 and matches a legacy 1700000000000. Any mismatch is a
     * conflict. The smallest session id wins, so the pick does not depend on list order.
     */
    private fun findLegacyDestination(
        legacy: GitSyncSession,
        candidates: List<Triple<GitSyncSession, GitSyncNote, String>>
    ): String? {
        val hash = legacyHash(legacy) ?: return null
        val legacyNote = legacy.notes.firstOrNull { it.id == "legacy:$hash" } ?: return null
        if (candidates.isEmpty()) return null
        candidates.forEach { (session, note, _) ->
            // Legacy timestamps may have lost their sub-second part.
            if (session.task != legacy.task ||
                note.text != legacyNote.text ||
                (note.createdAt != legacyNote.createdAt &&
                    note.createdAt / 1000L * 1000L != legacyNote.createdAt)
            ) conflict()
        }
        return candidates.minOf { it.first.id }
    }

    /**
     * Expects "# <title>\n\n<label><date>\n\n<body>" in a file named by 64 hex characters.
     * dateStart skips the two newlines plus the three-character label: a title "A" gives titleEnd
     * 3 and dateStart 8.
     */
    fun decodeLegacy(bytes: ByteArray, file: GitSyncRemoteFile): GitNotesNote {
        val filename = file.path.substringAfterLast('/')
        if (!Regex("^[0-9a-f]{64}\\.md$").matches(filename)) invalid()
        val text = utf8(bytes, MAX_NOTE_BYTES)
        val titleEnd = text.indexOf("\n\n时间：")
        // A titleEnd of -1 means the label line is missing; a titleEnd of 2 means an empty title,
        // which the isBlank check rejects later.
        if (!text.startsWith("# ") || titleEnd < 2) invalid()
        val dateStart = titleEnd + 5
        val bodyStart = text.indexOf("\n\n", dateStart)
        // indexOf returns -1 when there is no blank line after the date, and that is the only way
        // bodyStart can be below dateStart.
        if (bodyStart < dateStart) invalid()
        val createdAt = try {
            LocalDateTime.parse(text.substring(dateStart, bodyStart), legacyDate)
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli()
        } catch (_: Exception) {
            invalid()
        }
        // Removes the backslash in front of each character that markdownTitle escapes, reversing
        // that escaping.
        val task = text.substring(2, titleEnd).replace(Regex("\\\\([\\\\`*_{}\\[\\]()#+\\-.!|<>~])"), "$1")
        val body = text.substring(bodyStart + 2).removeSuffix("\n")
        if (task.isBlank() || task.length > MAX_TASK_CHARACTERS ||
            body.isBlank() || body.length > MAX_NOTE_CHARACTERS ||
            createdAt !in 1..MAX_TIMESTAMP
        ) invalid()
        validateUnicode(task)
        validateUnicode(body)
        return GitNotesNote(
            id = "legacy:" + filename.removeSuffix(".md"),
            text = body,
            createdAt = createdAt,
            task = task
        )
    }

    /**
     * Checks every rule encode depends on. remainingMillis may not exceed the planned duration: 25
     * minutes allows up to 1,500,000 ms. A completed session must have 0 ms left. endedAt must be
     * 0 while the session is running or paused, and must not be before startedAt once it is
     * completed or stopped.
     */
    private fun validate(session: GitSyncSession) {
        validId(session.id)
        validateUnicode(session.task)
        if (session.task.isBlank() || session.task.length > MAX_TASK_CHARACTERS) invalid()
        if (session.task.contains('\u0000')) invalid()
        if (session.durationMinutes !in 1..180 || session.status !in statuses) invalid()
        if (session.startedAt !in 1..MAX_TIMESTAMP) invalid()
        if (session.updatedAt !in session.startedAt..MAX_TIMESTAMP) invalid()
        if (session.endedAt !in 0..MAX_TIMESTAMP) invalid()
        val planned = session.durationMinutes * 60_000L
        if (session.remainingMillis !in 0..planned || session.notes.size > MAX_NOTES) invalid()
        // Duplicate note ids would collapse in the id-keyed maps used by merge, so they are
        // rejected here.
        if (session.notes.map { it.id }.distinct().size != session.notes.size) invalid()
        if (terminal(session) && session.endedAt < session.startedAt) invalid()
        if (!terminal(session) && session.endedAt != 0L) invalid()
        if (session.status == "completed" &&
            session.remainingMillis != 0L
        ) invalid()
        session.notes.forEach { note ->
            validId(note.id)
            validateUnicode(note.text)
            if (note.text.isBlank() || note.text.length > MAX_NOTE_CHARACTERS ||
                note.text.contains('\u0000')
            ) invalid()
            if (note.text.toByteArray(Charsets.UTF_8).size > MAX_NOTE_BYTES) invalid()
            if (note.createdAt !in 1..MAX_TIMESTAMP) invalid()
        }
    }

    private fun validId(id: String) {
        // The length limit counts UTF-16 units; control characters are banned because ids also
        // appear in line-based text.
        if (id.isBlank() || id.length > 512 || id.any { it.isISOControl() }) invalid()
        validateUnicode(id)
    }

    /**
     * REPORT makes malformed or truncated sequences throw instead of turning into replacement
     * characters; that exception then becomes invalid().
     */
    internal fun utf8(bytes: ByteArray, limit: Int): String {
        if (bytes.isEmpty() || bytes.size > limit) invalid()
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: Exception) {
            invalid()
        }
    }

    /**
     * Parses a JSON object after a strict character scan. The scan limits nesting to 32 levels,
     * rejects single quotes and raw control characters inside strings, and rejects text after the
     * top-level object, so "{\"a\":1}{}" fails at its first closing brace.
     */
    internal fun jsonObject(bytes: ByteArray, limit: Int): JSONObject {
        val text = utf8(bytes, limit).trim()
        if (!text.startsWith('{') || !text.endsWith('}')) invalid()
        // Strict pre-scan: bounded nesting, no single quotes, no control characters in strings,
        // and nothing after the top-level object closes.
        var depth = 0
        var index = 0
        var inString = false
        var escaped = false
        while (index < text.length) {
            val character = text[index]
            if (inString) {
                if (character.code < 32) invalid()
                // A backslash escapes exactly one following character, so an escaped quote does
                // not end the string.
                if (escaped) escaped = false
                else if (character == '\\') escaped = true
                else if (character == '"') inString = false
            } else when (character) {
                '"' -> inString = true
                '\'' -> invalid()
                '{', '[' -> if (++depth > 32) invalid()
                '}', ']' -> if (--depth < 0 || (depth == 0 && index != text.lastIndex)) invalid()
            }
            index++
        }
        // A string left open, or brackets left unclosed, at the end of the text is rejected.
        if (inString || depth != 0) invalid()
        return try {
            JSONObject(text)
        } catch (_: JSONException) {
            invalid()
        }
    }

    /**
     * Requires every high surrogate to be followed by a low one, and rejects a lone low surrogate.
     * Strings then turn into UTF-8 and back unchanged, so the byte comparisons in decode hold.
     */
    private fun validateUnicode(value: String) {
        var index = 0
        while (index < value.length) {
            val character = value[index]
            if (Character.isHighSurrogate(character)) {
                if (index + 1 >= value.length || !Character.isLowSurrogate(value[index + 1])) invalid()
                index += 2
            } else {
                if (Character.isLowSurrogate(character)) invalid()
                index++
            }
        }
    }

    /**
     * Collapses whitespace, keeps at most 48 code points, and turns control and path-reserved
     * characters into '_'. It then merges runs of '_' and trims spaces, underscores and hyphens
     * from both ends, falling back to "untitled" when nothing is left.
     */
    private fun filenameTitle(value: String): String {
        val collapsed = value.replace(Regex("\\s+"), " ").trim()
        val sanitized = buildString {
            var visible = 0
            var index = 0
            while (index < collapsed.length && visible < 48) {
                val codePoint = collapsed.codePointAt(index)
                // The check is limited to the Basic Multilingual Plane so that toChar cannot
                // truncate a supplementary code point into a reserved character.
                val problematic = codePoint <= 0xFFFF &&
                    "\\/:*?\"<>|".contains(codePoint.toChar())
                if (Character.isISOControl(codePoint) || problematic) append('_')
                else appendCodePoint(codePoint)
                index += Character.charCount(codePoint)
                visible++
            }
        }.replace(Regex("_+"), "_").trim(' ', '_', '-')
        return sanitized.ifEmpty { "untitled" }
    }

    /**
     * Puts a backslash before every Markdown-special character so the task shows as literal
     * heading text.
     */
    private fun markdownTitle(value: String): String {
        val normalized = value.replace(Regex("\\s+"), " ").trim()
        return buildString {
            normalized.forEach { character ->
                if (character in "\\`*_{}[]()#+-.!|<>~") append('\\')
                append(character)
            }
        }
    }

    /**
     * The unpadded URL-safe alphabet is exactly what decodeMetadata's pattern accepts.
     */
    private fun metadata(value: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

    private fun decodeMetadata(value: String): String {
        // The length cap applies before decoding. Comparing the re-encoded value afterwards
        // rejects non-canonical Base64, such as non-zero unused trailing bits.
        if (value.length > 128 * 1024 || !Regex("^[A-Za-z0-9_-]+$").matches(value)) invalid()
        val bytes = try {
            Base64.getUrlDecoder().decode(value)
        } catch (_: IllegalArgumentException) {
            invalid()
        }
        val decoded = utf8(bytes, MAX_NOTE_BYTES)
        if (metadata(decoded) != value) invalid()
        return decoded
    }

    private fun strictLong(value: String): Long {
        if (!unsignedNumber.matches(value)) invalid()
        // The pattern allows arbitrarily many digits, so toLongOrNull is what rejects values
        // beyond Long range, such as a 20-digit number.
        return value.toLongOrNull() ?: invalid()
    }

    private fun displayTime(value: Long): String =
        DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(value))

    /**
     * The else branch covers "stopped", since validate admits only the four listed statuses.
     */
    private fun statusLabel(status: String): String = when (status) {
        "running" -> "进行中"
        "paused" -> "已暂停"
        "completed" -> "已完成"
        else -> "提前结束"
    }

    private fun terminal(session: GitSyncSession): Boolean =
        session.status == "completed" || session.status == "stopped"

    /**
     * Used only in merge's final tie-break; a higher rank wins.
     */
    internal fun statusRank(status: String): Int = when (status) {
        "completed" -> 3
        "stopped" -> 2
        "paused" -> 1
        else -> 0
    }

    /**
     * Masking with 0xFF stops negative bytes from sign-extending into more than two hex digits.
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * Every format, size or validation failure is reported as INVALID_RESPONSE.
     */
    private fun invalid(): Nothing = throw GitNotesException(
        GitNotesErrorKind.INVALID_RESPONSE,
        "同步文件可能已被手工修改，或格式、大小不符合要求；已停止同步，本机记录未被覆盖。"
    )

    /**
     * Reported when two copies of the same session or note disagree in fields that must match.
     */
    private fun conflict(): Nothing = throw GitNotesException(
        GitNotesErrorKind.CONFLICT,
        "同一记录存在不同版本，已保留原记录并停止同步；不会覆盖任何一方的内容。"
    )
}
