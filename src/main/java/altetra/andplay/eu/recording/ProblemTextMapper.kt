/*
 * Picks the problem text: an explicit message wins, otherwise a storage warning when a write error
 * exists.
 */
package altetra.andplay.eu.recording

internal object ProblemTextMapper {
    fun map(
        hasWriteError: Boolean,
        message: String?,
    ): String? = message ?: if (hasWriteError) {
        "Can't save to storage. Points are kept in memory, still trying."
    } else {
        null
    }
}
