/*
 * Maps a JWE content-encryption name to its AES-GCM method; a null input or any other name yields
 * null.
 */
package app.crypto

import com.nimbusds.jose.EncryptionMethod

object AesGcmAlgorithms {

    fun resolveAesGcm(algorithm: String?): EncryptionMethod? =
        when (algorithm) {
            "A128GCM" -> EncryptionMethod.A128GCM
            "A192GCM" -> EncryptionMethod.A192GCM
            "A256GCM" -> EncryptionMethod.A256GCM
            else -> null
        }
}
