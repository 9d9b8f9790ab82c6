/*
 * Exposes JWE encryption and decryption to React Native callers, settling each request through a
 * Promise rather than a return value. decrypt reads the algorithm from the token's header and
 * encrypt reads it from the request's "algorithm" field. Each then sends DIR to a password path
 * and the three RSA-OAEP variants to a key path, and rejects anything else. The password paths
 * derive an AES key with PBKDF2, while the key paths parse base64 DER RSA keys. Every path runs
 * its check helpers first; a failing helper rejects the promise itself and returns true, so the
 * caller must return at once to avoid settling twice.
 */
package app.jwe

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.DirectDecrypter
import com.nimbusds.jose.crypto.DirectEncrypter
import com.nimbusds.jose.crypto.RSADecrypter
import com.nimbusds.jose.crypto.RSAEncrypter
import app.crypto.AesGcmAlgorithms
import app.crypto.KeyWrapAlgorithms
import app.security.PasswordSalt
import okio.ByteString.Companion.decodeBase64
import java.security.KeyFactory
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object JweBridge {


  fun decrypt(request: ReadableMap, promise: Promise) {
    try {
      // The token is parsed here only to read its header. The chosen path parses it again from the
      // request, and a malformed token ends in the catch below.
      val jwe = JWEObject.parse(request.getString("jweToken"))
      when (jwe.header.algorithm.name) {
        JWEAlgorithm.DIR.name -> decryptWithPassword(request, promise)
        JWEAlgorithm.RSA_OAEP_256.name,
        JWEAlgorithm.RSA_OAEP_384.name,
        JWEAlgorithm.RSA_OAEP_512.name,
        -> decryptWithPrivateKey(request, promise)

        else -> promise.reject(Exception("Key algorithm not supported"))
      }
    } catch (exception: Exception) {
      promise.reject(exception)
    }
  }

  fun encrypt(request: ReadableMap, promise: Promise) {
    // Dispatches purely on the raw "algorithm" string; each path resolves that same string again
    // into a JWEAlgorithm.
    when (request.getString("algorithm")) {
      JWEAlgorithm.DIR.name -> encryptDirect(request, promise)
      JWEAlgorithm.RSA_OAEP_256.name,
      JWEAlgorithm.RSA_OAEP_384.name,
      JWEAlgorithm.RSA_OAEP_512.name,
      -> encryptWithPublicKey(request, promise)

      else -> promise.reject(Exception("Key algorithm not supported"))
    }
  }

  private fun decryptWithPassword(
    request: ReadableMap,
    promise: Promise,
  ) {
    val password = request.getString("password")
    val jweToken = request.getString("jweToken")

    // Runs before the try so a null password is rejected with its own message, and the password!!
    // below relies on this early return.
    if (checkPassword(password, promise)) return

    try {
      val jweObject = JWEObject.parse(jweToken)
      val aesDecrypter = DirectDecrypter(deriveKey(password!!))
      jweObject.decrypt(aesDecrypter)

      // A failed decryption normally throws into the catch; any other non-DECRYPTED outcome falls
      // through to the final rejection.
      if (jweObject.state == JWEObject.State.DECRYPTED) {
        promise.resolve(jweObject.payload.toString())
        return
      }
    } catch (exception: Exception) {
      promise.reject(exception)
      return
    }

    promise.reject(Exception("Could not encrypt"))
  }

  private fun decryptWithPrivateKey(
    request: ReadableMap,
    promise: Promise,
  ) {
    val privateKey = request.getString("privateKey")
    val jweToken = request.getString("jweToken")

    if (checkPrivateKey(privateKey, promise)) return

    try {
      // Key parsing sits inside the try, so a malformed key rejects the promise instead of
      // escaping the method.
      val rsaDecrypter = RSADecrypter(parsePrivateKey(privateKey!!))

      val jweObject = JWEObject.parse(jweToken)
      jweObject.decrypt(rsaDecrypter)

      if (jweObject.state == JWEObject.State.DECRYPTED) {
        promise.resolve(jweObject.payload.toString())
        return
      }
    } catch (exception: Exception) {
      promise.reject(exception)
      return
    }

    promise.reject(Exception("Could not decrypt"))
  }

  private fun encryptDirect(
    request: ReadableMap,
    promise: Promise,
  ) {
    // Both resolvers can yield null, and the checks below reject those cases before algorithm!! is
    // evaluated.
    val algorithm = KeyWrapAlgorithms.resolveKeyWrap(request.getString("algorithm"))
    val encryption = AesGcmAlgorithms.resolveAesGcm(request.getString("encryption"))
    val password = request.getString("password")
    val payload = request.getString("payload")

    if (checkPassword(password, promise)) return
    if (checkAlgorithm(algorithm, promise)) return
    if (checkEncryptionMethod(encryption, promise)) return
    // The order matters here. checkAlgorithm must run first so the !! cannot throw, and
    // checkAlgorithmNotDir rejects any resolved algorithm other than DIR, because this path only
    // ever builds DIR headers.
    if (checkAlgorithmNotDir(algorithm!!, promise)) return

    try {
      // The resolved algorithm served only for validation; the header is always built with DIR.
      val header = JWEHeader(JWEAlgorithm.DIR, encryption)
      val aesEncrypter = DirectEncrypter(deriveKey(password!!))
      val jweObject = JWEObject(header, Payload(payload))
      jweObject.encrypt(aesEncrypter)

      if (jweObject.state == JWEObject.State.ENCRYPTED) {
        promise.resolve(jweObject.serialize())
        return
      }
    } catch (exception: Exception) {
      promise.reject(exception)
      return
    }

    promise.reject(Exception("Could not encrypt"))
  }

  private fun encryptWithPublicKey(
    request: ReadableMap,
    promise: Promise,
  ) {
    val algorithm = KeyWrapAlgorithms.resolveKeyWrap(request.getString("algorithm"))
    val encryption = AesGcmAlgorithms.resolveAesGcm(request.getString("encryption"))
    val publicKey = request.getString("publicKey")
    val payload = request.getString("payload")

    if (checkPublicKey(publicKey, promise)) return
    if (checkAlgorithm(algorithm, promise)) return
    if (checkEncryptionMethod(encryption, promise)) return
    // Restricts the resolved algorithm to the RSA family, so the header below always pairs an RSA
    // key-wrap algorithm with the chosen content encryption.
    if (checkAlgorithmInFamily(JWEAlgorithm.Family.RSA, algorithm, promise)) return

    try {
      val header = JWEHeader(algorithm, encryption)
      val rsaEncrypter = RSAEncrypter((parsePublicKey(publicKey!!)))
      val jweObject = JWEObject(header, Payload(payload))
      jweObject.encrypt(rsaEncrypter)

      if (jweObject.state == JWEObject.State.ENCRYPTED) {
        promise.resolve(jweObject.serialize())
        return
      }
    } catch (exception: Exception) {
      promise.reject(exception)
      return
    }

    promise.reject(Exception("Could not encrypt"))
  }

  // Derives a 256-bit key from the password with PBKDF2-HMAC-SHA256.
  @Throws(Exception::class)
  private fun deriveKey(password: String): SecretKey {
    try {
      // Uses 4096 iterations and a 256-bit output length, with the salt obtained from the password
      // through PasswordSalt.fromPassword.
      val spec =
        PBEKeySpec(
          password.toCharArray(),
          PasswordSalt.fromPassword(password),
          4096,
          256,
        )
      val secretKeyFactory =
        SecretKeyFactory.getInstance("PBKDF2withHmacSHA256")

      return secretKeyFactory.generateSecret(spec)
    } catch (exception: Exception) {
      // Any failure, such as an unavailable PBKDF2 algorithm, is rethrown as a plain Exception
      // that embeds the original's text. The callers' catch blocks turn it into a promise
      // rejection.
      throw Exception("Exception: Error in generating password$exception")
    }
  }

  private fun parsePrivateKey(desPKAsStringBase64: String): RSAPrivateKey {
    // Expects base64 of DER bytes in PKCS#8 form. Invalid base64 makes decodeBase64 return null,
    // so the !! throws and the caller's try converts that into a rejection.
    val derPKAsByteArray = desPKAsStringBase64.decodeBase64()!!.toByteArray()
    val keySpecPK = PKCS8EncodedKeySpec(derPKAsByteArray)
    return KeyFactory.getInstance("RSA").generatePrivate(keySpecPK) as RSAPrivateKey
  }

  private fun parsePublicKey(derPKAsStringBase64: String): RSAPublicKey {
    // Works the same way as parsePrivateKey, but expects X.509 SubjectPublicKeyInfo DER bytes.
    val derPKAsByteArray = derPKAsStringBase64.decodeBase64()!!.toByteArray()
    val keySpecPK = X509EncodedKeySpec(derPKAsByteArray)
    return KeyFactory.getInstance("RSA").generatePublic(keySpecPK) as RSAPublicKey
  }

  /**
   * Every check helper follows one contract: on failure it rejects the promise and returns true,
   * and otherwise it returns false and leaves the promise unsettled.
   */
  private fun checkAlgorithm(algorithm: JWEAlgorithm?, promise: Promise): Boolean {
    if (algorithm == null) {
      promise.reject(Exception("algorithm null or not supported"))
      return true
    }
    return false
  }

  private fun checkAlgorithmNotDir(algorithm: JWEAlgorithm, promise: Promise): Boolean {
    if (algorithm.name != JWEAlgorithm.DIR.name) {
      promise.reject(Exception("algorithm not in DIR"))
      return true
    }
    return false
  }

  private fun checkAlgorithmInFamily(
    algorithmFamily: JWEAlgorithm.Family,
    algorithm: JWEAlgorithm?,
    promise: Promise,
  ): Boolean {
    // Family.contains returns false for null, so a null algorithm is rejected here as well.
    if (!algorithmFamily.contains(algorithm)) {
      promise.reject(Exception("algorithm not in given family"))
      return true
    }
    return false
  }

  private fun checkEncryptionMethod(
    encryption: EncryptionMethod?,
    promise: Promise,
  ): Boolean {
    if (encryption == null) {
      promise.reject(Exception("encryption method is null or not supported"))
      return true
    }
    return false
  }

  private fun checkPassword(password: String?, promise: Promise): Boolean {
    if (password == null) {
      promise.reject(Exception("Password can not be null"))
      return true
    }
    return false
  }

  private fun checkPublicKey(publicKey: String?, promise: Promise): Boolean {
    if (publicKey == null) {
      promise.reject(Exception("Public key can not be null"))
      return true
    }
    return false
  }

  private fun checkPrivateKey(privateKey: String?, promise: Promise): Boolean {
    if (privateKey == null) {
      promise.reject(Exception("Private key can not be null"))
      return true
    }
    return false
  }
}
