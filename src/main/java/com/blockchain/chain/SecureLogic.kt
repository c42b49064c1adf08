/*
 * Generates, loads and uses RSA keys to sign and verify data with SHA256withRSA, moving keys and
 * signatures as Base64 text. Signing turns a string into bytes, signs them and Base64-encodes the
 * result. The string verify overloads decode their inputs and pass them to the byte-array
 * overload. Every verify overload catches all exceptions, logs them and returns false, so a
 * malformed key or signature reads as a failed check. signThisNodePK needs NetworkLogic.thisNode
 * to hold Base64 PKCS#8 private-key and X.509 public-key text.
 */
package com.blockchain.chain

import com.blockchain.entity.Node
import mu.KotlinLogging
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object SecureLogic {

    private val logger = KotlinLogging.logger { }

    @Throws(NoSuchAlgorithmException::class)
    fun genKeyPair(): KeyPair {
        val kpg: KeyPairGenerator = KeyPairGenerator.getInstance("RSA")
        // The key size is 2048 bits.
        kpg.initialize(2048)
        return kpg.genKeyPair()
    }

    fun signString(data: String, privateKey: PrivateKey): String {
        // Kotlin's toByteArray defaults to UTF-8, so a verifier must hash the same UTF-8 bytes, as
        // the String verifySign overloads do.
        return encode(signBytes(data.toByteArray(), privateKey))
    }

    fun signBytes(data: ByteArray, privateKey: PrivateKey): ByteArray {
        val signature = Signature.getInstance("SHA256WithRSA")
        signature.initSign(privateKey)
        signature.update(data)
        return signature.sign()
    }

    fun verifySign(data: String, sign: String, publicKey: String): Boolean {
        return try {
            val kf = KeyFactory.getInstance("RSA")
            // Invalid Base64 or key bytes throw here, and the catch below turns that into false.
            val keySpecX509 = X509EncodedKeySpec(decode(publicKey))
            val pk = kf.generatePublic(keySpecX509) as RSAPublicKey
            verifySign(data.toByteArray(), decode(sign), pk)
        } catch (e: Exception) {
            logger.error { "verifySign $e" }
            false
        }
    }

    fun verifySign(data: String, sign: String, publicKey: PublicKey): Boolean {
        return try {
            verifySign(data.toByteArray(), decode(sign), publicKey)
        } catch (e: Exception) {
            logger.error { "verifySign str:\n$e\ndata - $data\nsign - $sign\npublicKey - $publicKey" }
            false
        }
    }

    fun verifySign(data: ByteArray, sign: ByteArray, publicKey: PublicKey): Boolean {
        return try {
            val signer = Signature.getInstance("SHA256WithRSA")
            signer.initVerify(publicKey)
            signer.update(data)
            // This returns false for a well-formed signature that does not match. A malformed one
            // throws, which is caught and gives false.
            signer.verify(sign)
        } catch (e: Exception) {
            logger.error { "verifySign BA:\n$e\ndata - $data\nsign - $sign\npublicKey - $publicKey" }
            false
        }
    }


    fun encode(data: ByteArray): String {
        return Base64.getEncoder().encodeToString(data)
    }

    fun decode(data: String): ByteArray {
        return Base64.getDecoder().decode(data)
    }

    // Signs with this node's key pair; returns "!" when signing fails
    fun signThisNodePK(data: String): String {
        try {
            val node: Node = NetworkLogic.thisNode
            // A node whose private key is null throws here, and the method returns "!".
            val kp = loadKeyPair(node.privateKey!!, node.publicKey)
            return signString(data, kp.private)
        } catch (e: Exception) {
            logger.error { "signThisNodePK $e" }
        }
        return "!"
    }

    /**
     * Both arguments are Base64 text. Decode and key-parse errors are not caught here, so they
     * reach the caller.
     */
    fun loadKeyPair(privateKeyContent: String, publicKeyContent: String): KeyPair {
        val kf = KeyFactory.getInstance("RSA")
        val keySpecPKCS8 = PKCS8EncodedKeySpec(decode(privateKeyContent))
        val privateKey = kf.generatePrivate(keySpecPKCS8)

        val keySpecX509 = X509EncodedKeySpec(decode(publicKeyContent))
        val publicKey = kf.generatePublic(keySpecX509) as RSAPublicKey
        return KeyPair(publicKey, privateKey)
    }

}
