package altetra.andplay.eu.core

import java.math.BigDecimal
import java.time.Instant

/** [text] escaped for XML element text and attribute values; `&` goes first. */
fun xmlEscape(text: String): String = text
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
    .replace("'", "&apos;")

/** A plain decimal whatever the locale: no exponent, trailing zeros dropped (90.50 → 90.5). */
fun xmlNumber(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

/** ISO-8601 UTC instant of epoch [ms], ending in `Z`. */
fun isoUtc(ms: Long): String = Instant.ofEpochMilli(ms).toString()
