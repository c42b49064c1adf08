/*
 * Checks that the shared node came up whole: its stores under the test's user.home, its HTTP
 * /info, its protocol over HTTP and ZeroMQ with a 2048-bit RSA node key, the JavaFX status window
 * with its counts and state, and the OpenAPI docs with their notes. The window test polls the
 * labels on the JavaFX thread and is skipped when no display is present.
 */
package com.blockchain

import com.blockchain.chain.BlockLogic
import com.blockchain.chain.NetworkLogic
import com.blockchain.chain.SecureLogic
import com.blockchain.config.controller.MainController
import com.blockchain.net.Packet
import com.blockchain.net.PacketType
import com.blockchain.net.ZMQClient
import java.io.File
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.CompletableFuture
import javafx.application.Platform
import javafx.scene.control.Label
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

class NodeStartTest : NodeTestBase() {

    /**
     * The status window's Spring bean; the window test reads its Label children.
     */
    @Autowired
    lateinit var mainController: MainController

    @Test
    fun `the node starts with its stores, HTTP and ZeroMQ`() {
        assertTrue(File(System.getProperty("user.home"), "bc/block").isDirectory)
        val info = get("/info")["data"]
        assertEquals("TEST", info["network"].asText())
        assertEquals(BlockLogic.blockCount, info["localBlockCount"].asInt())
        // The node may still be catching up with the net when this runs.
        assertTrue(info["state"].asText() in listOf("OK", "Synchronising"))

        val hash = NetworkLogic.thisNode.hash
        assertEquals(hash, packet("PING", "x")["data"].asText())
        // The node's public key is the encoded X.509 form of an RSA key.
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(SecureLogic.decode(NetworkLogic.thisNode.publicKey)))
        assertEquals(2048, (key as RSAPublicKey).modulus.bitLength())
        // ZeroMQ answers PING with the same hash as HTTP.
        val zmq = ZMQClient.send<String>(NetworkLogic.thisNode, Packet(PacketType.PING, null, "x"))
        assertEquals(PacketType.OK to hash, zmq.type to zmq.data)
    }

    @Test
    fun `the status window shows the block counts and the state`() {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)")
        // Evaluated afresh on each poll, since the local and net block counts may change while the
        // window updates.
        val expected = { "${BlockLogic.blockCount}/${NetworkLogic.netBlockCount}" to "OK" }
        var shown: Pair<String, String>? = null
        // Up to 60 polls 500 ms apart, about 30 seconds; once the labels match, the remaining
        // rounds return without sleeping.
        repeat(60) {
            if (shown == expected()) return@repeat
            Thread.sleep(500)
            val texts = CompletableFuture<List<String>>()
            // Labels are read on the JavaFX thread and handed back through the future; runCatching
            // drops a failed read, such as one with fewer than two labels, and the next round
            // tries again.
            runCatching {
                Platform.runLater { texts.complete(mainController.childrenUnmodifiable.filterIsInstance<Label>().map { it.text }) }
                val labels = texts.get()
                shown = labels[0] to labels[1]
            }
        }
        assertEquals(expected(), shown)
        assertTrue(mainController.scene.window.isShowing)
    }

    @Test
    fun `the API docs list the operations with their notes`() {
        assertEquals(200, rest.getForEntity("/swagger-ui/", String::class.java).statusCodeValue)
        val paths = get("/v3/api-docs")["paths"]
        val send = paths["/sendPUBTransaction"]["post"]
        assertEquals("Generate FSC TX", send["summary"].asText())
        // Checks a fragment of the notes that the operation's description carries.
        assertTrue("66 \"Not found\"\n69 " in send["description"].asText())
        assertTrue(listOf("/newAddress", "/getBlockByNo", "/node", "/service/getNodeList").all { paths.has(it) })
    }
}
