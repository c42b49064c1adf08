/*
 * Connects the local blockchain store to peers: it keeps the node list and this node's identity,
 * pulls and checks the chain from the network, answers peer requests, and passes on new
 * transactions, addresses and blocks. Outgoing requests go through NetworkAPI as typed Packet
 * objects; request handlers read from DBService and the *Logic objects and answer with a Packet
 * whose type is OK, NOT_FOUND or ERROR. Chain sync runs behind the atomic syncFlag, so only one
 * syncChain body runs at a time, and it sets state, which gates the block and transaction list
 * handlers. Spring timers drive node refresh, chain sync, voting and node cleanup, and they share
 * the mutable fields of this singleton object, such as votes and netBlockCount.
 */
package com.blockchain.chain

import com.blockchain.db.DBService
import com.blockchain.entity.Address
import com.blockchain.entity.Block
import com.blockchain.entity.JSONParseType
import com.blockchain.entity.ListReq
import com.blockchain.entity.Node
import com.blockchain.entity.SyncChain
import com.blockchain.entity.SyncNodeList
import com.blockchain.entity.Transaction
import com.blockchain.net.Packet
import com.blockchain.net.PacketType
import com.blockchain.util.Util

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.atomic.AtomicBoolean

import javax.annotation.PostConstruct

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import mu.KotlinLogging

import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component

@Component
object NetworkLogic {
    internal val logger = KotlinLogging.logger {}

    const val VERSION = 0.1

    const val PROTOCOL = 0.1

    /**
     * getNodeList and checkNodeList skip any stored node whose hash is not exactly this many
     * characters long.
     */
    const val NODE_HASH_LENGTH = 64

    /**
     * Pause in milliseconds (30 s) between resend attempts in sendNewAddress and sendNewTX.
     */
    private const val RESEND_DELAY = 30000L

    private var syncTime = 0

    /**
     * Starts as Synchronising; getBlockList and getTXList refuse requests until a sync or a failed
     * sync reply sets it to OK.
     */
    var state = StateType.Synchronising

    /**
     * Set by compareAndSet at the start of syncChain and cleared in its finally block, so a second
     * caller sees true and skips the sync.
     */
    private val syncFlag = AtomicBoolean(false)

    /**
     * Reads and writes the same atomic flag that syncChain uses, so getVoteGeneration can tell
     * whether a sync is running.
     */
    var syncProgress: Boolean
        get() = syncFlag.get()
        set(value) = syncFlag.set(value)

    /**
     * Counts generation votes naming this node; it resets only after a block is generated or a new
     * block arrives from the net.
     */
    private var votes = 0

    /**
     * Block count reported by the last sync response; syncPercent divides the local count by it.
     */
    var netBlockCount = 0

    /**
     * Holds the job of the last chain sync launched by syncChainAsync.
     */
    private var syncCoroutine: Job? = null

    /**
     * Checks the local store first, then asks the net up to maxRepeat times, saving the first node
     * returned. With maxRepeat 0, only the local lookup is done.
     */
    fun getForSure(hash: String, maxRepeat: Int = 5): Node? {
        logger.debug { "get node for sure: $hash" }
        var n: Node? = get(hash)
        var iter = maxRepeat
        while (n == null && iter > 0) {
            n = sendGetNode(hash)
            if (n != null) {
                save(n)
            }
            iter--
        }
        return n
    }

    fun get(hash: String): Node? {
        logger.debug { "get node: $hash" }
        return DBService.getNode(hash)
    }

    fun save(node: Node) {
        logger.debug { "save node: $node" }
        DBService.saveNode(node)
    }

    /**
     * The node hash is Util.hash of the encoded private key. The full node, private key included,
     * is passed to saveThisNode first; the key is cleared only afterwards, before save puts the
     * node into the general node list.
     */
    private fun newThisNode(): Node {
        val keys = SecureLogic.genKeyPair()
        val node = Node(
            Util.hash(SecureLogic.encode(keys.private.encoded)),
            SecureLogic.encode(keys.public.encoded),
            SecureLogic.encode(keys.private.encoded)
        )
        // Keeps the default address when the init node gives no IP.
        val addr = Util.getIPFromInitNode()
        if (addr != null) {
            node.address = addr
        }
        DBService.saveThisNode(node)
        node.privateKey = null
        save(node)
        logger.info { "new this node created: $node" }
        return node
    }

    /**
     * Reads this node from the store on every access and creates a new identity the first time
     * none is stored.
     */
    val thisNode: Node get() {
        logger.debug { "get this node" }
        return DBService.getThisNode() ?: newThisNode()
    }

    /**
     * Runs hourly after a 30 minute start delay. It follows the same order as newThisNode: save
     * this node with its key, then clear the key and save it to the node list.
     */
    @Scheduled(fixedDelay = 3600000L, initialDelay = 1800000L)
    fun updateThisNodeAddress() {
        logger.debug { "update this node address" }
        val node = thisNode
        val addr = Util.getIPFromNet()
        if (addr != null) {
            node.address = addr
        }
        DBService.saveThisNode(node)
        node.privateKey = null
        save(node)
    }

    /**
     * Nodes with a wrong hash length are skipped. With natFreeOnly, a node must be marked not
     * behind NAT, have uptime of at least 8, not be this node, and not share one of the local IPv4
     * addresses. Collecting stops once the list holds more than count nodes, and isRandom shuffles
     * the stored list first, so the cut picks random nodes.
     */
    fun getNodeList(natFreeOnly: Boolean = false, count: Int, isRandom: Boolean = false): MutableList<Node> {
        val list = DBService.getNodeList().let { if (isRandom) it.shuffled() else it }
        val res = ArrayList<Node>()
        val thisNode = this.thisNode
        val ip4 = Util.getIP4AddressList()
        for (node in list) {
            if (node.hash.length != NODE_HASH_LENGTH) continue
            if (natFreeOnly) {
                if (!node.nat && node.uptime >= 8 && node.hash != thisNode.hash && !ip4.contains(node.address))
                    res += node
            } else res += node
            if (res.size > count) break
        }
        logger.debug { "node list (natFreeOnly = $natFreeOnly): $res" }
        return res
    }

    fun deleteNode(hash: String) {
        DBService.deleteNode(hash)
        logger.info { "node deleted: $hash" }
    }

    @Scheduled(fixedDelay = 3600000L, initialDelay = 1800000L)
    fun checkNodeListAsync() {
        // Runs the ping sweep in a coroutine so the scheduler thread is not blocked while every
        // node is pinged.
        GlobalScope.launch {
            checkNodeList()
        }
    }

    /**
     * Pings up to 10000 known nodes. Each ping updates the node's nat flag and uptime, which later
     * decide whether getNodeList with natFreeOnly, and so vote, picks that node.
     */
    fun checkNodeList() {
        logger.info { "check node list" }
        val list = getNodeList(false, 10000)
        for (node in list) {
            if (node.hash.length == NODE_HASH_LENGTH) {
                ping(node)
            }
        }
    }

    /**
     * Runs once Spring builds the bean. With fewer than 4 known nodes, the init nodes from
     * Constants are saved so that there is someone to sync with. A node with no local chain ("NA")
     * skips the node list check and only syncs nodes and the chain.
     */
    @PostConstruct
    fun nodeStart(): Boolean {
        if (getNodeList(false, 100).size < 4) {
            for (node in Constants.initNode) {
                save(node)
            }
            logger.info { "init nodes saved" }
        }
        updateThisNodeAddress()
        logger.info { "this node address updated" }
        logger.info { "node started" }
        when (BlockLogic.firstBlockHash) {
            "NA" -> {
                sendSyncNodesAsync()
                sendSyncChainAsync()
            }
            else -> {
                sendSyncNodesAsync()
                checkNodeListAsync()
                sendSyncChainAsync()
            }
        }
        return true
    }

    /**
     * Same as nodeStart, but it runs the node list check on every start and skips sending sync
     * nodes.
     */
    fun nodeStartAsync() {
        if (getNodeList(false, 100).size < 4) {
            for (node in Constants.initNode) {
                save(node)
            }
            logger.info { "init nodes saved" }
        }
        updateThisNodeAddress()
        logger.info { "this node address updated" }
        logger.info { "node started" }
        checkNodeListAsync()
        sendSyncChainAsync()
    }

    /**
     * Every two minutes, after one minute, it asks peers for their chain summary. When no peer
     * answers, state is set to OK anyway, so the node serves its local chain instead of staying in
     * Synchronising.
     */
    @Scheduled(fixedDelay = 120000L, initialDelay = 60000L)
    fun sendSyncChainAsync(): Boolean {
        logger.debug { "send sync chain async" }
        val res = NetworkAPI.syncParallel()
        if (res != null) {
            netBlockCount = res.blockCount
            syncChainAsync(res)
        } else {
            logger.warn { "no sync chain response from net" }
            state = StateType.OK
        }
        return true
    }

    /**
     * Blocking form of sendSyncChainAsync: it runs syncChain on the calling thread and returns the
     * peer summary, or null.
     */
    fun sendSyncChain(): SyncChain? {
        logger.info { "send sync chain" }
        val res = NetworkAPI.syncParallel()
        if (res != null) {
            netBlockCount = res.blockCount
            syncChain(res)
        } else {
            logger.warn { "no sync chain response from net" }
            state = StateType.OK
        }
        return res
    }

    /**
     * Hourly, it sends an empty SyncNodeList to all peers and merges the list that comes back in a
     * background coroutine.
     */
    @Scheduled(fixedDelay = 3600000L, initialDelay = 1800000L)
    fun sendSyncNodesAsync(): Boolean {
        logger.info { "send sync nodes async" }
        val res = NetworkAPI.sendAll<SyncNodeList>(Packet(PacketType.SYNC_NODES, "", SyncNodeList()), JSONParseType.SyncNodes)
        if (res.type == PacketType.OK && res.data != null) {
            syncNodeListAsync(res.data)
        } else {
            logger.warn { "no sync nodes response from net" }
        }
        return true
    }

    fun sendSyncNodes(): Boolean {
        logger.info { "send sync nodes" }
        val res = NetworkAPI.sendAll<SyncNodeList>(Packet(PacketType.SYNC_NODES, "", SyncNodeList()), JSONParseType.SyncNodes)
        if (res.type == PacketType.OK && res.data != null) {
            syncNodeList(res.data)
        } else {
            logger.warn { "no sync nodes response from net" }
        }
        return true
    }

    /**
     * The reply only counts if the peer echoes its own hash. Success clears nat and raises uptime
     * by one, up to 10. Failure sets nat and lowers uptime by one, down to 0, but init nodes are
     * left unchanged and unsaved. Example: a node at uptime 0 needs eight successful pings before
     * natFreeOnly selection accepts it.
     */
    fun ping(node: Node): Boolean {
        val res = NetworkAPI.send<String>(node, Packet(PacketType.PING, null, thisNode.hash))
        logger.debug { "ping $node: $res" }
        return if (res.type == PacketType.OK && node.hash == res.data) {
            if (node.nat) node.nat = false
            if (node.uptime < 10) node.uptime++
            save(node)
            true
        } else {
            if (!Constants.initNode.contains(node)) {
                if (!node.nat) node.nat = true
                if (node.uptime > 0) node.uptime--
                save(node)
            }
            false
        }
    }

    /**
     * Stops at the first init node that fails and returns false; syncChain uses this to stop
     * rolling back local blocks when the reference nodes are unreachable.
     */
    fun pingInitNodes(): Boolean {
        logger.info { "ping init nodes" }
        Constants.initNode.forEach {
            if (!ping(it)) return false
        }
        return true
    }

    /**
     * Returns an OK packet at once while the merge runs in the background, so the peer that sent
     * the list does not wait for the pings.
     */
    fun syncNodeListAsync(sync: SyncNodeList): Packet<SyncNodeList> {
        GlobalScope.launch {
            syncNodeList(sync)
        }
        return Packet(PacketType.OK, "syncNodeListAsync run", SyncNodeList())
    }

    /**
     * For a known node with a new address or port, both entries are pinged. The new entry replaces
     * the stored one only when the old one fails and the new one answers. An unknown node is saved
     * with nat set to whether it failed its first ping.
     */
    internal fun syncNodeList(sync: SyncNodeList): Packet<SyncNodeList> {
        logger.debug { "sync node list" }
        val exNodeList = getNodeList(false, 10000)
        for (nn in sync.nodeList) {
            if (exNodeList.contains(nn)) {
                val on = exNodeList[exNodeList.indexOf(nn)]
                if (on.address == nn.address && on.port == nn.port) continue
                val o = ping(on)
                val n = ping(nn)
                if (!o && n) {
                    save(nn)
                    logger.info { "node updated: $on -> $nn" }
                } else save(on)
            } else {
                nn.nat = !ping(nn)
                save(nn)
                logger.info { "new node saved: $nn" }
            }
        }
        return Packet(PacketType.OK, null, SyncNodeList())
    }

    private fun syncChainAsync(sync: SyncChain): Packet<String> {
        syncCoroutine = GlobalScope.launch {
            syncChain(sync)
        }
        return Packet(PacketType.OK, "syncChainAsync run", "OK")
    }

    /**
     * Chooses a path by the local first block hash: "NA" means no local chain, so the chain is
     * fetched from the net's first block. A local first block equal to the net's means the local
     * tail is rolled back to the point that matches the net, then the chain is extended from
     * there. Any other first block is a different chain and sets state to Error. The OK reply is
     * returned even when the sync was skipped or failed.
     */
    internal fun syncChain(sync: SyncChain): Packet<String> {
        if (syncFlag.compareAndSet(false, true)) {
            try {
                logger.debug { "sync chain started" }
                val firstBlockH = BlockLogic.firstBlockHash
                val lastBlockH = BlockLogic.lastBlockHash
                val blockCount = BlockLogic.blockCount
                logger.info { "local first block: $firstBlockH, net: $sync, local last block: $lastBlockH, local block count: $blockCount" }
                when (firstBlockH) {
                    "NA" -> {
                        var block: Block? = sendGetBlock(sync.firstBlock)
                        // Records the first block hash only while the store is still empty: hash
                        // "NA" and block count -1, as clearChain leaves it.
                        if (BlockLogic.firstBlockHash == "NA" && BlockLogic.blockCount == -1) {
                            if (block != null) DBService.saveFirstBlock(block.hash)
                        }
                        var statusOK = true
                        var cacheList = ArrayList<Block>()
                        // Downloads in pages of up to 100 blocks, starting after the current
                        // block. Example: after block 5 is synced and the cache is empty, it asks
                        // for offset 6, count 100. The loop ends when syncBlock rejects a block or
                        // no further block arrives.
                        while (statusOK && block != null) {
                            statusOK = syncBlock(block)
                            // The block just synced is dropped from the cache so that cacheList[0]
                            // becomes the next block. The first block was fetched by hash and is
                            // not in the cache, so removing it does nothing.
                            cacheList.remove(block)
                            if (cacheList.size == 0) {
                                val req = ListReq(block.no + 1, 100)
                                val a = sendGetBlockList(req)
                                if (a != null) cacheList.addAll(a)
                            }
                            block = if (cacheList.isNotEmpty()) cacheList[0] else null
                        }
                        logger.info { "sync chain finished" }
                        state = StateType.OK
                    }
                    sync.firstBlock -> {
                        var lBlock: Block? = BlockLogic.lastBlock
                        // sendGetBlock with a null number returns null without sending, so an
                        // empty local chain starts with netBlock null.
                        var netBlock = sendGetBlock(lBlock?.no)
                        // roll back local blocks until the last one matches the net
                        while (lBlock != netBlock) {
                            if (lBlock == null) {
                                logger.error { "no local block matches the net" }
                                break
                            }
                            if (!pingInitNodes()) {
                                logger.warn { "init nodes unavailable, local block: $lBlock, net block: $netBlock" }
                                break
                            }
                            netBlock = sendGetBlock(lBlock.no)
                            if (lBlock != netBlock) {
                                logger.warn { "local block differs from net, deleting: $lBlock, net block: $netBlock" }
                                BlockLogic.deleteBlock(lBlock)
                                lBlock = lBlock.prevBlock()
                                netBlock = sendGetBlock(lBlock?.no)
                            }
                        }
                        // Resumes from the block after the last matching block. Example: a match
                        // at number 41 fetches block 42. With neither a net nor a local block, it
                        // starts from block 0.
                        var block: Block? = when {
                            netBlock != null -> sendGetBlock(netBlock.no + 1)
                            lBlock != null -> sendGetBlock(lBlock.no + 1)
                            else -> sendGetBlock(0)
                        }
                        if (block != null) {
                            var statusOK = true
                            var cacheList = ArrayList<Block>()
                            // Same paged download as for an empty chain, but in pages of 50
                            // blocks.
                            while (statusOK && block != null) {
                                statusOK = syncBlock(block)
                                cacheList.remove(block)
                                if (cacheList.size == 0) {
                                    val req = ListReq(block.no + 1, 50)
                                    val a = sendGetBlockList(req)
                                    if (a != null) cacheList.addAll(a)
                                }
                                block = if (cacheList.isNotEmpty()) cacheList[0] else null
                            }
                            logger.info { "sync chain finished" }
                            state = StateType.OK
                        } else {
                            logger.info { "chain is up to date" }
                            state = StateType.OK
                        }
                    }
                    else -> {
                        logger.error { "first block differs from net" }
                        state = StateType.Error
                    }
                }
            } finally {
                // Clears the flag even when the sync throws, so later syncs are not locked out.
                syncProgress = false
            }
        } else logger.debug { "sync chain already in progress" }
        return Packet(PacketType.OK, "syncChain successful", "OK")
    }

    /**
     * Saves the block before fetching its missing addresses and its transactions, so validateBlock
     * sees them all in the store. A block that fails validation is deleted, and false ends the
     * caller's download loop.
     */
    private fun syncBlock(block: Block): Boolean {
        logger.debug { "sync block: $block" }
        BlockLogic.save(block)
        block.address.forEach { aHash ->
            val a = AddressLogic.get(aHash)
            if (a == null) {
                val na: Address? = sendGetAddress(aHash)
                if (na != null) {
                    AddressLogic.save(na)
                    logger.info { "address saved: $na" }
                }
            }
        }
        // An empty transaction list gives null without a request, so no transactions are saved for
        // that block.
        val txList = sendGetTXList(block.transaction)
        if (txList != null) for (tx in txList) {
            TransactionLogic.save(tx)
            logger.info { "transaction saved: $tx" }
        }
        val valid = BlockLogic.validateBlock(block)
        return if (valid.result) {
            logger.info { "block synced: $block" }
            true
        } else {
            logger.error { "block invalid: $block, $valid" }
            BlockLogic.deleteBlock(block)
            false
        }
    }

    fun sendGetTX(hash: String): Transaction? {
        val res = NetworkAPI.sendAll<Transaction>(Packet(PacketType.GET_TX, null, hash), JSONParseType.TX)
        logger.debug { "get tx response: $res" }
        return if (res.type == PacketType.OK) res.data else null
    }

    /**
     * Null returns null without a network call. The String overload asks by hash (GET_BLOCK); the
     * Int overload below asks by block number (GET_BLOCK_BY_NO).
     */
    fun sendGetBlock(hash: String?): Block? {
        if (hash == null) {
            return null
        }
        val res = NetworkAPI.sendAll<Block>(Packet(PacketType.GET_BLOCK, null, hash), JSONParseType.Block)
        logger.debug { "get block response: $res" }
        return if (res.type == PacketType.OK) res.data else null
    }

    fun sendGetBlock(no: Int?): Block? {
        if (no == null) {
            return null
        }
        val res = NetworkAPI.sendAll<Block>(Packet(PacketType.GET_BLOCK_BY_NO, null, no), JSONParseType.Block)
        logger.debug { "get block by no response: $res" }
        return if (res.type == PacketType.OK) res.data else null
    }

    fun sendGetAddress(hash: String?): Address? {
        if (hash == null) {
            return null
        }
        val res = NetworkAPI.sendAll<Address>(Packet(PacketType.GET_ADDRESS, null, hash), JSONParseType.Address)
        logger.debug { "get address response: $res" }
        return if (res.type == PacketType.OK) res.data else null
    }

    fun sendGetNode(hash: String?): Node? {
        if (hash == null) {
            return null
        }
        val res = NetworkAPI.sendAll<Node>(Packet(PacketType.GET_NODE, null, hash), JSONParseType.Node)
        logger.debug { "get node response: $res" }
        return if (res.type == PacketType.OK) res.data else null
    }

    // resends, after a pause, until the net accepts the address
    internal tailrec fun sendNewAddress(address: Address): Boolean {
        val res = NetworkAPI.sendAll<String>(Packet(PacketType.NEW_ADDRESS, null, address))
        logger.debug { "new address response: $res" }
        // The recursion becomes a loop through tailrec, so retries do not grow the stack. The
        // function only returns once a peer answers OK, so it always returns true, and the calling
        // thread sleeps between attempts.
        if (res.type != PacketType.OK) { Thread.sleep(RESEND_DELAY); return sendNewAddress(address) }
        return res.type == PacketType.OK
    }

    fun sendNewAddressAsync(address: Address) {
        GlobalScope.launch {
            sendNewAddress(address)
        }
    }

    // resends, after a pause, until the net accepts the transaction
    internal tailrec fun sendNewTX(tx: Transaction): Boolean {
        val res = NetworkAPI.sendAll<String>(Packet(PacketType.NEW_TX, null, tx))
        logger.debug { "new tx response: $res" }
        if (res.type != PacketType.OK) { Thread.sleep(RESEND_DELAY); return sendNewTX(tx) }
        return res.type == PacketType.OK
    }

    fun sendNewTXAsync(tx: Transaction) {
        GlobalScope.launch {
            sendNewTX(tx)
        }
    }

    /**
     * Unlike new addresses and transactions, a new block is sent once, without a resend.
     */
    internal fun sendNewBlock(block: Block): Boolean {
        val res = NetworkAPI.sendAll<String>(Packet(PacketType.NEW_BLOCK, null, block))
        logger.debug { "new block response: $res" }
        return res.type == PacketType.OK
    }

    fun sendNewBlockAsync(block: Block) {
        GlobalScope.launch {
            sendNewBlock(block)
        }
    }


    /**
     * Handles a peer request. A null or non-String hash gives ERROR, and an unknown hash gives
     * NOT_FOUND.
     */
    fun getTX(hash: Any?): Packet<Transaction> {
        logger.debug { "get tx: $hash" }
        return if (hash != null) {
            if (hash is String) {
                val tx: Transaction? = TransactionLogic.get(hash)
                if (tx != null) {
                    Packet(PacketType.OK, null, tx)
                } else {
                    Packet(PacketType.NOT_FOUND, null, null)
                }
            } else {
                Packet(PacketType.ERROR, "getTX wrong hash", null)
            }
        } else {
            Packet(PacketType.ERROR, "getTX null hash", null)
        }
    }

    /**
     * Checks the hash in order: null, not a String, empty, wrong length against BLOCK_HASH_LENGTH.
     * Each check has its own ERROR message, so only a well-formed hash reaches the store.
     */
    fun getBlock(hash: Any?): Packet<Block> {
        logger.debug { "get block: $hash" }
        return if (hash != null) {
            if (hash is String) {
                if (hash.isNotEmpty()) {
                    if (hash.length == BlockLogic.BLOCK_HASH_LENGTH) {
                        val b: Block? = BlockLogic.get(hash)
                        if (b != null) {
                            Packet(PacketType.OK, null, b)
                        } else {
                            Packet(PacketType.NOT_FOUND, null, null)
                        }
                    } else {
                        Packet(PacketType.ERROR, "get wrong hash length", null)
                    }
                } else {
                    Packet(PacketType.ERROR, "no hash request", null)
                }
            } else {
                Packet(PacketType.ERROR, "get wrong hash", null)
            }
        } else {
            Packet(PacketType.ERROR, "get null hash", null)
        }
    }

    /**
     * The number must be a boxed Int, so a peer sending a Long or a String gets ERROR.
     */
    fun getBlockByNo(no: Any?): Packet<Block> {
        logger.debug { "get block by no: $no" }

        return if (no != null) {
            if (no is Int) {
                val b: Block? = BlockLogic.get(no)
                if (b != null) {
                    Packet(PacketType.OK, null, b)
                } else {
                    Packet(PacketType.NOT_FOUND, null, null)
                }
            } else {
                Packet(PacketType.ERROR, "get wrong hash", null)
            }
        } else {
            Packet(PacketType.ERROR, "get null hash", null)
        }
    }

    fun getAddress(hash: Any?): Packet<Address> {
        logger.debug { "get address: $hash" }
        return if (hash != null) {
            if (hash is String) {
                val address: Address? = AddressLogic.get(hash)
                if (address != null) {
                    Packet(PacketType.OK, null, address)
                } else {
                    Packet(PacketType.NOT_FOUND, null, null)
                }
            } else {
                Packet(PacketType.ERROR, "get wrong hash", null)
            }
        } else {
            Packet(PacketType.ERROR, "get null hash", null)
        }
    }

    fun getNode(hash: Any?): Packet<Node> {
        logger.debug { "get node packet: $hash" }
        return if (hash != null) {
            if (hash is String) {
                val node: Node? = get(hash)
                if (node != null) {
                    Packet(PacketType.OK, null, node)
                } else {
                    Packet(PacketType.NOT_FOUND, null, null)
                }
            } else {
                Packet(PacketType.ERROR, "get wrong hash", null)
            }
        } else {
            Packet(PacketType.ERROR, "get null hash", null)
        }
    }

    /**
     * A duplicate transaction still gets OK, so the sender's resend loop ends. Only an unknown
     * transaction is saved and added to the mempool.
     */
    fun newTX(tx: Transaction): Packet<String> {
        try {
            val exTX = TransactionLogic.get(tx.hash)
            return if (exTX == null) {
                TransactionLogic.save(tx)
                TransactionLogic.addMemPool(tx.hash)
                logger.info { "new tx from net saved: $tx" }
                Packet(PacketType.OK, "new tx from net successfully save", "OK")
            } else Packet(PacketType.OK, "new tx from net already exist", "OK")
        } catch (e: Exception) {
            logger.error { "new tx from net error: $e, $tx" }
            return Packet(PacketType.ERROR, e.toString(), null)
        }
    }

    fun newAddress(address: Address): Packet<String> {
        try {
            val exAddr = AddressLogic.get(address.address)
            return if (exAddr == null) {
                AddressLogic.save(address)
                AddressLogic.addMemPool(address.address)
                logger.info { "new address from net saved: $address" }
                Packet(PacketType.OK, "new address from net successfully save", "OK")
            } else Packet(PacketType.OK, "new address from net already exist", "OK")
        } catch (e: Exception) {
            logger.error { "new address from net error: $e, $address" }
            return Packet(PacketType.ERROR, e.toString(), null)
        }
    }

    /**
     * The incoming block itself is not saved. Any unknown block hash starts a blocking chain sync,
     * and the vote count is reset for the new round.
     */
    fun newBlock(block: Block): Packet<String> {
        try {
            val exBlock = BlockLogic.get(block.hash)
            return if (exBlock == null) {
                sendSyncChain()
                votes = 0
                Packet(PacketType.OK, "new block from net successfully save", "OK")
            } else Packet(PacketType.OK, "new block from net already exist", "OK")
        } catch (e: Exception) {
            logger.error { "new block from net error: $e, $block" }
            return Packet(PacketType.ERROR, e.toString(), null)
        }
    }

    private fun delTX(hash: Any?): Packet<*> {
        return if (hash != null) {
            if (hash is String) {
                try {
                    val exTX = TransactionLogic.get(hash)
                    if (exTX != null) {
                        TransactionLogic.deleteTransaction(exTX)
                        Packet(PacketType.OK, "delete tx successfully", "OK")
                    } else Packet(PacketType.OK, "deleted tx not found", "OK")
                } catch (e: Exception) {
                    logger.error { "delete tx error: $e" }
                    Packet(PacketType.ERROR, e.toString(), null)
                }
            } else {
                Packet(PacketType.ERROR, "get wrong hash", null)
            }
        } else {
            Packet(PacketType.ERROR, "get null hash", null)
        }
    }

    @Scheduled(fixedDelay = 30000L, initialDelay = 30000L)
    fun vote() {
        val nodeList = getNodeList(true, 10000).toMutableList()
        logger.trace { "vote candidates: $nodeList" }
        // exclude the generators of the last third of blocks
        val i: Int = nodeList.size / 3
        // Example: 9 candidates give i = 3, so the generators of the last three blocks, going back
        // from the last one, are dropped from the candidates.
        var block = BlockLogic.lastBlock
        for (index in 1..i) {
            if (block != null) {
                val on = get(block.node)
                if (on != null) nodeList.remove(on)
                val nb = block.prevBlock()
                if (nb != null) {
                    block = nb
                }
            }
        }
        logger.trace { "vote candidates without recent generators: $nodeList" }
        if (nodeList.size > 0) {
            nodeList.shuffle()
            logger.debug { "shuffled vote candidates: $nodeList" }
            NetworkAPI.send<String>(nodeList[0], Packet(PacketType.VOTE_GENERATION, null, nodeList[0].hash))
        }
    }

    /**
     * Counts a vote only when the hash is this node's. Once votes exceed getNeedVotes, it syncs
     * first, then generates a block only if the state is OK and no sync is running. If it does not
     * generate, the votes stay counted and the next vote tries again.
     */
    fun getVoteGeneration(hash: Any?): Packet<String> {
        logger.debug { "vote generation: $hash" }
        return if (hash != null) {
            if (hash is String) {
                if (hash == thisNode.hash) {
                    votes++
                    if (votes > getNeedVotes()) {
                        sendSyncChain()
                        if (state == StateType.OK && !syncProgress) {
                            BlockLogic.generate()
                            votes = 0
                        }
                    }
                    Packet(PacketType.OK, "voice counted ", "OK")
                } else Packet(PacketType.OK, "wrong node", "OK")
            } else Packet(PacketType.ERROR, "get wrong hash", null)
        } else Packet(PacketType.ERROR, "get null hash", null)
    }

    fun voteCount(): String = "private var votes = $votes"

    /**
     * Example: 12 known nodes give 12 / 5 + 1 = 3, so the fourth vote passes the check in
     * getVoteGeneration.
     */
    fun getNeedVotes(): Int {
        return getNodeList(false, 10000).size / 5 + 1
    }

    /**
     * Validates blocks forward from the first block until one fails. Then it deletes blocks
     * backward from the last block down to, but not including, the block before the failing one.
     */
    fun checkChain() {
        logger.info { "check chain started" }
        var current: Block? = BlockLogic.firstBlock
        while (current != null) {
            val valid = BlockLogic.validateBlock(current)
            logger.trace { "check block: $current, $valid" }
            if (!valid.result) {
                logger.warn { "invalid block: $current, $valid" }
                break
            }
            current = current.nextBlock()
        }
        if (current != null && current.no <= BlockLogic.blockCount) {
            var l: Block? = BlockLogic.lastBlock
            var no: Int = BlockLogic.blockCount
            val keep = current.prevBlock()
            while (l != keep) {
                // The deletion expects numbers that go down one at a time from blockCount. A
                // missing block or a gap stops it rather than deleting past the break.
                if (l == null || l.no != no) {
                    logger.error { "chain is broken, cannot delete invalid blocks" }
                    break
                }
                BlockLogic.deleteBlock(l)
                l = l.prevBlock()
                no--
            }

        }
        logger.info { "check chain finished" }
    }

    /**
     * Serves blocks from offset through offset + count - 1, cut at the local block count. The sum
     * is done in Long so that a large count cannot overflow. Example: offset 6, count 100,
     * blockCount 50 gives blocks 6..50. An offset past the end gives an empty list.
     */
    fun getBlockList(req: ListReq): Packet<List<Block>> {
        logger.debug { "get block list: $req" }
        return if (state == StateType.OK) {
            val list = ArrayList<Block>()
            val from = maxOf(req.offset, 0)
            val to = minOf(req.offset.toLong() + req.count - 1, BlockLogic.blockCount.toLong()).toInt()
            for (i in from..to) {
                val block = BlockLogic.get(i)
                if (block != null) list += block
            }
            Packet(PacketType.OK, null, list)
        } else Packet(PacketType.ERROR, "Node not yet synchronized", null)
    }

    fun sendGetBlockList(req: ListReq): List<Block>? {
        // A count of zero or less gives null without a network call.
        if (req.count <= 0) return null
        val res = NetworkAPI.sendAll<List<Block>>(Packet(PacketType.GET_BLOCK_LIST, null, req), JSONParseType.BlockList)
        logger.debug { "get block list response: $res" }
        return if (res.type == PacketType.OK) res.data else null
    }

    /**
     * Hashes not found locally are skipped, so the reply may be shorter than the request.
     */
    fun getTXList(req: List<String>): Packet<List<Transaction>> {
        logger.debug { "get tx list: $req" }
        return if (state == StateType.OK) {
            val list = ArrayList<Transaction>()
            for (i in req) {
                val tx = TransactionLogic.get(i)
                if (tx != null) list += tx
            }
            Packet(PacketType.OK, null, list)
        } else Packet(PacketType.ERROR, "Node not yet synchronized", null)
    }

    fun sendGetTXList(req: List<String>): List<Transaction>? {
        if (req.isEmpty()) return null
        val res = NetworkAPI.sendAll<List<Transaction>>(Packet(PacketType.GET_TX_LIST, null, req), JSONParseType.TXList)
        logger.debug { "get tx list response: $res" }
        return if (res.type == PacketType.OK) res.data else null
    }

    /**
     * Resets the chain markers to "NA" and -1, the values that syncChain's empty-chain branch
     * tests, so the next sync rebuilds the chain from the net's first block.
     */
    fun clearChain() {
        logger.warn { "clear chain" }
        DBService.saveFirstBlock("NA")
        DBService.saveLastBlock("NA")
        DBService.saveBlockCount(-1)
        DBService.clearCache()
        DBService.clearAddress()
        DBService.clearTX()
        DBService.clearBlock()
    }

    /**
     * Spring cron: at minute 0 of every sixth hour. It keeps only the nodes that generated a block
     * or are named as the node of a transaction in a stored block, and deletes every other stored
     * node.
     */
    @Scheduled(cron = "0 0 0/6 * * ?")
    fun clearNodes() {
        logger.warn { "clear nodes" }
        val toDel = getNodeList(false, 10000).toMutableList()
        var block: Block? = BlockLogic.firstBlock
        while (block != null) {
            var tn = get(block.node)
            toDel.remove(tn)
            block.transaction.forEach {
                val tx = TransactionLogic.get(it)
                if (tx?.node != null) {
                    tn = get(tx.node!!)
                    toDel.remove(tn)
                }
            }
            block = block.nextBlock()
        }
        toDel.forEach {
            deleteNode(it.hash)
        }
    }

    fun clearTXMemPool() {
        logger.warn { "clear tx mempool" }
        DBService.clearTXMemPool()
    }

    /**
     * The local count divided by the net count to three decimals, rounded HALF_DOWN, then times
     * 100. Example: 50 local and 200 net blocks give 0.250 × 100 = 25.000. When either count is
     * zero or less, the result is zero.
     */
    val syncPercent: BigDecimal get() {
        logger.debug { "get sync percent" }
        val nb = netBlockCount.toLong()
        val lb = BlockLogic.blockCount.toLong()
        return if (nb > 0 && lb > 0) {
            val div = BigDecimal.valueOf(lb).divide(BigDecimal.valueOf(nb), 3, RoundingMode.HALF_DOWN)
            div.multiply(BigDecimal.valueOf(100))
        } else {
            BigDecimal.ZERO
        }
    }

}
