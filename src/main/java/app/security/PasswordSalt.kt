package app.security

import java.security.MessageDigest

/**
 * Salt for the PBKDF2 key that JweBridge derives from a password. It is derived from the password itself, so that
 * encrypting and decrypting with the same password derive the same key without storing a salt.
 */
object PasswordSalt {

    fun fromPassword(password: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray(Charsets.UTF_8))
}
