package altetra.andplay.eu.core

private const val MAX_FILENAME_CHARS = 120

/**
 * Sanitise [name] for use as a filename component. Replaces `/`, `\`, `:` and ISO control
 * characters with `-` and trims surrounding whitespace. Returns [fallback] when nothing is left.
 */
fun sanitize(name: String, fallback: String = "Activity"): String {
    // Replacement is one char for one char, so the length only shrinks through trim.
    val cleaned = name
        .map { if (it == '/' || it == '\\' || it == ':' || it.isISOControl()) '-' else it }
        .joinToString("")
        .trim()
    // Cap on code-point boundaries so a surrogate pair is never split.
    val capped = if (cleaned.length > MAX_FILENAME_CHARS)
        // If a surrogate pair straddles the cap, the whole pair is kept, so the result can be 121
        // chars long.
        cleaned.substring(0, cleaned.offsetByCodePoints(0, cleaned.codePointCount(0, MAX_FILENAME_CHARS)))
    else cleaned
    // The fallback also covers names made only of whitespace.
    return capped.ifEmpty { fallback }
}
