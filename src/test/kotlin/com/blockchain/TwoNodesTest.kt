/*
 * Starts two more node processes, each in its own network namespace on a bridge that the class
 * builds before all tests, and checks that the second copies the first's node list and chain and
 * follows its new blocks, and that this node's wallet API answers through an init node while
 * synchronising. The class is skipped without iproute2 or root. start launches a process and waits
 * for its HTTP, every node being reached on port 44557 at its namespace address; down kills the
 * processes and removes the network, and network calls it first to clear what a past run left.
 */
package com.blockchain

import com.blockchain.chain.Constants
import com.blockchain.chain.NetworkAPI
import com.blockchain.chain.NetworkLogic
import com.blockchain.chain.StateType
import com.blockchain.entity.Node
import com.fasterxml.jackson.databind.JsonNode
import java.io.File
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Two more nodes of this program, each started as its own process in its own network namespace
 * (10.250.0.1 and 10.250.0.2, joined by a bridge that this test makes); the second is pointed at
 * the first with -DinitNode.address.
 */
class TwoNodesTest : NodeTestBase() {

    @Test
    fun `a second node syncs the node list and the chain from the first and follows its new blocks`() {
        val first = start("a")
        val firstHash = node(first, "/service/getThisNode")["data"]["hash"].asText()
        val firstNode = Node(firstHash, "", address = first)
        // The first node has no chain yet, so syncing from it gives nothing.
        assertNull(NetworkAPI.syncParallel(mutableListOf(firstNode)))

        // With an address pending, two votes make the first node generate its first block, number
        // 0.
        nodePost(first, "/newAddress", addressRequest().first)
        vote(first, firstHash, 2)
        assertEquals(0, NetworkAPI.syncParallel(mutableListOf(firstNode))?.blockCount)

        val second = start("b")
        val secondHash = node(second, "/service/getThisNode")["data"]["hash"].asText()
        // The second node must reach block 0 and hold the same last block as the first.
        awaitBlockCount(second, 0)
        assertEquals(node(first, "/getLastBlock")["data"], node(second, "/getLastBlock")["data"])
        assertTrue(node(second, "/service/getNodeList")["data"].any { it["hash"].asText() == firstHash })
        val secondInFirst = node(first, "/service/getNodeList")["data"].single { it["hash"].asText() == secondHash }
        // The first node has learned the second at its namespace address with HTTP port 44557.
        assertEquals(second to 44557, secondInFirst["address"].asText() to secondInFirst["httpPort"].asInt())

        // More votes for the next block, number 1, which the second node must pick up by itself.
        vote(first, firstHash, 3)
        awaitBlockCount(second, 1)
        assertEquals(node(first, "/getLastBlock")["data"], node(second, "/getLastBlock")["data"])
    }

    @Test
    fun `while synchronising the wallet API answers from an init node`() {
        val first = start("a")
        val firstHash = node(first, "/service/getThisNode")["data"]["hash"].asText()
        vote(first, firstHash, 2)
        // Addresses saved so the finally block can put back the shared init-node list for later
        // tests.
        val addresses = Constants.initNode.map { it.address }
        try {
            Constants.initNode.forEach { it.address = first }
            NetworkLogic.state = StateType.Synchronising
            // While this node is synchronising, /getLastBlock answers with the first node's last
            // block; in the Error state it answers code 13 instead.
            assertEquals(node(first, "/getLastBlock")["data"], get("/getLastBlock")["data"])
            NetworkLogic.state = StateType.Error
            assertEquals(13, get("/getLastBlock")["code"].asInt())
        } finally {
            NetworkLogic.state = StateType.OK
            Constants.initNode.forEachIndexed { i, node -> node.address = addresses[i] }
        }
    }

    private fun vote(address: String, hash: String, times: Int) = repeat(times) {
        nodePost(address, "/node", mapOf("type" to "VOTE_GENERATION", "desc" to null, "data" to hash))
    }

    private fun awaitBlockCount(address: String, count: Int) {
        repeat(120) {
            // Polls for up to 120 × 500 ms, 60 seconds; the assert after the loop turns a timeout
            // into a failure showing the last count.
            if (node(address, "/getBlockCount")["data"].asInt() == count) return
            Thread.sleep(500)
        }
        assertEquals(count, node(address, "/getBlockCount")["data"].asInt())
    }

    /**
     * Every node serves HTTP on 44557 at its own address; the absolute URL takes the request past
     * the test template's own node.
     */
    private fun node(address: String, path: String): JsonNode = get("http://$address:44557$path")

    private fun nodePost(address: String, path: String, body: Any): JsonNode = post("http://$address:44557$path", body)

    /** Starts this program in the namespace of [name], pointed at the first node, and waits for its HTTP. */
    private fun start(name: String): String {
        val address = "10.250.0.${name[0] - 'a' + 1}"
        // Kills any process a past test started under this name, so each test gets a fresh node.
        processes.remove(name)?.destroyForcibly()?.waitFor()
        // A fresh, empty user.home per start, so each node begins with no stores.
        val home = File("target/two-nodes/$name").absoluteFile
        home.deleteRecursively()
        home.mkdirs()
        // Runs the same java executable with the test classpath inside namespace bc-name; both
        // nodes get the first node's address as init node, so the first points at itself.
        val builder = ProcessBuilder(
            "ip", "netns", "exec", "bc-$name", ProcessHandle.current().info().command().get(),
            "-Duser.home=$home", "-DinitNode.address=10.250.0.1",
            "-cp", System.getProperty("java.class.path"), "com.blockchain.AppKt"
        ).redirectErrorStream(true).redirectOutput(File(home, "node.log"))
        // The child gets no DISPLAY, leaving it no X display to open a window on.
        builder.environment().remove("DISPLAY")
        processes[name] = builder.start()
        // Waits up to 60 seconds for /info to answer; the error names the node's log file.
        repeat(120) {
            if (runCatching { node(address, "/info") }.isSuccess) return address
            Thread.sleep(500)
        }
        error("node $name did not start, see ${home}/node.log")
    }

    companion object {
        /**
         * Running node processes by name, shared by start and down across tests.
         */
        private val processes = mutableMapOf<String, Process>()

        /**
         * Runs ip with the test's console and returns its exit code, which callers ignore.
         */
        private fun ip(vararg args: String) = ProcessBuilder("ip", *args).inheritIO().start().waitFor()

        @BeforeAll
        @JvmStatic
        fun network() {
            assumeTrue(runCatching { ProcessBuilder("ip", "-V").start().waitFor() == 0 }.getOrDefault(false),
                "needs iproute2")
            assumeTrue(System.getProperty("user.name") == "root", "needs root for network namespaces")
            // Clears what a past run left, since adding a bridge or namespace whose name already
            // exists fails.
            down()
            ip("link", "add", "bc-br", "type", "bridge")
            ip("addr", "add", "10.250.0.254/24", "dev", "bc-br")
            ip("link", "set", "bc-br", "up")
            // For each namespace: a veth pair whose host end joins the bridge and whose other end
            // moves into the namespace with address 10.250.0.(i + 1), plus loopback up.
            for ((i, name) in listOf("a", "b").withIndex()) {
                ip("netns", "add", "bc-$name")
                ip("link", "add", "bc-$name-h", "type", "veth", "peer", "name", "bc-$name-n")
                ip("link", "set", "bc-$name-h", "master", "bc-br", "up")
                ip("link", "set", "bc-$name-n", "netns", "bc-$name")
                ip("-n", "bc-$name", "addr", "add", "10.250.0.${i + 1}/24", "dev", "bc-$name-n")
                ip("-n", "bc-$name", "link", "set", "bc-$name-n", "up")
                ip("-n", "bc-$name", "link", "set", "lo", "up")
            }
        }

        @AfterAll
        @JvmStatic
        fun down() {
            // Failing deletes of names that do not exist are ignored, so down can run on a partial
            // or empty setup.
            processes.values.forEach { it.destroyForcibly().waitFor() }
            processes.clear()
            listOf("a", "b").forEach {
                ProcessBuilder("ip", "netns", "del", "bc-$it").start().waitFor()
                ProcessBuilder("ip", "link", "del", "bc-$it-h").start().waitFor()
            }
            ProcessBuilder("ip", "link", "del", "bc-br").start().waitFor()
        }
    }
}
