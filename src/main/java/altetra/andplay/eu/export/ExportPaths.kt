package altetra.andplay.eu.export

import java.io.File
import altetra.andplay.eu.core.sanitize

/** Everything written into the cache for exports lives under [dir]. */
class ExportPaths(cacheDir: File) {
    val dir: File = File(cacheDir, "exports")

    /** A fresh, collision-free file under [dir], named `<sanitised name>.<extension>`. */
    fun newFile(name: String, extension: String): File {
        // Also creates [dir] if needed.
        val slot = File(dir, System.nanoTime().toString()).apply { mkdirs() }
        return File(slot, "${sanitize(name)}.$extension")
    }

    /** Deletes export files older than [olderThanMs]. */
    fun sweepStale(olderThanMs: Long = 60 * 60 * 1000L, nowMs: Long = System.currentTimeMillis()) {
        // A missing [dir] lists as null, so nothing is swept; the default age is one hour.
        dir.listFiles()?.forEach { file ->
            if (nowMs - file.lastModified() > olderThanMs) file.deleteRecursively()
        }
    }
}
