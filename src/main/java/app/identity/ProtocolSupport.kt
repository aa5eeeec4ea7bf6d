package app.identity

/**
 * Which active authentication check a licence generation uses: check 1 (RSA with ISO 9796-2
 * alone) for generation 1, check 2 (the signature algorithm DG14 names) for later ones.
 */
object ProtocolSupport {
    fun isSupported(check: Int, generation: Int) = check == minOf(generation, 2)
}
