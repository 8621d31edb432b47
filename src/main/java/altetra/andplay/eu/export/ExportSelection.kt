/*
 * Chooses which parts go into a bundle; isEmpty is true when none are selected.
 */
package altetra.andplay.eu.export

data class ExportSelection(
    val includeGpx: Boolean = true,
    val includeTcx: Boolean = true,
    val includePhotos: Boolean = true,
) {
    val isEmpty: Boolean get() = !includeGpx && !includeTcx && !includePhotos
}
