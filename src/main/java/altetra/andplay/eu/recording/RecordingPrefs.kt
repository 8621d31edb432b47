/*
 * Stores recording state in the app's private "recording" preferences: the id of the activity
 * being recorded, and the last start choice for each activity type, keyed by KEY_CHOICE_PREFIX
 * plus the type's rawValue.
 */
package altetra.andplay.eu.recording

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.StartChoice

class RecordingPrefs(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("recording", Context.MODE_PRIVATE)

    val activeActivityId: String?
        get() = prefs.getString(KEY_ACTIVE, null)

    fun markActive(id: String) {
        // commit = true blocks until the change is written to disk; setLastChoice uses the
        // asynchronous default instead.
        prefs.edit(commit = true) { putString(KEY_ACTIVE, id) }
    }

    fun clearActive() {
        prefs.edit(commit = true) { remove(KEY_ACTIVE) }
    }

    fun lastChoice(type: ActivityType): StartChoice {
        val raw = prefs.getString(KEY_CHOICE_PREFIX + type.rawValue, null)
        // A missing value, or a stored name that matches no StartChoice entry, falls back to AUTO.
        return StartChoice.entries.firstOrNull { it.name == raw } ?: StartChoice.AUTO
    }

    fun setLastChoice(type: ActivityType, choice: StartChoice) {
        prefs.edit { putString(KEY_CHOICE_PREFIX + type.rawValue, choice.name) }
    }

    private companion object {
        const val KEY_ACTIVE = "activeActivityId"
        const val KEY_CHOICE_PREFIX = "lastChoice."
    }
}
