/*
 * Keeps the local block chain consistent and extends it, with DBService as the store and
 * NetworkLogic as the fallback source and broadcast channel. Lookups go by hash or by block
 * number, and firstBlock and lastBlock repair the stored first hash, last hash and count whenever
 * they disagree with the stored blocks. generate builds a block from the address and transaction
 * mempools, signs it, saves it and sends it. save links each block to its predecessor, moves its
 * entries out of the mempools and confirms the block CONFIRMATIONS numbers below it. deleteBlock
 * undoes this from a given number upward, and validateBlock checks the block signature and then
 * each transaction.
 */
package com.blockchain.chain

import com.blockchain.db.DBService
import com.blockchain.entity.Block
import com.blockchain.entity.Network
import com.blockchain.entity.TXType
import com.blockchain.entity.Transaction
import com.blockchain.util.Jackson
import java.math.BigDecimal
import java.time.LocalDate
import mu.KotlinLogging
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component

@Component
object BlockLogic {

    val NETWORK = Network.TEST
    const val BLOCK_HASH_LENGTH = 75
    /**
     * Depth a block must reach before its transactions are confirmed; save confirms the block this
     * many numbers below the one just stored.
     */
    const val CONFIRMATIONS = 4
    const val PRECISION = 6

    private val logger = KotlinLogging.logger {}

    /**
     * Each of these three getters reads DBService on every access, so values can change between
     * two reads in the same method; a blockCount of -1 is treated elsewhere as an empty chain.
     */
    val firstBlockHash: String get() {
        logger.debug { "get first block hash" }
        return DBService.firstBlock
    }

    val lastBlockHash: String get() {
        logger.debug { "get last block hash" }
        return DBService.lastBlock
    }

    val blockCount: Int get() {
        logger.debug { "get block count" }
        return DBService.blockCount
    }

    operator fun get(hash: String?): Block? {
        return if (hash == null) null else {
            logger.debug { "get block - $hash" }
            DBService.getBlock(hash)
        }
    }

    /**
     * Numbers above the stored count, or below zero, return null without touching the store. When
     * several blocks share a number, only the first one returned by the store is used.
     */
    operator fun get(no: Int): Block? {
        logger.debug { "get block - $no" }
        return if (no in 0..blockCount) {
            val result = DBService.getBlock(no)
            if (result.isNotEmpty()) result[0] else null
        } else {
            null
        }
    }

    /**
     * Each network attempt that returns a block also saves it, so later local lookups find it.
     * With maxRepeat 0 only the local store is consulted, and a block still missing after all
     * attempts gives null.
     */
    fun getForSure(hash: String, maxRepeat: Int = 5): Block? {
        logger.debug { "getForSure TX - $hash" }
        var block = get(hash)
        var repeat = maxRepeat

        while (block == null && repeat > 0) {
            block = NetworkLogic.sendGetBlock(hash)
            if (block != null) {
                save(block)
            }
            repeat--
        }

        return block
    }

    /**
     * Returns every stored block with this number, so forks at one height are all included;
     * negative numbers give an empty list.
     */
    fun getList(no: Int): List<Block> {
        logger.debug { "get blockList - $no" }
        return if (no >= 0) {
            DBService.getBlock(no)
        } else {
            emptyList()
        }
    }

    val firstBlock: Block? get() {
        logger.debug { "get first block" }

        // A count of -1 together with the stored first hash "NA" marks an empty chain, so there is
        // no first block to return.
        return if (blockCount == -1 && firstBlockHash == "NA") {
            null
        } else {
            val nBlock = get(0)
            val hBlock = get(firstBlockHash)

            if (hBlock != null && nBlock != null) {
                if (nBlock == hBlock) {
                    hBlock
                } else {
                    logger.error { "fb: diff first blocks hash and no:\nhash - ${hBlock.hash}\nno - ${nBlock.hash}" }
                    // The blocks found by number 0 and by the stored first hash differ. The
                    // pointer is moved to the number-0 block only when the hash block is not
                    // itself numbered 0; otherwise the conflict is left unresolved and null is
                    // returned.
                    if (hBlock.no > 0) {
                        DBService.saveFirstBlock(nBlock.hash)
                        nBlock
                    } else {
                        null
                    }
                }
            } else {
                logger.error { "fb: diff last blocks hash and no:\nhash - ${hBlock?.hash}\nno - ${nBlock?.hash}" }

                // Only the number-0 block exists, so the stored first hash is rewritten to match
                // it.
                if (nBlock != null && hBlock == null) {
                    DBService.saveFirstBlock(nBlock.hash)
                    nBlock
                } else {
                    // nothing usable locally: ask the network for the first block
                    val sync = NetworkLogic.sendSyncChain()
                    val fb = NetworkLogic.sendGetBlock(sync?.firstBlock)
                    if (fb != null) {
                        save(fb)
                        DBService.saveFirstBlock(fb.hash)
                    }

                    fb
                }
            }
        }
    }

    val lastBlock: Block? get() {
        logger.debug { "get last block" }

        // The last block is looked up twice, by the stored count and by the stored last hash, and
        // the branches below reconcile the two results.
        val nBlock = get(blockCount)
        val hBlock = get(lastBlockHash)

        return if (hBlock != null && nBlock != null) {
            if (nBlock == hBlock) {
                hBlock
            } else {
                logger.warn { "lb; diff last blocks hash and no:\nhash - ${hBlock.hash}\nno - ${nBlock.hash}" }

                // The higher block number wins. For example, if the hash block is number 12 and
                // the counted block is 10, the count becomes 12; in the reverse case the last hash
                // is rewritten.
                if (hBlock.no > nBlock.no) {
                    DBService.saveBlockCount(hBlock.no)
                    hBlock
                } else {
                    DBService.saveLastBlock(nBlock.hash)
                    nBlock
                }
            }
        } else if (hBlock != null && nBlock == null) {
            // The hash block is ahead of the count, so the count is raised to its number and it is
            // returned.
            if (hBlock.no > blockCount) {
                DBService.saveBlockCount(hBlock.no)
                hBlock
            } else {
                // The search starts five numbers above the stored count and moves down until some
                // number resolves to a block.
                var i = blockCount + 5
                var block = get(i)
                while (block == null) {
                    block = get(--i)
                }
                block
            }
        } else if (hBlock == null && nBlock == null) {
            // walk down from the stored count until an existing block is found
            var b: Block? = nBlock
            // For example, with a count of 10 where block 10 is missing but block 9 exists, this
            // stops at 9 and then stores 9 as the count and block 9 as the last hash.
            var no = blockCount
            while (b == null && no >= 0) {
                b = get(--no)
            }

            if (b != null) {
                DBService.saveBlockCount(no)
                DBService.saveLastBlock(b.hash)
                return b
            }
            return null
        } else {
            // Only the counted block exists and the stored last hash resolves to nothing; this
            // combination is logged and gives null.
            logger.error { "lb: diff last blocks hash and no:\nhash - ${hBlock?.hash}\nno - ${nBlock?.hash}" }
            null
        }
    }

    fun generate(): Block? {
        logger.info { "generate new block" }

        // The sync request is started first and not awaited; a block is built only when the
        // network state is already OK.
        NetworkLogic.sendSyncChainAsync()

        return if (NetworkLogic.state == StateType.OK) {
            var result: Block
            val lastBlock = BlockLogic.lastBlock
            val blockCount = BlockLogic.blockCount

            // No last block and a count of -1 gives the genesis block, number 0 with no previous
            // hash. Otherwise the new number is the last number plus one, so after block 7 the new
            // block is number 8 and points back to block 7.
            result = if (lastBlock == null && blockCount == -1) {
                Block(NETWORK, "", 0, null)
            } else if (lastBlock != null && blockCount >= 0) {
                Block(NETWORK, "", lastBlock.no + 1, lastBlock.hash)
            } else {
                logger.error { "wrong lastBlock!\nlBlock - ${lastBlock?.hash}\nblockCount - $blockCount" }

                if (lastBlock != null) {
                    Block(NETWORK, "", lastBlock.no + 1, lastBlock.hash)
                } else {
                    val lb = get(blockCount)
                    Block(NETWORK, "", blockCount + 1, lb?.hash)
                }
            }

            logger.debug { "generate new block - addresses:\n" + AddressLogic.memPool }
            result.address.addAll(AddressLogic.memPool)

            // Every address placed in the block that is not in Constants.ASS gets a REF_INIT
            // transaction for 10.
            for (address in result.address) {
                if (!Constants.ASS.contains(address)) {
                    TransactionLogic.generateRefInitTX(address, BigDecimal.TEN)
                }
            }

            logger.debug { "generate new block - TXs:\n" + TransactionLogic.memPool }
            val tList = TransactionLogic.memPool
            val refTransAdrList = mutableSetOf<String>()

            for (t in tList) {
                val tx = TransactionLogic.get(t)
                if (tx != null) {
                    if (tx.sign == "" &&
                        listOf(TXType.REF_INIT, TXType.FSC_INIT, TXType.EMISSION, TXType.REF_TRANS).contains(tx.type)
                    ) {
                        tx.node = NetworkLogic.thisNode.hash
                        tx.sign = SecureLogic.signThisNodePK(tx.hash)
                    }

                    val valid = TransactionLogic.validateTransaction(tx)

                    // Only valid transactions enter the block. A valid REF transaction may also
                    // trigger a PUB_INIT for an input listed in Constants.ASS and a REF_TRANS for
                    // each output address that needs one.
                    if (valid.result) {
                        result.transaction.add(t)

                        val input = tx.inAddress

                        if (tx.type == TXType.REF) {

                            if (input != null && Constants.ASS.contains(input)) {
                                TransactionLogic.generatePubInitTX(input, tx.pendingSum())
                            }

                            for (out in tx.outAddress) {
                                val needRefTrans = AddressLogic.needGenRefInit(out)
                                // refTransAdrList.add returns false for an address already
                                // handled, so each output address gets at most one REF_TRANS per
                                // generated block.
                                if (needRefTrans && refTransAdrList.add(out)) {
                                    TransactionLogic.generateRefTransTX(out, tx)
                                }
                            }
                        }
                    } else {
                        // Invalid transactions are logged with their validation result and deleted
                        // rather than left in the mempool.
                        logger.info("TX:$t is not valid: " + Jackson.writer.writeValueAsString(valid))
                        TransactionLogic.deleteTransaction(tx)
                    }
                }
            }

            // The hash is computed after the transaction list is final, and signing uses that
            // hash, so these two steps must stay after the loop and before save.
            result.generateBlockHash()
            result.sign()
            save(result, true)
            send(result)

            logger.info { "Block ${result.hash} successfully generated" }
            result
        } else {
            logger.warn { "Block generate failed - node not synchronized" }
            null
        }
    }

    /**
     * Runs daily at midnight, but only on the init node picked by day of year. For example, day 45
     * with three init nodes gives index 0.
     */
    @Scheduled(cron = "0 0 0 * * ?")
    fun generateEmission() {
        val d: LocalDate = LocalDate.now()
        val i = d.dayOfYear % Constants.initNode.size
        if (Constants.initNode[i] == NetworkLogic.thisNode) {
            logger.info { "run generateEmission" }

            logger.info { "generate emissions txs" }
            var block = firstBlock

            // Walks the whole chain forward through nextBlock links and creates an emission
            // transaction for every address in every block.
            while (block != null) {
                for (adr in block.address) {
                    TransactionLogic.generateEmissionTX(adr)
                }
                block = block.nextBlock()
            }
            logger.info { "generate emissions successful" }
        }
    }

    fun save(block: Block, generateNode: Boolean = false) {
        logger.debug { "save block - ${block.hash}" }
        val prevBlock = block.prevBlock()

        // The predecessor is re-saved with its nextBlock pointing here, which forms the forward
        // chain that generateEmission walks.
        if (prevBlock != null) {
            prevBlock.nextBlock = block.hash
            DBService.saveBlock(prevBlock)
        } else {
            // A missing predecessor is only accepted as the first block while the chain is empty;
            // otherwise it is just logged.
            if (blockCount == -1) {
                DBService.saveFirstBlock(block.hash)
            } else {
                logger.warn { "null prevBlock for - ${block.hash}" }
            }
        }

        DBService.saveBlock(block)

        // The last hash and count only move forward. Saving the genesis block while the count is
        // -1 sets them to block 0; saving an older fork block leaves them unchanged.
        if (block.no > blockCount) {
            DBService.saveLastBlock(block.hash)
            DBService.saveBlockCount(block.no)
        }

        AddressLogic.removeMemPool(block.address)
        // Addresses and transactions in the block are stamped with the block hash and saved, after
        // being removed from their mempools.
        for (a in block.address) {
            val address = AddressLogic.get(a)
            if (address != null) {
                address.block = block.hash
                AddressLogic.save(address)
            }
        }

        TransactionLogic.removeMemPool(block.transaction)
        for (t in block.transaction) {
            val tx = TransactionLogic.get(t)
            if (tx != null) {
                tx.block = block.hash
                TransactionLogic.save(tx)
            }
        }

        // Saving block 10 confirms the transactions of block 6. For blocks below number 4 the
        // target number is negative and nothing is confirmed.
        val confirmedBlock = get(block.no - CONFIRMATIONS)
        if (confirmedBlock != null) {
            confirmationBlock(confirmedBlock, generateNode)
        }
    }

    fun send(block: Block) {
        logger.debug { "send block - ${block.hash}" }
        NetworkLogic.sendNewBlockAsync(block)
    }

    fun deleteBlock(targetBlock: Block) {
        // syncProgress stays true for the whole deletion and is reset only at the end.
        NetworkLogic.syncProgress = true

        // The range is fixed once from the count at the start, even though the loop lowers the
        // stored count as it deletes.
        for (i in targetBlock.no..blockCount) {
            val blockList = getList(i)

            for (block in blockList) {
                logger.info { "deleteBlock! - ${block.hash}" }
                DBService.deleteBlock(block.hash)
                val prevBlock = block.prevBlock()

                // After each deletion the last hash and count are pointed back at the predecessor,
                // so the chain ends just below the deleted block.
                if (prevBlock != null) {
                    DBService.saveLastBlock(prevBlock.hash)
                    DBService.saveBlockCount(block.no - 1)
                } else {
                    if (block.no == 0 && block.prevBlock == null) {
                        logger.error { "deleteBlock !!!!!!!!!!!!!! - null prev, but no > 0!\n${block.hash}" }
                    } else {
                        logger.error { "deleteBlock - null prev, but no > 0!\n${block.hash}" }
                    }
                }

                // Transactions from a deleted block are revalidated: those still valid go back
                // into the mempool and the others are deleted. The block's addresses are also
                // returned to the address mempool.
                for (t in block.transaction) {
                    val tx = TransactionLogic.get(t)
                    if (tx != null) {
                        val valid = TransactionLogic.validateTransaction(tx)
                        if (valid.result) {
                            TransactionLogic.addMemPool(tx.hash)
                        } else {
                            TransactionLogic.deleteTransaction(tx)
                        }
                    }
                }

                for (adr in block.address) {
                    AddressLogic.addMemPool(adr)
                }
            }
        }

        NetworkLogic.syncProgress = false
    }

    private fun confirmationBlock(block: Block, generateNode: Boolean = false) {
        for (tx in block.transaction) {
            TransactionLogic.confirmTX(tx, generateNode)
        }
    }

    /**
     * Parses the seven characters at indexes 1 to 7 of the hash as the block number. A hash
     * shorter than eight characters, or one with non-digits there, throws.
     */
    fun getBlockNoByHash(hash: String): Int {
        return hash.substring(1, 8).toInt()
    }

    /**
     * Result codes: 11 for a missing signature, 10 for a bad signature, 5 for an unknown node, 66
     * for a missing transaction, 12 for an invalid transaction and 0 for a valid block.
     */
    fun validateBlock(block: Block): ValidateResult {
        return if (block.sign.isNotEmpty()) {
            val node = NetworkLogic.getForSure(block.node)
            return if (node != null) {
                if (SecureLogic.verifySign(block.hash, block.sign, node.publicKey)) {

                    var txValid = true
                    var invalidTx: Transaction? = null
                    var txValidate: ValidateResult? = null

                    // Stops at the first transaction that is missing or invalid, so at most one
                    // failure is reported.
                    for (t in block.transaction) {
                        logger.trace { "validateBlock validate tx - $t" }
                        val tx = TransactionLogic.getForSure(t)
                        if (tx == null) {
                            txValidate = ValidateResult(false, "tx $t not found", 66)
                            txValid = false
                            break
                        } else {
                            txValidate = TransactionLogic.validateTransaction(tx)
                            if (!txValidate.result) {
                                txValid = false
                                invalidTx = tx
                                break
                            }
                        }
                    }

                    if (txValid) {
                        ValidateResult(true, "block valid", 0)
                    } else {
                        ValidateResult(
                            false,
                            "block not valid - invalid tx: ${invalidTx?.hash}\n$txValidate",
                            12
                        )
                    }
                } else {
                    ValidateResult(false, "sign not valid", 10)
                }
            } else {
                logger.warn { "validateBlock null block node - ${block.hash} try sync nodes" }
                // An unknown signing node triggers a node sync. Validation is then retried by
                // recursion only if the node is known locally afterwards.
                NetworkLogic.sendSyncNodes()
                val n = NetworkLogic.get(block.node)

                if (n == null) {
                    ValidateResult(false, "node not found", 5)
                } else {
                    validateBlock(block)
                }
            }

        } else {
            ValidateResult(false, "need signature", 11)
        }
    }

    /**
     * Only logs the block next to the predecessors found by number minus one and by its prevBlock
     * hash; nothing is changed.
     */
    fun prevBlockError(block: Block, nBlock: Block?, hBlock: Block?) {
        logger.error {
            "different previous block on block - ${block.hash}\n" +
                "block by no-1 - ${nBlock?.hash}\n" +
                "block by prevBlock - ${hBlock?.hash}\n"
        }
    }

    /**
     * Only logs the block next to the successors found by number plus one and by its nextBlock
     * hash; nothing is changed.
     */
    fun nextBlockError(block: Block, nBlock: Block?, hBlock: Block?) {
        logger.error {
            "different next block on block - ${block.hash}\n" +
                "block by no+1 - ${nBlock?.hash}\n" +
                "block by nextBlock - ${hBlock?.hash}\n"
        }
    }

    /**
     * Writes the block as JSON at error level, whatever the reason for the call.
     */
    fun logInfo(block: Block?) {
        logger.error { "block - ${Jackson.writer.writeValueAsString(block)}" }
    }
}
