package hydraulic.utils.hashing

/**
 * A colour picked from [hashCode]: hue (0-360), saturation and lightness (0-1). Equal values get the same colour,
 * and every colour is dark enough for white text on it.
 */
fun Any?.hashToHSLColor(): Triple<Int, Float, Float> {
    // Folds the high half into the low half, so that both halves affect the hue.
    val hash = hashCode().let { it xor (it ushr 16) }
    val saturation = 0.45f + (hash ushr 8 and 0xFF) / 255f * 0.35f
    // Lightness stays within 0.2 to 0.35, dark enough for white text.
    val lightness = 0.2f + (hash ushr 16 and 0xFF) / 255f * 0.15f
    // floorMod keeps the hue in 0 to 359 for negative hashes too.
    return Triple(Math.floorMod(hash, 360), saturation, lightness)
}
