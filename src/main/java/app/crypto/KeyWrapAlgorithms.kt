package app.crypto

import com.nimbusds.jose.JWEAlgorithm as JweAlgorithm

/**
 * Matching is exact and case-sensitive, so "rsa-oaep-256" gives null. Only GCM key wrap, RSA-OAEP,
 * AES key wrap and direct modes resolve.
 */
object KeyWrapAlgorithms {

    /**
     * Resolves a key management algorithm by its name, or returns null for unknown names.
     */
    fun resolveKeyWrap(algorithm: String?): JweAlgorithm? =
        when (algorithm) {
            "A128GCMKW" -> JweAlgorithm.A128GCMKW
            "A192GCMKW" -> JweAlgorithm.A192GCMKW
            "A256GCMKW" -> JweAlgorithm.A256GCMKW
            // Key management mode (key encryption)
            "RSA-OAEP-256" -> JweAlgorithm.RSA_OAEP_256
            "RSA-OAEP-384" -> JweAlgorithm.RSA_OAEP_384
            "RSA-OAEP-512" -> JweAlgorithm.RSA_OAEP_512
            // Key management mode (key wrapping)
            "A128KW" -> JweAlgorithm.A128KW
            "A192KW" -> JweAlgorithm.A192KW
            "A256KW" -> JweAlgorithm.A256KW
            // Key management mode (direct encryption)
            "dir" -> JweAlgorithm.DIR
            else -> null
        }
}
