/*
 * Drives the shared running node through its protocol on POST /node and over ZeroMQ, its /service
 * endpoints, and its BlockLogic, TransactionLogic, AddressLogic and NetworkLogic objects directly,
 * covering vote-driven block generation, rollback, chain checks, node-list sync and parallel chain
 * sync with peers. Each test builds the chain it needs with generateBlock and newAddress from
 * NodeTestBase, then compares the node's answers with what those objects report. Chain, mem pools
 * and node list persist from one test to the next, so tests that clear or alter them restore the
 * state or start the node again before they end.
 */
package com.blockchain

import com.blockchain.chain.AddressLogic
import com.blockchain.chain.BlockLogic
import com.blockchain.chain.NetworkAPI
import com.blockchain.chain.NetworkLogic
import com.blockchain.chain.TransactionLogic
import com.blockchain.db.DBService
import com.blockchain.entity.JSONParseType
import com.blockchain.entity.ListReq
import com.blockchain.entity.Node
import com.blockchain.entity.SyncChain
import com.blockchain.entity.SyncNodeList
import com.blockchain.entity.TXType
import com.blockchain.net.Packet
import com.blockchain.net.PacketType
import com.blockchain.net.ZMQClient
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/**
 * Tests run in alphabetical order of their method names, so each one starts on the chain that
 * earlier ones left; those that read blocks make their own first.
 */
@TestMethodOrder(MethodOrderer.MethodName::class)
class NodeProtocolTest : NodeTestBase() {

    /**
     * A getter, so each use reads NetworkLogic.thisNode as it is at that moment rather than when
     * the class was built.
     */
    private val thisHash get() = NetworkLogic.thisNode.hash

    @Test
    fun `every packet type answers on POST node, others answer ERROR`() {
        val (address, _) = newAddress()
        generateBlock()
        val block = BlockLogic.lastBlock!!
        val tx = TransactionLogic.get(block.transaction.first())!!
        // Each packet type gets data that its lookup can find: the transaction and block just
        // made, the new address, or null for types that take no argument. mapValues sends every
        // packet at once, in this insertion order, so NEW_BLOCK goes last.
        val answers = mapOf(
            "PING" to "x", "SYNC_NODES" to mapOf("nodeList" to emptyList<Any>()), "SYNC_CHAIN" to null,
            "VOTE_GENERATION" to "other node", "GET_TX" to tx.hash, "GET_TX_MEM_POOL" to null,
            "GET_TX_LIST" to listOf(tx.hash), "GET_ADDRESS" to address, "GET_ADDRESS_MEM_POOL" to null,
            "GET_NODE" to thisHash, "GET_FIRST_BLOCK" to null, "GET_LAST_BLOCK" to null, "GET_BLOCK_COUNT" to null,
            "GET_BLOCK" to block.hash, "GET_BLOCK_BY_NO" to block.no, "GET_BLOCK_LIST" to ListReq(block.no, 1),
            "NEW_TX" to tx, "NEW_ADDRESS" to AddressLogic.get(address), "NEW_BLOCK" to block
        ).mapValues { (type, data) -> packet(type, data) }
        // The packet type is the failure message, naming the type that did not answer OK.
        answers.forEach { (type, answer) -> assertEquals("OK", answer["type"].asText(), type) }

        // PING ignores its data and answers with this node's hash.
        assertEquals(thisHash, answers.getValue("PING")["data"].asText())
        assertEquals(block.hash, answers.getValue("SYNC_CHAIN")["data"]["lastBlock"].asText())
        // A vote for a hash that is not this node's still answers OK; only the desc tells it was
        // refused.
        assertEquals("wrong node", answers.getValue("VOTE_GENERATION")["desc"].asText())
        assertEquals(tx.hash, answers.getValue("GET_TX_LIST")["data"][0]["hash"].asText())
        // blockCount holds the last block's number rather than a count of blocks, as the -1 on an
        // empty chain in the service test shows.
        assertEquals(block.no, answers.getValue("GET_BLOCK_COUNT")["data"].asInt())
        assertEquals(block.hash, answers.getValue("GET_BLOCK_BY_NO")["data"]["hash"].asText())
        // ListReq(block.no, 1) asks for one block starting at the last block's number.
        assertEquals(block.hash, answers.getValue("GET_BLOCK_LIST")["data"][0]["hash"].asText())
        assertEquals("new block from net already exist", answers.getValue("NEW_BLOCK")["desc"].asText())

        // A well-formed hash that matches nothing answers NOT_FOUND, whereas a hash of the wrong
        // form, a packet type the node does not serve and a body that is not a packet all answer
        // ERROR.
        assertEquals("NOT_FOUND", packet("GET_TX", "unknown")["type"].asText())
        assertEquals("ERROR", packet("GET_BLOCK", "short")["type"].asText())
        assertEquals("ERROR", packet("DEL_TX", tx.hash)["type"].asText())
        assertEquals("ERROR", post("/node", "not a packet")["type"].asText())
    }

    @Test
    fun `the protocol over ZeroMQ`() {
        val node = NetworkLogic.thisNode
        generateBlock()
        // The SyncChain parse type turns the answer's data into a SyncChain, which makes the cast
        // below hold.
        val chain = ZMQClient.send<Any>(node, Packet(PacketType.SYNC_CHAIN, null, null), JSONParseType.SyncChain)
        assertEquals(BlockLogic.lastBlockHash to BlockLogic.blockCount,
            (chain.data as SyncChain).let { it.lastBlock to it.blockCount })
        val found = ZMQClient.send<Node>(node, Packet(PacketType.GET_NODE, null, node.hash), JSONParseType.Node)
        assertEquals(node.publicKey, found.data!!.publicKey)
        // Sent without a parse type, so only the packet type of the answer is checked.
        assertEquals(PacketType.ERROR, ZMQClient.send<Any>(node, Packet(PacketType.DEL_BLOCK, null, "x")).type)
    }

    @Test
    fun `votes above the threshold make the node generate a block, confirmed 4 blocks later`() {
        generateBlock()
        val (address, _) = newAddress()
        // The threshold is one fifth of the node list plus one: with a list of 1 node, 1 / 5 + 1 =
        // 1; with 10 nodes it is 3.
        val need = NetworkLogic.getNeedVotes()
        assertEquals(NetworkLogic.getNodeList(false, 10000).size / 5 + 1, need)
        val before = BlockLogic.blockCount
        // Exactly need votes leave the block count as it was; the next vote, above the threshold,
        // makes the node generate one block.
        repeat(need) { packet("VOTE_GENERATION", thisHash) }
        assertEquals(before, BlockLogic.blockCount)
        packet("VOTE_GENERATION", thisHash)
        assertEquals(before + 1, BlockLogic.blockCount)

        val block = BlockLogic.lastBlock!!
        // The new block takes the address created after the previous block and its REF_INIT
        // transaction, and both leave their mem pools.
        assertTrue(address in block.address)
        assertTrue(BlockLogic.validateBlock(block).result)
        val refInit = block.transaction.map { TransactionLogic.get(it)!! }.single { it.outAddress == listOf(address) }
        assertEquals(TXType.REF_INIT, refInit.type)
        assertFalse(address in AddressLogic.memPool || refInit.hash in TransactionLogic.memPool)

        // Three more blocks leave the REF_INIT unconfirmed and the fourth confirms it.
        repeat(3) { generateBlock() }
        assertFalse(TransactionLogic.get(refInit.hash)!!.isConfirmed())
        generateBlock()
        assertTrue(TransactionLogic.get(refInit.hash)!!.isConfirmed())
    }

    @Test
    fun `a rolled back block returns its address and transactions to the mem pools`() {
        generateBlock()
        val (address, _) = newAddress()
        val no = generateBlock()
        val block = BlockLogic.lastBlock!!
        // Deleting the last block lowers the count by one, puts its address and transactions back
        // in the mem pools and moves the last-block hash to the block before it.
        BlockLogic.deleteBlock(block)
        assertEquals(no - 1, BlockLogic.blockCount)
        assertNull(BlockLogic.get(block.hash))
        assertTrue(address in AddressLogic.memPool)
        assertTrue(TransactionLogic.memPool.containsAll(block.transaction))
        assertEquals(BlockLogic.get(no - 1)!!.hash, BlockLogic.lastBlockHash)
        // Saving the same block again restores the count and last hash and takes the address back
        // out of the mem pool.
        BlockLogic.save(block)
        assertEquals(no to block.hash, BlockLogic.blockCount to BlockLogic.lastBlockHash)
        assertFalse(address in AddressLogic.memPool)
    }

    @Test
    fun `a block whose stored neighbour links are unknown finds its neighbours by number`() {
        generateBlock()
        val last = BlockLogic.get(generateBlock())!!
        val prev = BlockLogic.get(last.no - 1)!!
        // prevBlock() on a link that matches no block falls back to the block numbered one less.
        assertEquals(prev.hash, last.copy(prevBlock = "unknown").prevBlock()?.hash)
        try {
            assertEquals(last.hash, prev.copy(nextBlock = "unknown").nextBlock()?.hash)
        } finally {
            // Saves prev as read before the call, so the stored block is the same whatever the
            // lookup by number wrote.
            DBService.saveBlock(prev)
        }
    }

    @Test
    fun `check chain deletes an invalid block and the blocks that follow it`() {
        generateBlock()
        val bad = BlockLogic.lastBlock!!
        val next = generateBlock()
        // The forged block keeps its hash and number, so it overwrites the stored one in place.
        DBService.saveBlock(bad.copy(sign = "forged"))
        assertEquals("result in log", rest.getForObject("/service/checkChain", String::class.java))
        // Trace: the forged block is number next - 1; deleting it and block next leaves the last
        // number next - 2.
        assertEquals(next - 2, BlockLogic.blockCount)
        assertNull(BlockLogic.get(bad.hash))
    }

    @Test
    fun `the node list skips a wrong-length hash, and a known node keeps the address that answers`() {
        val self = NetworkLogic.get(thisHash)!!
        // Hash "0" is not of hash length; the list must still be built and still contain this
        // node.
        NetworkLogic.save(Node("0", "key", address = "127.0.0.1"))
        try {
            assertTrue(NetworkLogic.getNodeList(false, 10000).any { it.hash == thisHash })
        } finally {
            // Removed again so the next tests see the node list as it was.
            NetworkLogic.deleteNode("0")
        }
        // This node's own entry arrives with another address and HTTP port 1; the stored address
        // stays the one the node answers on.
        NetworkLogic.syncNodeList(SyncNodeList(mutableListOf(self.copy(address = "127.0.0.9", httpPort = 1))))
        assertEquals(self.address, NetworkLogic.get(thisHash)!!.address)
    }

    @Test
    fun `service endpoints`() {
        val (address, _) = newAddress()
        generateBlock()
        val block = BlockLogic.lastBlock!!
        // /service/get accepts any kind of hash, a block's, an address's or a transaction's, and
        // answers the matching object.
        assertEquals(block.hash, get("/service/get?hash=${block.hash}")["data"]["hash"].asText())
        assertEquals(address, get("/service/get?hash=$address")["data"]["address"].asText())
        assertEquals(block.transaction[0], get("/service/get?hash=${block.transaction[0]}")["data"]["hash"].asText())
        assertEquals("wrong hash", get("/service/get?hash=x")["desc"].asText())
        assertTrue(get("/service/getNodeList")["data"].any { it["hash"].asText() == thisHash })
        assertEquals(thisHash, get("/service/getThisNode")["data"]["hash"].asText())
        // The sync and check calls answer with text only; what is checked is that they leave the
        // last block unchanged.
        rest.getForObject("/service/syncChain", String::class.java)
        rest.getForObject("/service/syncNodes", String::class.java)
        rest.getForObject("/service/checkNodes", String::class.java)
        assertEquals(block.hash, BlockLogic.lastBlockHash)
        assertTrue(rest.getForObject("/service/getNodeAddresses", String::class.java).startsWith("["))
        assertEquals(NetworkLogic.voteCount(), rest.getForObject("/service/voteCount", String::class.java))
        assertTrue(get("/service/ping")["data"].asText().startsWith("ping initNode 1 - false"))
        // The block's first transaction is the REF_INIT of the address created before it, the same
        // one that /service/get found by hash.
        assertEquals(block.transaction[0], get("/service/checkAddress?hash=$address")["data"]["txSet"][0]["hash"].asText())

        // A REF_INIT put in the mem pool by hand so the clear below has something to remove.
        val tx = TransactionLogic.generateRefInitTX(newAddress().first)
        TransactionLogic.addMemPool(tx.hash)
        assertEquals(0, get("/service/clearTXMemPool")["code"].asInt())
        assertTrue(TransactionLogic.memPool.isEmpty())
        assertEquals(0, get("/service/clearCache")["code"].asInt())
        assertEquals(0, get("/service/clearNodes")["code"].asInt())
        // Clearing the node list keeps only this node.
        assertEquals(listOf(thisHash), NetworkLogic.getNodeList(false, 10000).map { it.hash })
        assertEquals(0, get("/service/clearChain")["code"].asInt())
        // After clearChain the chain is empty: count -1, first hash "NA", and the address is gone.
        assertEquals(-1 to "NA", BlockLogic.blockCount to BlockLogic.firstBlockHash)
        assertNull(AddressLogic.get(address))
        // Starts the node again for the tests that come after this one.
        NetworkLogic.nodeStart()
    }

    @Test
    fun `emission runs only on the init node whose turn it is`() {
        val (address, _) = newAddress()
        generateBlock()
        val pool = TransactionLogic.memPool
        // This node is not the init node whose turn it is, so emission adds nothing to the mem
        // pool and no emission transaction is made.
        BlockLogic.generateEmission()
        assertEquals(pool, TransactionLogic.memPool)
        assertNull(TransactionLogic.generateEmissionTX(address))
    }

    @Test
    fun `chain sync asks the peers at once and ignores those with no chain or an answer that does not parse`() {
        val self = mutableListOf(NetworkLogic.thisNode)
        generateBlock()
        assertEquals(BlockLogic.lastBlockHash, NetworkAPI.syncParallel(self)?.lastBlock)
        // A local HTTP peer on a free port that answers /node after two seconds with a body that
        // is not JSON.
        val slowPeer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Without an executor the server handles one exchange at a time, so five requests would
        // take ten seconds; the pool lets them run together.
        slowPeer.executor = Executors.newCachedThreadPool()
        slowPeer.createContext("/node") { Thread.sleep(2000); it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write("not json".toByteArray()) } }
        slowPeer.start()
        try {
            val peers = List(5) { Node("peer$it", "", address = "127.0.0.1", httpPort = slowPeer.address.port) }
            val start = System.currentTimeMillis()
            // Five slow peers that answer garbage plus this node still give this node's last
            // block, and the whole sync must finish in under six seconds, less than the ten that
            // asking the peers one after another would take.
            assertEquals(BlockLogic.lastBlockHash, NetworkAPI.syncParallel((peers + self).toMutableList())?.lastBlock)
            assertTrue(System.currentTimeMillis() - start < 6000)
        } finally {
            slowPeer.stop(0)
        }
        NetworkLogic.clearChain()
        // With the chain cleared, the lone peer has no chain and is ignored, so there is no
        // result.
        assertNull(NetworkAPI.syncParallel(self))
        generateBlock()
        // GET_FIRST_BLOCK answers the hash of block 0 of the chain rebuilt just above.
        assertEquals(BlockLogic.get(0)!!.hash, packet("GET_FIRST_BLOCK", null)["data"].asText())
    }
}
