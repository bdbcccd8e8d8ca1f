package com.misavel.stealthbrowse

import android.content.Context
import androidx.preference.PreferenceManager

/** Remembers what the last update check found, in the default preferences. */
class UpdateChecker(context: Context) {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    fun setPlayUpdateAvailable(available: Boolean) {
        prefs.edit().putBoolean(PREF_PLAY_UPDATE_AVAILABLE, available).apply()
    }

    companion object {
        const val PREF_PLAY_UPDATE_AVAILABLE = "play_update_available"
    }
}
