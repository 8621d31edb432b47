/*
 * Holds the fixed text of the track editor screen as stored composable lambdas, so a caller can
 * pass one straight into a slot instead of writing a Text block inline. Values with a RowScope
 * receiver fit slots typed RowScope.() -> Unit, such as Material 3 button content. The plain
 * lambdas fit untyped slots such as dialog titles and messages.
 */
package altetra.andplay.eu.ui.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val editTrackTitle: @Composable () -> Unit = { ->
                    Text("Edit Track")
                }

/**
 * Kept apart from cancelSplitLabel even though both show the same text, so each dialog's button
 * can be reworded on its own.
 */
internal val cancelEditLabel: @Composable RowScope.() -> Unit = { ->
                    Text("Cancel")
                }

internal val saveLabel: @Composable RowScope.() -> Unit = { ->
                    Text("Save")
                }

internal val trimEndLabel: @Composable RowScope.() -> Unit = { ->
                                        Text("Trim end here")
                                    }

internal val trimStartLabel: @Composable RowScope.() -> Unit = { ->
                                        Text("Trim start here")
                                    }

internal val dismissLabel: @Composable RowScope.() -> Unit = { ->
                                Text("Dismiss")
                            }

internal val dragStripHintLabel: @Composable RowScope.() -> Unit = { ->
                                    Text("Drag on the strip to remove a segment")
                                }

internal val dragToRemoveLabel: @Composable RowScope.() -> Unit = { ->
                                            Text("Drag to remove a segment")
                                        }

internal val removeLabel: @Composable RowScope.() -> Unit = { ->
                                                Text("Remove")
                                            }

/**
 * Paired with discardMessage, discardLabel and keepEditingLabel for the prompt about throwing away
 * unsaved edits.
 */
internal val discardTitle: @Composable () -> Unit = { ->
            Text("Discard your changes?")
        }

internal val discardMessage: @Composable () -> Unit = { ->
            Text("The trims and removed segments you made here haven't been saved.")
        }

/**
 * The colour is read from MaterialTheme during composition, so it follows whichever colour scheme
 * is active where the label is placed.
 */
internal val discardLabel: @Composable RowScope.() -> Unit = { ->
                Text(text = "Discard", color = MaterialTheme.colorScheme.error)
            }

internal val keepEditingLabel: @Composable RowScope.() -> Unit = { ->
                Text("Keep editing")
            }

/**
 * Paired with splitLabel and cancelSplitLabel for the split prompt.
 */
internal val splitTitle: @Composable () -> Unit = { ->
            Text("Split this activity?")
        }

internal val splitLabel: @Composable RowScope.() -> Unit = { ->
                Text("Split")
            }

internal val cancelSplitLabel: @Composable RowScope.() -> Unit = { ->
                Text("Cancel")
            }
