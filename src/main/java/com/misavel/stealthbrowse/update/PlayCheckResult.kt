package com.misavel.stealthbrowse.update

/** Outcome of a Play update check. */
enum class PlayCheckResult {
    /** In-app update flow started, or the restart prompt for a downloaded update was shown. */
    STARTED,

    /** Play says current build is latest — no UI shown. */
    UP_TO_DATE,

    /** Play Store listing opened because no in-app flow could start. */
    OPENED_STORE,

    FAILED
}
