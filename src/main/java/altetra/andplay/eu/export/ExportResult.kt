/*
 * Holds the finished ZIP and the number of photos that failed to copy.
 */
package altetra.andplay.eu.export

import java.io.File

data class ExportResult(val zip: File, val skippedPhotoCount: Int)
