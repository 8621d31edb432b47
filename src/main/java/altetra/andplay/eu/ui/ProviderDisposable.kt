package altetra.andplay.eu.ui

import androidx.compose.runtime.DisposableEffectResult

import altetra.andplay.eu.recording.HeadingLocationProvider

/** Stops [provider] when the `DisposableEffect` is disposed. */
private class ProviderDisposable(private val provider: HeadingLocationProvider) : DisposableEffectResult {
    /**
     * Disposal runs on leaving composition or when the effect keys change.
     */
    override fun dispose() = provider.stop()
}
