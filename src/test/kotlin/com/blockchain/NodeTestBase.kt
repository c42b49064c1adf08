package com.blockchain

import com.blockchain.chain.BlockLogic
import com.blockchain.chain.NetworkLogic
import com.blockchain.chain.SecureLogic
import com.blockchain.util.Jackson
import com.blockchain.util.Util
import com.fasterxml.jackson.databind.JsonNode
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType

/**
 * One node of this program, started on its real ports with its stores under the test user.home
 * (set by the surefire configuration), shared by every test class.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
abstract class NodeTestBase {

    @Autowired
    lateinit var rest: TestRestTemplate

    fun get(path: String): JsonNode = Jackson.mapper.readTree(rest.getForObject(path, String::class.java))

    fun post(path: String, body: Any): JsonNode {
        val headers = HttpHeaders()
        headers.contentType = MediaType.APPLICATION_JSON
        val json = body as? String ?: Jackson.mapper.writeValueAsString(body)
        return Jackson.mapper.readTree(rest.postForObject(path, HttpEntity(json, headers), String::class.java))
    }

    /** A packet of the node protocol sent to POST /node. */
    fun packet(type: String, data: Any?): JsonNode = post("/node", mapOf("type" to type, "desc" to null, "data" to data))

    /**
     * A /newAddress request made by the client from a fresh 1024-bit RSA key pair (a 216-character
     * public key), the address being its key's hash.
     */
    fun addressRequest(): Pair<Map<String, String>, KeyPair> {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        val publicKey = SecureLogic.encode(keys.public.encoded)
        return mapOf("address" to Util.hash(publicKey), "publicKey" to publicKey) to keys
    }

    /** A wallet address created on this node through /newAddress. */
    fun newAddress(): Pair<String, KeyPair> {
        val (request, keys) = addressRequest()
        val answer = post("/newAddress", request)
        // Fails with the whole answer as the message, so the refusal's code and desc show up.
        check(answer["code"].asInt() == 0) { answer }
        return request.getValue("address") to keys
    }

    /**
     * Votes for this node until it generates the next block, waits for the chain sync that
     * generation starts to end, and returns the block's number.
     */
    fun generateBlock(): Int {
        val before = BlockLogic.blockCount
        // Up to 20 votes. Once the count grows, waits up to 50 × 100 ms = 5 s for the sync to end.
        // If the sync runs longer, the outer loop votes again.
        repeat(20) {
            packet("VOTE_GENERATION", NetworkLogic.thisNode.hash)
            if (BlockLogic.blockCount > before) {
                repeat(50) { Thread.sleep(100); if (!NetworkLogic.syncProgress) return BlockLogic.blockCount }
            }
        }
        error("no block generated")
    }

    companion object {
        init {
            // Runs once, when the class loads, before Spring starts the node, so each run begins
            // with an empty chain and node list.
            File(System.getProperty("user.home"), "bc").deleteRecursively()
        }
    }
}
