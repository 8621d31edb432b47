package altetra.andplay.eu.ui.editor

/** What a drag gesture is moving. */
internal enum class Drag { START, END, SELECT }
