/*
 * Keeps app state in one private SharedPreferences file: a source device profile, the login
 * session, change tracking for clues and messages (seen ID sets, baseline-ready flags and
 * timestamps, pending or unread counts, detail text) and a few diagnostic strings. Every accessor
 * opens the file by name and every write ends in apply(), so a read right after a write sees the
 * new value in memory. saveSession and clearSession reset the tracking keys together with the
 * session. For clues and for messages, ensure…At fills the baseline timestamp only while it is
 * zero, and mark…Ready sets the ready flag as a separate step.
 */
package com.brimenix.crm.data

import android.content.Context

/**
 * Holds no fields beyond key names, so each call reads the file fresh and nothing is cached here.
 */
object Prefs {
    /**
     * Every key below lives in this one file, which is why clearSession removes keys one by one
     * instead of clearing the file.
     */
    private const val FILE = "brimenix_prefs"
    private const val KEY_SOURCE_ID = "source_profile_id"
    private const val KEY_SOURCE_BRAND = "source_profile_brand"
    private const val KEY_SOURCE_MODEL = "source_profile_model"
    private const val KEY_SOURCE_DIRS = "source_profile_dirs"
    private const val KEY_SOURCE_VERSION = "source_profile_version"

    /**
     * Returns null only when the profile ID is missing. Other missing fields fall back to an empty
     * string, an empty list or version 0.
     */
    fun getSourceConfig(context: Context): SourceConfig? {
        val sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val profileId = sp.getString(KEY_SOURCE_ID, null) ?: return null
        val brand = sp.getString(KEY_SOURCE_BRAND, "") ?: ""
        val model = sp.getString(KEY_SOURCE_MODEL, "") ?: ""
        // Directories are stored as a string set, so the list order follows set iteration, not the
        // order they were saved in.
        val dirs = sp.getStringSet(KEY_SOURCE_DIRS, emptySet())?.toList() ?: emptyList()
        val version = sp.getInt(KEY_SOURCE_VERSION, 0)
        return SourceConfig(profileId, brand, model, dirs, version)
    }

    /**
     * Converting directories to a set drops duplicates, so ["a", "a", "b"] is read back as two
     * entries.
     */
    fun saveSourceConfig(context: Context, config: SourceConfig) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString(KEY_SOURCE_ID, config.profileId)
            .putString(KEY_SOURCE_BRAND, config.brand)
            .putString(KEY_SOURCE_MODEL, config.model)
            .putStringSet(KEY_SOURCE_DIRS, config.directories.toSet())
            .putInt(KEY_SOURCE_VERSION, config.version)
            .apply()
    }
    private const val KEY_TOKEN = "session_token"
    private const val KEY_USER_ID = "session_user_id"
    private const val KEY_USER_NAME = "session_user_name"
    private const val KEY_REAL_NAME = "session_real_name"
    private const val KEY_ROLE_TYPE = "session_role_type"

    /**
     * Needs both a token and a user ID. A stored empty string counts as missing, so
     * updateSessionToken(context, "") makes this return null.
     */
    fun getSession(context: Context): Session? {
        val sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // Mapping null to "" lets one isEmpty check cover both an absent key and an empty value.
        val token = sp.getString(KEY_TOKEN, null) ?: ""
        val userId = sp.getString(KEY_USER_ID, null) ?: ""
        if (token.isEmpty() || userId.isEmpty()) return null
        return Session(
            token = token,
            userId = userId,
            userName = sp.getString(KEY_USER_NAME, "") ?: "",
            realName = sp.getString(KEY_REAL_NAME, "") ?: "",
            roleTypeName = sp.getString(KEY_ROLE_TYPE, "") ?: "",
        )
    }

    // Storing a new session also resets clue and message tracking for that user.
    fun saveSession(context: Context, session: Session) {
        // The baseline timestamps are set to now, not removed, so a later ensure…At call keeps
        // them. The two currentTimeMillis calls can differ slightly, so the clue and message times
        // need not match.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, session.token)
            .putString(KEY_USER_ID, session.userId)
            .putString(KEY_USER_NAME, session.userName)
            .putString(KEY_REAL_NAME, session.realName)
            .putString(KEY_ROLE_TYPE, session.roleTypeName)
            .putString(KEY_LAST_USER, session.userName)
            .remove(KEY_SEEN_CLUES)
            .remove(KEY_CLUE_BASELINE)
            .remove(KEY_PENDING_NEW_CLUES)
            .putLong(KEY_CLUE_BASELINE_AT, System.currentTimeMillis())
            .remove(KEY_SEEN_MESSAGES)
            .remove(KEY_MESSAGE_BASELINE)
            .remove(KEY_MESSAGE_UNREAD)
            .putLong(KEY_MESSAGE_BASELINE_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Changes only the role name. The next getSession result carries it, which changes
     * isChannelRole and canEditClues, while tracking keys stay untouched.
     */
    fun saveSessionRoleType(context: Context, roleTypeName: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ROLE_TYPE, roleTypeName)
            .apply()
    }

    /**
     * Replaces only the token. The user fields and all clue and message tracking stay as they are.
     */
    fun updateSessionToken(context: Context, token: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, token)
            .apply()
    }

    /**
     * Unlike saveSession, this removes the baseline timestamps, so they read 0 afterwards. The
     * last user name, source config, channel ID, diagnostic strings and both detail strings are
     * kept.
     */
    fun clearSession(context: Context) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USER_NAME)
            .remove(KEY_REAL_NAME)
            .remove(KEY_ROLE_TYPE)
            .remove(KEY_SEEN_CLUES)
            .remove(KEY_CLUE_BASELINE)
            .remove(KEY_CLUE_BASELINE_AT)
            .remove(KEY_PENDING_NEW_CLUES)
            .remove(KEY_SEEN_MESSAGES)
            .remove(KEY_MESSAGE_BASELINE)
            .remove(KEY_MESSAGE_BASELINE_AT)
            .remove(KEY_MESSAGE_UNREAD)
            .apply()
    }

    private const val KEY_CLUE_BASELINE = "clue_baseline_ready"
    private const val KEY_CLUE_BASELINE_AT = "clue_baseline_at"

    /**
     * False until markClueBaselineReady runs. saveSession and clearSession remove the flag, so it
     * starts false again.
     */
    fun isClueBaselineReady(context: Context): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_CLUE_BASELINE, false)

    /**
     * Reads 0 after clearSession or before any write, and ensureClueBaselineAt uses that 0 to know
     * it may fill the value.
     */
    fun clueBaselineAt(context: Context): Long =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong(KEY_CLUE_BASELINE_AT, 0L)

    /**
     * The read and write here are separate steps, so two callers racing could each write their own
     * time.
     */
    fun ensureClueBaselineAt(context: Context) {
        val sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        if (sp.getLong(KEY_CLUE_BASELINE_AT, 0L) == 0L) {
            sp.edit().putLong(KEY_CLUE_BASELINE_AT, System.currentTimeMillis()).apply()
        }
    }

    fun markClueBaselineReady(context: Context) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_CLUE_BASELINE, true)
            .apply()
    }

    private const val KEY_LAST_USER = "last_user_name"
    private const val KEY_LAST_SERVICE_START = "last_service_start"
    private const val KEY_LAST_NOTIFY = "last_notify_result"
    private const val KEY_NOTIFY_CHANNEL = "notify_channel_id"

    /**
     * Written by saveSession but not removed by clearSession, so it still holds the previous user
     * after logout.
     */
    fun lastUserName(context: Context): String =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_LAST_USER, "") ?: ""

    private const val KEY_SEEN_CLUES = "seen_clue_ids"

    /**
     * toSet hands back a separate set, so callers never hold the instance returned by
     * getStringSet.
     */
    fun seenClueIds(context: Context): Set<String> =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getStringSet(KEY_SEEN_CLUES, emptySet())
            ?.toSet()
            ?: emptySet()

    /**
     * Replaces the whole stored set. To keep earlier IDs, callers must pass the old IDs together
     * with the new ones.
     */
    fun saveSeenClueIds(context: Context, ids: Set<String>) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY_SEEN_CLUES, ids).apply()
    }

    private const val KEY_PENDING_NEW_CLUES = "pending_new_clues"
    private const val KEY_LAST_CLUE_CHECK = "last_clue_check"

    /**
     * Adds delta to the stored count and returns the new total. Example: stored 3, delta 2, so 5
     * is written and returned. A negative delta subtracts with no floor at zero. The read and
     * write are separate steps.
     */
    fun addPendingNewClues(context: Context, delta: Int): Int {
        val sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val next = sp.getInt(KEY_PENDING_NEW_CLUES, 0) + delta
        sp.edit().putInt(KEY_PENDING_NEW_CLUES, next).apply()
        return next
    }

    /**
     * Free text that is stored as given and returned by lastClueCheck, "" when unset.
     */
    fun saveLastClueCheck(context: Context, text: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_LAST_CLUE_CHECK, text).apply()
    }

    fun lastClueCheck(context: Context): String =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_LAST_CLUE_CHECK, "") ?: ""

    /**
     * Falls back to "new_clues_v2" while no channel ID has been stored.
     */
    fun notifyChannelId(context: Context): String =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY_NOTIFY_CHANNEL, "new_clues_v2") ?: ""

    fun setNotifyChannelId(context: Context, id: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_NOTIFY_CHANNEL, id).apply()
    }

    /**
     * Free text kept for display through lastServiceStart and untouched by session changes.
     */
    fun saveLastServiceStart(context: Context, text: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_LAST_SERVICE_START, text).apply()
    }

    fun lastServiceStart(context: Context): String =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_LAST_SERVICE_START, "") ?: ""

    /**
     * Free text read back by lastNotify.
     */
    fun saveLastNotify(context: Context, text: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_LAST_NOTIFY, text).apply()
    }

    fun lastNotify(context: Context): String =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_LAST_NOTIFY, "") ?: ""

    /**
     * Reads 0 when unset, such as after clearPendingNewClues or a new session.
     */
    fun pendingNewClues(context: Context): Int =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY_PENDING_NEW_CLUES, 0)

    /**
     * Clears the count and the clue detail text together, so a count of 0 never comes with stale
     * detail.
     */
    fun clearPendingNewClues(context: Context) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PENDING_NEW_CLUES)
            .remove(KEY_NEW_CLUE_DETAIL)
            .apply()
    }

    private const val KEY_NEW_CLUE_DETAIL = "new_clue_detail"

    /**
     * Overwrites any previous detail. Only clearPendingNewClues removes it.
     */
    fun saveNewClueDetail(context: Context, detail: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_NEW_CLUE_DETAIL, detail).apply()
    }

    fun newClueDetail(context: Context): String =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_NEW_CLUE_DETAIL, "") ?: ""

    private const val KEY_MESSAGE_BASELINE = "message_baseline_ready"
    private const val KEY_MESSAGE_BASELINE_AT = "message_baseline_at"
    private const val KEY_SEEN_MESSAGES = "seen_message_ids"
    private const val KEY_MESSAGE_UNREAD = "message_unread"
    private const val KEY_NEW_MESSAGE_DETAIL = "new_message_detail"

    /**
     * Mirrors the clue baseline flag. saveSession and clearSession remove it.
     */
    fun isMessageBaselineReady(context: Context): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_MESSAGE_BASELINE, false)

    fun messageBaselineAt(context: Context): Long =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong(KEY_MESSAGE_BASELINE_AT, 0L)

    /**
     * Fills the message baseline time only while it reads 0, just as ensureClueBaselineAt does for
     * clues.
     */
    fun ensureMessageBaselineAt(context: Context) {
        val sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        if (sp.getLong(KEY_MESSAGE_BASELINE_AT, 0L) == 0L) {
            sp.edit().putLong(KEY_MESSAGE_BASELINE_AT, System.currentTimeMillis()).apply()
        }
    }

    fun markMessageBaselineReady(context: Context) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_MESSAGE_BASELINE, true).apply()
    }

    /**
     * Returns a separate set, or an empty one when nothing is stored.
     */
    fun seenMessageIds(context: Context): Set<String> =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getStringSet(KEY_SEEN_MESSAGES, emptySet())
            ?.toSet()
            ?: emptySet()

    /**
     * Replaces the whole set, so callers must merge old and new IDs themselves.
     */
    fun saveSeenMessageIds(context: Context, ids: Set<String>) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY_SEEN_MESSAGES, ids).apply()
    }

    fun messageUnread(context: Context): Int =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY_MESSAGE_UNREAD, 0)

    /**
     * Stores an absolute count, unlike addPendingNewClues, which adds to the stored value.
     */
    fun saveMessageUnread(context: Context, count: Int) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putInt(KEY_MESSAGE_UNREAD, count).apply()
    }

    /**
     * Removed by neither saveSession nor clearSession, so it outlives a logout.
     */
    fun saveNewMessageDetail(context: Context, detail: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_NEW_MESSAGE_DETAIL, detail).apply()
    }

    fun newMessageDetail(context: Context): String =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_NEW_MESSAGE_DETAIL, "") ?: ""
}
