package altetra.andplay.eu.ui.editor

/** What a drag gesture is moving. */
private enum class Drag { START, END, SELECT }
