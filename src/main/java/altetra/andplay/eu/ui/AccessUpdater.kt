package altetra.andplay.eu.ui

import androidx.compose.runtime.MutableState
import altetra.andplay.eu.export.PhotoAccess
import altetra.andplay.eu.export.PhotoMatcher

/** Re-reads the photo access state and stores it in the state slot. */
internal class AccessUpdater(
    private val matcher: PhotoMatcher,
    private val access: MutableState<PhotoAccess>,
) {
    /**
     * Writing the state slot makes composables that read it recompose with the new access.
     */
    suspend operator fun invoke() {
        access.value = matcher.access()
    }
}
