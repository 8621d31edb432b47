package altetra.andplay.eu.ui.editor

import androidx.compose.runtime.MutableState

/**
 * The "leave the editor" (Cancel / back) handler of [TrackEditorScreen]. Asks for
 * confirmation before discarding unsaved edits; otherwise leaves right away.
 */
internal fun leave(
    onClose: () -> Unit,
    state: MutableState<EditorState>,
    confirmDiscard: MutableState<Boolean>,
) {
    when {
        // Dirty state only raises the discard dialog; onClose is not called here.
        state.value.isDirty() -> confirmDiscard.value = true
        else -> onClose()
    }
}
