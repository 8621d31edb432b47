/*
 * Wraps System.currentTimeMillis as a zero-argument function returning epoch milliseconds.
 */
package altetra.andplay.eu.ui

private object CurrentTimeMillis : () -> Long {
    override fun invoke() = System.currentTimeMillis()
}
