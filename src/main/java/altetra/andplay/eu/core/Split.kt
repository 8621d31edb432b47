/*
 * Pairs a split's index with its duration in milliseconds.
 */
package altetra.andplay.eu.core

data class Split(val index: Int, val durationMs: Long)
