/*
 * Stores blockchain data in six separate LevelDB stores under the user's home directory. Objects
 * are turned into JSON with the shared Jackson writer and read back through the mapper, and every
 * read and write goes through the DBjava helpers using string keys. Entities are keyed by their
 * hash or address, while bookkeeping values sit under fixed keys next to them in the same store.
 * The address store also holds per-address transaction and referral lists under the address plus a
 * "tx" or "ref" suffix. All stores open when the object is first initialised and stay open until
 * onDestroy closes them, so every call has to happen before that.
 */
package com.blockchain.db

import com.blockchain.chain.BlockLogic
import com.blockchain.entity.Address
import com.blockchain.entity.Block
import com.blockchain.entity.Node
import com.blockchain.entity.Referral
import com.blockchain.entity.Transaction
import com.blockchain.util.Jackson
import com.fasterxml.jackson.core.type.TypeReference
import com.ufoscout.properlty.Properlty
import java.io.File
import java.text.DecimalFormat
import java.util.Date
import javax.annotation.PreDestroy
import mu.KotlinLogging
import org.iq80.leveldb.Options
import org.iq80.leveldb.impl.Iq80DBFactory
import org.springframework.stereotype.Service

@Service
object DBService {

    private val logger = KotlinLogging.logger {}
    private val properlty = Properlty.builder().add("classpath:db.properties").build()

    //DB paths
    private val homeDir = System.getProperty("user.home")
    private val TX_PATH = "$homeDir/bc/tx"
    private val BLOCK_PATH = "$homeDir/bc/block"
    private val ADDRESS_PATH = "$homeDir/bc/adr"
    private val SERVICE_PATH = "$homeDir/bc/service"
    private val NODE_PATH = "$homeDir/bc/node"
    private val CACHE_PATH = "$homeDir/bc/cache"
    // Block keys
    private val FIRST_BLOCK = "FirstBlock"
    /**
     * These keys live in blockDB next to entries keyed by block hash, which is why firstBlock,
     * lastBlock and blockCount read them with the same getEntity call as blocks.
     */
    private val LAST_BLOCK = "LastBlock"
    private val BLOCK_COUNT = "BlockCount"
    // Node keys
    private val THIS_NODE = "thisNode"
    // Mem Pool keys
    private val TX_MEM_POOL = "txMemPool"
    private val ADDRESS_MEM_POOL = "addressMemPool"

    /**
     * Kotlin initialises object properties in declaration order, so options must be declared
     * before the store fields below, which pass it to open.
     */
    private val options = initOption()
    //DB initialisation
    private val txDB = Iq80DBFactory.factory.open(File(TX_PATH), options)
    private val blockDB = Iq80DBFactory.factory.open(File(BLOCK_PATH), options)
    private val addressDB = Iq80DBFactory.factory.open(File(ADDRESS_PATH), options)
    private val serviceDB = Iq80DBFactory.factory.open(File(SERVICE_PATH), options)
    private val nodeDB = Iq80DBFactory.factory.open(File(NODE_PATH), options)
    private val cacheDB = Iq80DBFactory.factory.open(File(CACHE_PATH), options)

    private fun initOption(): Options {
        val options = Options()
        options.createIfMissing(true)
        return options
    }

    /**
     * Blocks are keyed by block.hash, so saving a block with an existing hash replaces the stored
     * JSON.
     */
    fun saveBlock(block: Block) {
        val data = Jackson.writer.writeValueAsString(block)
        DBjava.saveEntity(blockDB, block.hash, data)
        logger.trace {"save block:\n$block"}
    }

    fun getBlock(hash: String): Block? {
        val result = DBjava.getEntity(blockDB, hash)
        logger.trace {"get block - $hash\n$result"}
        // A missing key gives null, while a stored value that is not valid Block JSON makes
        // Jackson throw.
        return if (result != null) Jackson.mapper.readValue(result, object : TypeReference<Block>() {})
        else null
    }

    /**
     * Builds a key from the network type followed by the block number padded to at least seven
     * digits, for example 42 becomes the type plus "0000042". It returns every block
     * DBjava.getEntityBySliceKey finds for that key, so the list may hold several blocks or none.
     */
    fun getBlock(no: Int): List<Block> {
        val df = DecimalFormat("0000000")
        val key = String.format("%s%s", BlockLogic.NETWORK.type, df.format(no))
        val result = DBjava.getEntityBySliceKey(blockDB, key)
        logger.trace {"get block by no - $no\n$result"}
        val res = mutableListOf<Block>()
        for (r in result) {
            res.add(Jackson.mapper.readValue(r, object : TypeReference<Block>() {}))
        }
        return res
    }

    fun deleteBlock(hash: String) {
        DBjava.deleteEntity(blockDB, hash)
        logger.trace {"delete block:\n$hash"}
    }

    /**
     * Gives the string "NA" rather than null when no first block has been recorded.
     */
    val firstBlock: String get() {
        logger.trace {"get first block"}
        val result = DBjava.getEntity(blockDB, FIRST_BLOCK)
        return result ?: "NA"
    }

    fun saveFirstBlock(hash: String) {
        DBjava.saveEntity(blockDB, FIRST_BLOCK, hash)
        logger.trace {"save first block - $hash"}
    }

    val lastBlock: String get() {
        logger.trace {"get last block"}
        val result = DBjava.getEntity(blockDB, LAST_BLOCK)
        return result ?: "NA"
    }

    fun saveLastBlock(hash: String) {
        DBjava.saveEntity(blockDB, LAST_BLOCK, hash)
        logger.trace {"save last block - $hash"}
    }

    /**
     * Gives -1 when no count is stored; a stored value that is not an integer makes toInt throw.
     */
    val blockCount: Int get() {
        logger.trace {"get block count"}
        val result = DBjava.getEntity(blockDB, BLOCK_COUNT)
        return result?.toInt() ?: -1
    }

    /**
     * Stored as a decimal string so that blockCount can parse it back with toInt.
     */
    fun saveBlockCount(count: Int) {
        DBjava.saveEntity(blockDB, BLOCK_COUNT, count.toString())
        logger.trace {"save block count - $count"}
    }

    fun saveTransaction(tx: Transaction) {
        val data = Jackson.writer.writeValueAsString(tx)
        DBjava.saveEntity(txDB, tx.hash, data)
        logger.trace {"save TX:\n$tx"}
    }

    fun getTransaction(hash: String): Transaction? {
        val result = DBjava.getEntity(txDB, hash)
        logger.trace {"get TX - $hash\n$result"}
        return if (result != null) Jackson.mapper.readValue(result, object : TypeReference<Transaction>() {})
        else null
    }

    fun deleteTransaction(hash: String) {
        DBjava.deleteEntity(txDB, hash)
        logger.trace {"delete TX:\n$hash"}
    }

    /**
     * The record is stored under the plain address, and the "tx" and "ref" lists for that address
     * share this store under suffixed keys.
     */
    fun saveAddress(address: Address) {
        val data = Jackson.writer.writeValueAsString(address)
        DBjava.saveEntity(addressDB, address.address, data)
        logger.trace {"save address:\n$address"}
    }

    fun getAddress(address: String): Address? {
        val result = DBjava.getEntity(addressDB, address)
        logger.trace {"get address - $address\n$result"}
        return if (result != null) Jackson.mapper.readValue(result, object : TypeReference<Address>() {})
        else null
    }

    fun deleteAddress(address: String) {
        DBjava.deleteEntity(addressDB, address)
        logger.trace {"delete address:\n" + address}
    }

    fun saveNode(node: Node) {
        val data = Jackson.writer.writeValueAsString(node)
        DBjava.saveEntity(nodeDB, node.hash, data)
        logger.trace {"save node:\n$node"}
    }

    fun getNode(hash: String): Node? {
        val result = DBjava.getEntity(nodeDB, hash)
        logger.trace {"get node - $hash\n$result"}
        return if (result != null) Jackson.mapper.readValue(result, object : TypeReference<Node>() {})
        else null
    }

    fun deleteNode(hash: String) {
        DBjava.deleteEntity(nodeDB, hash)
        logger.trace {"delete node:\n$hash"}
    }

    /**
     * The local node is kept in serviceDB under a fixed key, apart from the peers in nodeDB, so
     * getNodeList returns it only if it was also saved with saveNode.
     */
    fun saveThisNode(node: Node) {
        val data = Jackson.writer.writeValueAsString(node)
        DBjava.saveEntity(serviceDB, THIS_NODE, data)
        logger.trace {"save this node"}
    }

    fun getThisNode(): Node? {
        val result = DBjava.getEntity(serviceDB, THIS_NODE)
        logger.trace {"get this node"}
        return if (result != null) Jackson.mapper.readValue(result, object : TypeReference<Node>() {})
        else null
    }

    fun getNodeList(): List<Node> {
        logger.trace {"get all nodes"}
        // Every value in nodeDB is decoded as a Node, in the order getAllEntities yields them.
        return DBjava.getAllEntities(nodeDB).toList().map {  Jackson.mapper.readValue(it, object : TypeReference<Node>() {})}
    }

    /**
     * Spring calls this on shutdown; it closes all six stores opened above.
     */
    @PreDestroy
    fun onDestroy() {
        txDB.close()
        blockDB.close()
        addressDB.close()
        serviceDB.close()
        nodeDB.close()
        cacheDB.close()
        logger.info{"DB successfully closed"}
    }

    // Addition methods
    // transactions
    fun addTransactionToList(address: String, txList: List<String>) {
        // Keeps the stored order and appends only hashes not already present, and that check also
        // covers repeats within txList. For example, stored [a,b] and txList [b,c,c] give [a,b,c].
        // The list is written back even when nothing new was added.
        val list = getTransactionList(address)
        val mList = if (!list.isNullOrEmpty()) list.toMutableList() else mutableListOf()
        for (tx in txList) {
            if (!mList.contains(tx)) {
                mList.add(tx)
                logger.trace {"add tx - $tx to address - $address"}
            }
        }
        DBjava.saveEntity(addressDB, "${address}tx", Jackson.writer.writeValueAsString(mList))
    }

    fun getTransactionList(address: String): List<String>? {
        logger.trace {"get transactions"}
        val result = DBjava.getEntity(addressDB, "${address}tx")
        return if (result != null) Jackson.mapper.readValue(result, object : TypeReference<List<String>>() {})
        else null
    }

    /**
     * Returns false without writing when there is no stored list or the hash is absent; otherwise
     * it removes one occurrence and saves the shorter list.
     */
    fun removeTransactionList(address: String, hash: String): Boolean {
        val list = getTransactionList(address)
        val mList = if (!list.isNullOrEmpty()) list.toMutableList() else mutableListOf()
        return if (mList.remove(hash)){
            DBjava.saveEntity(addressDB, "${address}tx", Jackson.writer.writeValueAsString(mList))
            true
        } else false
    }
    // referrals
    fun addReferral(address: String, referral: String) {
        val list = getReferralList(address)
        // toMutableSet keeps the iteration order of the loaded set, which is the order written
        // back as a JSON array.
        val mList = if (!list.isNullOrEmpty()) list.toMutableSet() else mutableSetOf()
        // The new referral's index is the number of referrals already stored, so three existing
        // entries give index 3, and its time is the current epoch milliseconds.
        val ref = Referral(mList.size, referral, Date().time)
        if (!mList.contains(ref)) {
            mList.add(ref)
            logger.trace {"add referral - $referral to address - $address"}
            DBjava.saveEntity(addressDB, "${address}ref", Jackson.writer.writeValueAsString(mList))
        }
    }

    fun addReferralList(address: String, referralList: Set<Referral>) {
        val list = getReferralList(address)
        // Merges by Referral equality and writes the set back even when every incoming referral
        // was already present.
        val mList = if (!list.isNullOrEmpty()) list.toMutableSet() else mutableSetOf()
        for (referral in referralList) {
            if (!mList.contains(referral)) {
                mList.add(referral)
                logger.trace {"add referral - $referral to address - $address"}
            }
        }
        DBjava.saveEntity(addressDB, "${address}ref", Jackson.writer.writeValueAsString(mList))
    }

    fun getReferralList(address: String): Set<Referral>? {
        logger.trace {"get referrals"}
        val result = DBjava.getEntity(addressDB, "${address}ref")
        return if (result != null) Jackson.mapper.readValue(result, object : TypeReference<Set<Referral>>() {})
        else null
    }

    //Mem pool
    fun saveAddressMemPool(memPool: List<String>) {
        val data = Jackson.writer.writeValueAsString(memPool)
        DBjava.saveEntity(serviceDB, ADDRESS_MEM_POOL, data)
        logger.trace {"save to addressMemPool - $memPool"}
    }

    fun getAddressMemPool(): MutableList<String> {
        logger.trace {"get addressMemPool"}
        val result = DBjava.getEntity(serviceDB, ADDRESS_MEM_POOL)
        // A missing key yields a new empty list; changes made to the returned list last only once
        // they are passed to saveAddressMemPool.
        return if (result != null) Jackson.mapper.readValue(result, object : TypeReference<MutableList<String>>() {})
        else mutableListOf()
    }

    fun saveTXMemPool(memPool: List<String>) {
        val data = Jackson.writer.writeValueAsString(memPool)
        DBjava.saveEntity(serviceDB, TX_MEM_POOL, data)
        logger.trace {"save to txMemPool - $memPool"}
    }

    fun getTXMemPool(): MutableList<String> {
        logger.trace {"get txMemPool"}
        val result = DBjava.getEntity(serviceDB, TX_MEM_POOL)
        // An unset pool gives an empty list, just like a pool written as an empty array by
        // clearTXMemPool.
        return if (result != null) Jackson.mapper.readValue(result, object : TypeReference<MutableList<String>>() {})
        else mutableListOf()
    }

    //Cache
    fun saveToCache(key: String, value: String) {
        // Cache values are plain strings with no JSON encoding, so callers must do any encoding
        // themselves.
        DBjava.saveEntity(cacheDB, key, value)
        logger.trace {"save to cache - $key : $value"}
    }

    fun getFromCache(key: String): String? {
        logger.trace {"get from cache - $key"}
        return DBjava.getEntity(cacheDB, key)
    }

    fun deleteCache(key: String) {
        logger.trace {"delete cache - $key"}
        DBjava.deleteEntity(cacheDB, key)
    }

    // Clears
    fun clearCache() {
        logger.trace {"clear cache DB"}
        DBjava.clearDB(cacheDB)
    }

    fun clearTX() {
        logger.trace {"clear tx DB"}
        DBjava.clearDB(txDB)
    }

    /**
     * Clearing the address store drops the Address records and also every per-address "tx" and
     * "ref" list kept there.
     */
    fun clearAddress() {
        logger.trace {"clear address DB"}
        DBjava.clearDB(addressDB)
    }

    /**
     * Because FirstBlock, LastBlock and BlockCount live in blockDB, this also resets them, so
     * firstBlock and lastBlock then give "NA" and blockCount gives -1.
     */
    fun clearBlock() {
        logger.trace {"clear block DB"}
        DBjava.clearDB(blockDB)
    }

    fun clearTXMemPool() {
        // Empties the transaction mem pool by writing an empty JSON array under its key instead of
        // deleting the key, leaving the rest of serviceDB untouched.
        val data = Jackson.writer.writeValueAsString(emptyList<String>())
        DBjava.saveEntity(serviceDB, TX_MEM_POOL, data)
        logger.trace {"clear txMemPool"}
    }
}
