/*
 * Builds, checks, stores and confirms transactions of several types, and keeps a mem pool of
 * transaction hashes in DBService. A generate method fills in the outputs, picks inputs from the
 * address's open outputs, and computes the hash. For node-issued types it also signs with this
 * node's key. save then writes the transaction to DBService, and send broadcasts it and adds its
 * hash to the pool. validateTransaction picks a chain of checks by type, and each chain returns
 * the first failing ValidateResult. The pool is read from DBService on each access and written
 * back after each change.
 */
package com.blockchain.chain

import com.blockchain.db.DBService
import com.blockchain.entity.Address
import com.blockchain.entity.Network
import com.blockchain.entity.Transaction
import com.blockchain.entity.TXType
import com.blockchain.entity.TXin
import com.blockchain.entity.TXout
import com.blockchain.util.Jackson
import java.math.BigDecimal
import java.math.RoundingMode
import mu.KotlinLogging

/**
 * The only field here is the logger. Transactions, addresses and the mem pool are all stored
 * through DBService.
 */
object TransactionLogic {

    private val logger = KotlinLogging.logger {}

    const val TX_HASH_LENGTH = 74

    fun get(hash: String): Transaction? {
        logger.debug { "get TX - $hash" }
        return DBService.getTransaction(hash)
    }

    /**
     * Asks the network when the local store has no copy, and saves each fetched transaction so
     * that later get calls find it locally. With maxRepeat 5 there are at most five network
     * requests. A maxRepeat of 0 or less means only the local lookup is done.
     */
    fun getForSure(hash: String, maxRepeat: Int = 5): Transaction? {
        logger.debug { "getForSure TX - $hash" }
        var result = get(hash)
        var repeat = maxRepeat
        while (result == null && repeat > 0) {
            result = NetworkLogic.sendGetTX(hash)
            if (result != null)
                save(result)
            repeat--
        }
        return result
    }

    /**
     * Stores the address, then passes its address string to addMemPool. addMemPool treats that
     * string as a transaction hash and appends it only if get finds a stored transaction under it.
     */
    fun save(address: Address) {
        logger.debug { "save address - ${address.address}" }
        DBService.saveAddress(address)
        addMemPool(address.address)
    }

    fun send(address: Address) {
        logger.debug { "send address - ${address.address}" }
        NetworkLogic.sendNewAddressAsync(address)
    }

    /**
     * Fetched from DBService on every access. Changes to the returned list are stored only when
     * the list is passed to saveTXMemPool, as addMemPool and removeMemPool do.
     */
    val memPool: MutableList<String> get() {
        logger.debug { "get TX mem pool" }
        return DBService.getTXMemPool()
    }

    /**
     * A hash already in the pool only logs a warning. A hash with no stored transaction is ignored
     * without any log, so the transaction must be saved before this call, as the generate methods
     * do by calling save before send.
     */
    fun addMemPool(hash: String) {
        logger.debug { "add TX to mem pool - $hash" }
        val result = memPool
        if (result.contains(hash)) {
            logger.warn { "added exist TX in MemPool - $hash" }
        } else {
            val exTX = get(hash)
            if (exTX != null) {
                // a single output to an ASS address is exempt from the REF_TRANS / REF_INIT check
                val exRefAll = exTX.outAddress.size == 1 && Constants.ASS.contains(exTX.outAddress[0])
                // A REF_TRANS or REF_INIT counts as a duplicate when the pool already holds a
                // REF_TRANS or REF_INIT with an equal outAddress list, compared element by element
                // in order. A duplicate is deleted from the store instead of being pooled.
                // Example: the pool holds a REF_INIT to [A], and adding a REF_TRANS to [A] deletes
                // the new REF_TRANS.
                if (!exRefAll && listOf(TXType.REF_TRANS, TXType.REF_INIT).contains(exTX.type)) {
                    var delete = false
                    // Each pooled hash is loaded with get, and pooled hashes with no stored
                    // transaction are skipped.
                    for (h in result) {
                        val t = get(h)
                        if (t != null && listOf(TXType.REF_TRANS, TXType.REF_INIT).contains(t.type) && t.outAddress == exTX.outAddress) {
                            delete = true
                        }
                    }
                    if (delete) {
                        logger.warn { "added exist TX in MemPool found (REF_TRANS - REF_INIT)\n" +
                                Jackson.writer.writeValueAsString(exTX) }
                        deleteTransaction(exTX)
                        return
                    }
                }
                // Appending to the fetched list and saving the whole list back is what stores the
                // change.
                result.add(hash)
                DBService.saveTXMemPool(result)
                logger.debug { "added TX in MemPool - $hash" }
            }
        }
    }

    /**
     * Returns false and writes nothing when the hash is not pooled. List.remove drops only the
     * first matching entry.
     */
    fun removeMemPool(hash: String): Boolean {
        logger.debug { "remove TX from mem pool - $hash" }
        val result = memPool
        return if (result.remove(hash)) {
            DBService.saveTXMemPool(result)
            true
        } else false
    }

    /**
     * removeAll drops every pooled entry equal to any listed hash, and the pool is saved only when
     * at least one entry was removed. An empty hashList returns false.
     */
    fun removeMemPool(hashList: List<String>): Boolean {
        logger.debug { "remove TX from mem pool - $hashList" }
        val result = memPool
        return if (result.removeAll(hashList)) {
            DBService.saveTXMemPool(result)
            true
        } else false
    }

    /**
     * Fills tx.inputs from the address's open outputs so that they cover tx.sumOut(). FSC draws
     * from openTx and every other type from openRefTx, both sorted by ascending value. The
     * smallest outputs are taken in order until the target is reached. Example: target 5 with open
     * values 1, 2 and 4 takes all three (sum 7), and the caller then adds 2 of change. For an
     * unknown address, or when the open outputs fall short, the inputs sum below the target.
     */
    private fun findInputs(adr: String, tx: Transaction): Transaction {
        val result = ArrayList<TXin>()
        val address = AddressLogic.get(adr)
        if (address != null) {
            var sum = BigDecimal.ZERO
            val destSum = tx.sumOut()
            val chainInfo = AddressLogic.checkAddress(address.address)
            val addressTX = when (tx.type) {
                TXType.FSC ->  chainInfo.openTx.sortedBy { it.value }
                else ->  chainInfo.openRefTx.sortedBy { it.value }
            }
            // An output worth exactly the target is used alone, with index 0, and no change output
            // is needed. Kotlin == on BigDecimal calls equals, which counts scale, so 5.0 does not
            // match 5.00 here.
            if (addressTX.any { it.value == destSum }) {
                val otx = addressTX.find { it.value == destSum }!!
                result.add(TXin(0, adr, otx.value, otx.hash, otx.nout))
            } else {
                var i = 0
                while (sum < destSum && i < addressTX.size) {
                    sum += addressTX[i].value
                    result.add(TXin(i.toShort(), adr, addressTX[i].value, addressTX[i].hash, addressTX[i].nout))
                    i++
                }
            }
            tx.inputs.addAll(result)
        }
        return tx
    }

    /**
     * This when is an expression without an else branch, so it must cover every TXType value. A
     * new type needs its own branch here.
     */
    fun validateTransaction(tx: Transaction): ValidateResult {
        return when (tx.type) {
            TXType.FSC -> validateFSCTX(tx)
            TXType.REF -> validateRefTX(tx)
            TXType.EMISSION -> validateEmissionTX(tx)
            TXType.FSC_INIT -> validatePubInitTX(tx)
            TXType.REF_INIT -> validateRefInitTX(tx)
            TXType.REF_TRANS -> validateRefTransTX(tx)
        }
    }

    /**
     * The checks run in a fixed order, and only the first failure is reported: one input address,
     * qualification, destinations exist, sums and precision, then hash and signature.
     */
    private fun validateFSCTX(tx: Transaction): ValidateResult {
        var ret = validateInput(tx)
        if (!ret.result)
            return ret

        ret = validateQualified(tx)
        if (!ret.result)
            return ret

        ret = validateOutAdr(tx)
        if (!ret.result)
            return ret

        ret = validateValues(tx)
        if (!ret.result)
            return ret

        ret = validateSign(tx)
        if (!ret.result)
            return ret

        return ValidateResult(true, "all is ok", 0)
    }

    /**
     * Runs the same chain as validateFSCTX. FSC and REF are told apart inside the checks, which
     * branch on tx.type or coinType.
     */
    private fun validateRefTX(tx: Transaction): ValidateResult {
        var ret = validateInput(tx)
        if (!ret.result)
            return ret

        ret = validateQualified(tx)
        if (!ret.result)
            return ret

        ret = validateOutAdr(tx)
        if (!ret.result)
            return ret

        ret = validateValues(tx)
        if (!ret.result)
            return ret

        ret = validateSign(tx)
        if (!ret.result)
            return ret

        return ValidateResult(true, "all is ok", 0)
    }

    /**
     * Passes only if the output balances stay within MAX_BALANCE, the node signature is valid,
     * tx.node is listed in Constants.initNode, and the first output's value is at most 0.015 times
     * its address's receivedValue. Example: a receivedValue of 1000 allows up to 15, and 15.5 is
     * rejected with code 15. Only outputs[0] is checked against this limit.
     */
    private fun validateEmissionTX(tx: Transaction): ValidateResult {
        var ret = validateMaxBalances(tx)
        if (!ret.result)
            return ret

        ret = validateSign(tx)
        if (!ret.result)
            return ret

        if (!Constants.initNode.any { it.hash == tx.node })
            return ValidateResult(false, "TX not from service nodes", 15)

        val adr = AddressLogic.getForSure(tx.outputs[0].address)
        if (adr != null) {
            val maxPercent = BigDecimal.valueOf(0.015)
            val addressInfo = AddressLogic.checkAddress(adr.address)
            if (tx.outputs[0].value > addressInfo.receivedValue * maxPercent)
                return ValidateResult(false, "cheat emission value", 15)

            return ValidateResult(true, "all is ok", 0)
        } else
            return ValidateResult(false, "address not found", 5)
    }

    /**
     * After the node signature check, a destination in Constants.ASS passes at once. Any other
     * destination fails with code 13 if the list from getTxList(0, 100) holds a different
     * REF_INIT. Any exception, including reading outputs[0] from an empty output list, becomes
     * code 14.
     */
    private fun validateRefInitTX(tx: Transaction): ValidateResult {
        var ret = validateSign(tx)
        if (!ret.result)
            return ret

        try {
            val adr = AddressLogic.getForSure(tx.outputs[0].address)
            if (adr != null) {
                if (Constants.ASS.contains(adr.address))
                    return ValidateResult(true, "ASS address", 0)

                val addressInfo = AddressLogic.checkAddress(adr.address)
                for (t in addressInfo.getTxList(0, 100)) {
                    // The hash comparison lets a REF_INIT that is already recorded for the address
                    // pass its own validation again.
                    if (t.type == TXType.REF_INIT && t.hash != tx.hash)
                        return ValidateResult(
                            false, "wrong service TX - REF_INIT already use\n" +
                                "exist TX - ${t.hash}", 13
                        )
                }

            } else
                return ValidateResult(false, "address not found", 5)
        } catch (e: Exception) {
            logger.error { "validateRefInitTX - $e" }
            return ValidateResult(false, "validate error", 14)
        }
        return ValidateResult(true, "all is ok", 0)
    }

    /**
     * Walks back from BlockLogic.lastBlock through prevBlock, looking for a stored REF_TRANS other
     * than tx whose outAddress contains the destination. Finding one rejects tx with code 13.
     * Block entries that get cannot load are skipped, and the walk ends when prevBlock returns
     * null.
     */
    private fun validateRefTransTX(tx: Transaction): ValidateResult {
        var ret = validateSign(tx)
        if (!ret.result)
            return ret

        try {
            val adr = AddressLogic.getForSure(tx.outputs[0].address)
            if (adr != null) {
                var et: Transaction? = null
                var block = BlockLogic.lastBlock
                while (block != null) {
                    // Once et is set, the inner break leaves only the for loop. One more prevBlock
                    // call runs, and then this else branch ends the walk.
                    if (et == null) {
                        for (t in block.transaction) {
                            val txt = get(t)
                            if (txt != null && txt != tx && txt.outAddress.contains(adr.address))
                                if (txt.type == TXType.REF_TRANS) {
                                    et = txt
                                    break
                                }
                        }
                    } else
                        break
                    block = block.prevBlock()
                }

                if (et != null)
                    return ValidateResult(
                        false, "wrong service TX - REF_TRANS already use\n" +
                            "exist TX - ${et.hash}", 13
                    )
            } else
                return ValidateResult(false, "address not found", 5)
        } catch (e: Exception) {
            logger.error { "validateRefTransTX - $e" }
            return ValidateResult(false, "validate error", 14)
        }
        return ValidateResult(true, "all is ok", 0)
    }

    /**
     * Apart from the node signature, every output address must be in Constants.ASS. A transaction
     * with no outputs passes this loop.
     */
    private fun validatePubInitTX(tx: Transaction): ValidateResult {
        var ret = validateSign(tx)
        if (!ret.result)
            return ret

        val adrList = tx.outAddress
        for (a in adrList)
            if (!Constants.ASS.contains(a))
                return ValidateResult(false, "wrong service TX - FSC_INIT dest address not ASS", 13)

        return ValidateResult(true, "all is ok", 0)
    }

    /**
     * All inputs must share the first input's address, and an empty input list passes. With
     * checkInputTypes, each referenced transaction found locally must be of an allowed type. FSC
     * may spend REF_TRANS, FSC, FSC_INIT or EMISSION. REF may spend REF_INIT or REF. A referenced
     * transaction that is not found locally is not rejected here.
     */
    private fun validateInput(tx: Transaction, checkInputTypes: Boolean = false): ValidateResult {
        var adr = ""
        for (vin in tx.inputs) {
            if (adr == "")
                adr = vin.address
            else
                if (adr != vin.address)
                    return ValidateResult(false, "Different address in input: $vin", 1)
            if (checkInputTypes) {
                val inTX = get(vin.txid)
                if (inTX != null) {
                    if (tx.type == TXType.FSC
                        && !listOf(TXType.REF_TRANS, TXType.FSC, TXType.FSC_INIT, TXType.EMISSION).contains(inTX.type)
                    )
                        return ValidateResult(false, "Wrong in TX type: $vin", 1)

                    if (tx.type == TXType.REF && !listOf(TXType.REF_INIT, TXType.REF).contains(inTX.type))
                        return ValidateResult(false, "Wrong in TX type: $vin", 1)
                }
            }
        }
        return ValidateResult(true, "input address valid", 0)
    }

    /**
     * Qualified senders and senders in Constants.ASS pass. An unqualified sender cannot send FSC
     * (code 2). For other types, each destination must exist (5), may receive at most 1 unless it
     * is the sender (3), and must not already be isReferral (4). Example: sending 1 to B and 4
     * back to itself passes only if neither B nor the sender is isReferral. A null inAddress gives
     * code 5.
     */
    private fun validateQualified(tx: Transaction): ValidateResult {
        val adr = tx.inAddress
        if (adr != null) {
            val address = AddressLogic.getForSure(adr)
            if (address != null) {
                val chainInfo = AddressLogic.checkAddress(address.address)
                return if (chainInfo.isQualified) {
                    ValidateResult(true, "Address is qualified", 0)
                } else {
                    if (Constants.ASS.contains(address.address))
                        ValidateResult(true, "Address is ASS", 0)
                    else if (tx.type == TXType.FSC)
                        ValidateResult(false, "Address not qualified - FSC TX forbidden", 2)
                    else {
                        // проверим можно ли вносить рефинасирование
                        for (vout in tx.outputs) {
                            val oa = AddressLogic.getForSure(vout.address)
                            if (oa == null)
                                return ValidateResult(false, "Destination address not found", 5)
                            // Kotlin > on BigDecimal uses compareTo, so exactly 1 is allowed.
                            // Outputs back to the sender are exempt, so change can be larger than
                            // 1.
                            if (vout.value > BigDecimal.ONE && (address.address != vout.address))
                                return ValidateResult(false, "Address not qualified - REF TX more than 1 REF forbidden", 3)
                            val refInfo = AddressLogic.checkAddress(vout.address)
                            if (refInfo.isReferral) {
                                return ValidateResult(false, "Address not qualified - destination address already reference", 4)
                            }
                        }

                        return ValidateResult(true, "Address isn`t qualified, conditions fulfilled", 0)
                    }
                }
            }
            return ValidateResult(false, "Address not found", 5)
        }

        return ValidateResult(false, "Address not found", 5)
    }

    /**
     * Checks only that the sender and every destination can be found, locally or through
     * getForSure.
     */
    private fun validateOutAdr(tx: Transaction): ValidateResult {
        val adr = tx.inAddress
        if (adr != null) {
            val address = AddressLogic.getForSure(adr)
            if (address != null) {
                // the 1 REF limit and the referral rule for unqualified senders are checked in validateQualified
                for (vout in tx.outputs) {
                    val oa = AddressLogic.getForSure(vout.address)
                    if (oa == null)
                        return ValidateResult(false, "Destination address not found", 5)
                }

                return ValidateResult(true, "Address isn`t qualified, conditions fulfilled", 0)
            }
            return ValidateResult(false, "Address not found", 5)
        }

        return ValidateResult(false, "Address not found", 5)
    }

    /**
     * For each output, the address balance plus the output value must not exceed
     * AddressLogic.MAX_BALANCE (code 6). An unknown address gives code 7. The message reports
     * MAX_BALANCE minus the current balance as the largest value still accepted. Outputs are
     * checked in order, and the first output to a Constants.ASS address returns success, so
     * outputs after it are not checked.
     */
    private fun validateMaxBalances(tx: Transaction): ValidateResult {
        for (vout in tx.outputs) {
            if (Constants.ASS.contains(vout.address))
                return ValidateResult(true, "ASS is not limited", 0)
            val adr = AddressLogic.getForSure(vout.address)
            if (adr != null) {
                val addressInfo = AddressLogic.checkAddress(adr.address)
                if (addressInfo.balance >= vout.value) {
                    if (addressInfo.balance + vout.value > AddressLogic.MAX_BALANCE)
                        return ValidateResult(false, "$vout - address will exceed the maximum allowed " +
                            "balance, max refile = ${AddressLogic.MAX_BALANCE-addressInfo.balance}", 6)
                } else {
                    if (addressInfo.balance + vout.value > AddressLogic.MAX_BALANCE ) {
                        return ValidateResult(false, "$vout - address will exceed the maximum allowed " +
                            "balance, max refile = ${AddressLogic.MAX_BALANCE-addressInfo.balance}", 6)
                    }
                }
            } else
                return ValidateResult(false, "Dest address not found", 7)
        }
        return ValidateResult(true, "Out sum is ok", 0)
    }

    /**
     * Passes only when the outputs are non-zero and, for REF, whole numbers. For FSC, their scale
     * must not exceed BlockLogic.PRECISION. They must not all go back to the sender (code 69), and
     * their total must equal the value actually held by the inputs (code 9).
     */
    private fun validateValues(tx: Transaction): ValidateResult {
        if (tx.sumOut() == BigDecimal.ZERO)
            return ValidateResult(false, "Empty out", 8)

        var sumIn = BigDecimal.ZERO
        for (vin in tx.inputs) {
            // A source transaction fetched from the network here is not saved. An input whose
            // source cannot be found adds nothing to sumIn.
            var t = TransactionLogic.get(vin.txid)
            if (t == null)
                t = NetworkLogic.sendGetTX(vin.txid)
            if (t != null) {
                for (o in t.outputs) {
                    // Only the source output whose no equals vin.out and whose address equals
                    // vin.address counts toward sumIn.
                    if (o.no != null && o.no == vin.out && o.address == vin.address)
                        sumIn += o.value
                }
            }
        }

        var sumOut = BigDecimal.ZERO
        var selfie = true
        for (vout in tx.outputs) {
            if (tx.coinType() == "REF") {
                // Example: 3.00 floors to 3 and leaves a fraction of 0, so it passes. 2.5 leaves
                // 0.5 and fails with code 9.
                val intPart = vout.value.setScale(0, RoundingMode.FLOOR)
                val fracPart = vout.value - intPart
                if (fracPart.signum() != 0)
                    return ValidateResult(false, "REF TX only Int!", 9)
            }
            if (tx.coinType() == "FSC") {
                // scale() counts the decimal digits as written, trailing zeros included, so
                // 1.5000000 has scale 7.
                if(vout.value.scale() > BlockLogic.PRECISION) return ValidateResult(false, "FSC TX max precision - 6", 9)
            }
            sumOut += vout.value
            // selfie stays true only if every output goes to tx.inAddress.
            if (vout.address != tx.inAddress)
                selfie = false
        }
        return if (selfie)
            ValidateResult(false, "You are trying to send to the address of your wallet", 69)
        else
            if (sumIn.compareTo(sumOut) == 0)
                ValidateResult(true, "In and out sum is ok", 0)
            else
                ValidateResult(false, "Unknown wallet address or open transaction is not found yet", 9)
    }

    /**
     * The stored hash must first match one recomputed from the content. EMISSION, FSC_INIT,
     * REF_INIT and REF_TRANS must be signed with the public key of the node in tx.node, found
     * through NetworkLogic.getForSure. Every other type needs a non-empty sign that checks out
     * against the public key of tx.inAddress. If that address is not known locally, it is fetched
     * from the network and saved.
     */
    private fun validateSign(tx: Transaction): ValidateResult {
        if (tx.hash != tx.generateTransactionHash())
            return ValidateResult(false, "hash does not match TX content", 10)

        if (tx.type in listOf(TXType.EMISSION, TXType.FSC_INIT, TXType.REF_INIT, TXType.REF_TRANS)) {
            return if (tx.node != null) {
                val node = NetworkLogic.getForSure(tx.node!!)
                if (node != null) {
                    if (SecureLogic.verifySign(tx.hash, tx.sign, node.publicKey))
                        ValidateResult(true, "node sign is ok", 0)
                    else
                        ValidateResult(false, "node sign not valid", 10)
                } else
                    ValidateResult(false, "node in tx not found", 10)
            } else
                ValidateResult(false, "node not found in tx", 10)
        }

        if (tx.sign.isNotEmpty()) {
            val adrHash = tx.inAddress
            if (adrHash != null) {
                var address = AddressLogic.get(adrHash)
                if (address == null) {
                    address = NetworkLogic.sendGetAddress(adrHash)
                    if (address != null)
                        AddressLogic.save(address)
                }
                if (address != null) {
                    return if (SecureLogic.verifySign(tx.hash, tx.sign, address.publicKey))
                        ValidateResult(true, "sign is ok", 0)
                    else
                        ValidateResult(false, "sign not valid", 10)
                } else
                    return ValidateResult(false, "address not found", 5)
            } else
                return ValidateResult(false, "in address not found", 5)
        } else
            return ValidateResult(false, "need signature", 11)
    }

    /**
     * Saving does not add the hash to the mem pool. send does that.
     */
    fun save(tx: Transaction) {
        logger.debug { "save TX - ${tx.hash}" }
        DBService.saveTransaction(tx)
        updateInAddress(tx)
    }

    /**
     * Broadcasts asynchronously, then pools the hash. addMemPool ignores hashes that get cannot
     * find, so save must come first.
     */
    fun send(tx: Transaction) {
        logger.debug { "send TX - ${tx.hash}" }
        NetworkLogic.sendNewTXAsync(tx)
        addMemPool(tx.hash)
    }

    /**
     * A hash with no stored transaction is ignored without logging.
     */
    fun confirmTX(hash: String, generateNode: Boolean = false) {
        val transaction = get(hash)
        if (transaction != null)
            confirmTX(transaction, generateNode)
    }

    /**
     * FSC and REF call AddressLogic.checkAddress for each output address and discard the result.
     * The other types are only logged.
     */
    fun confirmTX(tx: Transaction, generateNode: Boolean = false) {
        when (tx.type) {
            TXType.FSC -> confirmPubTX(tx)
            TXType.REF -> confirmRefTX(tx, generateNode)
            TXType.EMISSION, TXType.FSC_INIT, TXType.REF_TRANS -> confirmSimplePubTX(tx)
            TXType.REF_INIT -> confirmSimpleRefTX(tx)
        }
    }

    private fun confirmPubTX(tx: Transaction) {
        for (out in tx.outputs) {
            AddressLogic.checkAddress(out.address)
        }

        logger.info { "FSC TX - ${tx.hash} is confirmed" }
    }

    private fun confirmRefTX(tx: Transaction, generateNode: Boolean) {
        for (out in tx.outputs) {
            AddressLogic.checkAddress(out.address)
        }

        logger.info { "REF TX - ${tx.hash} is confirmed" }
    }

    private fun confirmSimplePubTX(tx: Transaction) {
        logger.info { "TX - ${tx.hash} is confirmed" }
    }

    private fun confirmSimpleRefTX(tx: Transaction) {
        logger.info { "TX - ${tx.hash} is confirmed" }
    }

    private fun updateInAddress(tx: Transaction) {
    }

    /**
     * Removes the stored transaction and its pool entry. It also deletes the cache entries whose
     * keys are the sender address and each destination address with ACI appended.
     */
    fun deleteTransaction(tx: Transaction) {
        logger.info { "deleteTX! - ${tx.hash}" }
        DBService.deleteTransaction(tx.hash)
        removeMemPool(tx.hash)
        if (tx.inAddress != null)
            DBService.deleteCache(tx.inAddress + "ACI")

        for (adr in tx.outAddress) {
            DBService.deleteCache(adr + "ACI")
        }
    }

    /**
     * Does nothing when the hash is not stored, so any pool entry for it stays.
     */
    fun deleteTransaction(tx: String) {
        val t = get(tx)
        if (t != null)
            deleteTransaction(t)
    }

    /**
     * Only builds a TEST network FSC transaction, passing hash as the constructor's third
     * argument. Nothing is saved or sent.
     */
    fun sendTestTransaction(hash: String): Transaction {
        return Transaction(
            Network.TEST,
            TXType.FSC,
            hash)
    }

    /**
     * Builds an FSC transaction without a signature. Outputs are renumbered from 0, and inputs
     * come from the caller or else from findInputs. Any surplus goes back to address as a change
     * output numbered outputs.size. Example: outputs of 3 and 2 with inputs totalling 7 add change
     * of 2, numbered 2. The hash is computed last because it covers the final inputs and outputs.
     * Saving and sending are left to the caller.
     */
    fun generatePubTX(address: String, outputs: List<TXout>, inputs: List<TXin> = emptyList()): Transaction {
        val result = Transaction(BlockLogic.NETWORK, TXType.FSC)
        result.outputs.addAll(checkOutputList(outputs))
        if (inputs.isNotEmpty())
            result.inputs.addAll(inputs)
        else
            findInputs(address, result)
        if(result.sumIn() > result.sumOut())
            result.outputs.add(TXout((outputs.size).toShort(), address, result.sumIn() - result.sumOut()))

        result.hash = result.generateTransactionHash()
        logger.info { "gen new FSC TX:\n${Jackson.writer.writeValueAsString(result)}" }
        return result
    }

    /**
     * Same steps as generatePubTX but with type REF, so findInputs draws from openRefTx.
     */
    fun generateRefTX(address: String, outputs: List<TXout>, inputs: List<TXin> = emptyList()): Transaction {
        val result = Transaction(
            BlockLogic.NETWORK,
            TXType.REF)
        result.outputs.addAll(checkOutputList(outputs))
        if (inputs.isNotEmpty())
            result.inputs.addAll(inputs)
        else
            findInputs(address, result)
        if(result.sumIn() > result.sumOut())
            result.outputs.add(TXout((outputs.size).toShort(), address, result.sumIn() - result.sumOut()))

        result.hash = result.generateTransactionHash()
        logger.info { "gen new REF TX:\n${Jackson.writer.writeValueAsString(result)}" }
        return result
    }

    /**
     * Returns null for an unknown address, for a balance already at MAX_BALANCE outside
     * Constants.ASS, for a non-positive sum, or when its own validateEmissionTX check fails. Only
     * a transaction that passes is saved and sent.
     */
    fun generateEmissionTX(adr: String): Transaction? {
        val address = AddressLogic.get(adr)
        if (address != null) {
            val chainInfo = AddressLogic.checkAddress(address.address)
            if (chainInfo.balance >= AddressLogic.MAX_BALANCE && !Constants.ASS.contains(adr))
                return null
            
            val result = Transaction(BlockLogic.NETWORK, TXType.EMISSION, NetworkLogic.thisNode.hash)
            val refInfo = AddressLogic.getReferralInfo(address.address)
            var sum = AddressLogic.getEmissionSum(chainInfo, refInfo)
            // Caps the sum so the balance ends exactly at MAX_BALANCE. Example: a balance 10 below
            // the limit with a computed sum of 15 gives a sum of 10.
            if (chainInfo.balance + sum > AddressLogic.MAX_BALANCE && !Constants.ASS.contains(adr))
                sum = AddressLogic.MAX_BALANCE - chainInfo.balance

            if (sum > BigDecimal.ZERO) {
                result.outputs.add(TXout(0, address.address, sum))

                result.hash = result.generateTransactionHash()
                // Signing must come after hashing because the signature covers the hash, and
                // validateSign checks both.
                result.sign = SecureLogic.signThisNodePK(result.hash)

                val valid = validateEmissionTX(result)
                if (valid.result) {
                    logger.info { "gen new EMISSION TX:\n${Jackson.writer.writeValueAsString(result)}" }
                    save(result)
                    send(result)
                    return result
                } else {
                    logger.error { "gen new EMISSION TX failed:\n${Jackson.writer.writeValueAsString(result)}\n" +
                        "reason:\n${Jackson.writer.writeValueAsString(valid)}" }
                    return null
                }
            }
            return null
        }
        return null
    }

    /**
     * Builds, signs, saves and sends a single-output FSC_INIT without checking it first.
     * validatePubInitTX accepts it only when address is in Constants.ASS.
     */
    fun generatePubInitTX(address: String, value: BigDecimal): Transaction {
        val result = Transaction(BlockLogic.NETWORK, TXType.FSC_INIT, NetworkLogic.thisNode.hash)
        result.outputs.add(
            TXout(
            0,
            address,
            value
        )
        )

        result.hash = result.generateTransactionHash()
        result.sign = SecureLogic.signThisNodePK(result.hash)
        logger.info { "gen new FSC_INIT TX:\n${Jackson.writer.writeValueAsString(result)}" }
        save(result)
        send(result)
        return result
    }

    /**
     * value defaults to 10. No check is made here. validateRefInitTX rejects a second REF_INIT to
     * an address outside Constants.ASS.
     */
    fun generateRefInitTX(address: String, value: BigDecimal = BigDecimal.TEN): Transaction {
        val result = Transaction(BlockLogic.NETWORK, TXType.REF_INIT, NetworkLogic.thisNode.hash)

        result.outputs.add(
            TXout(
            0,
            address,
            value
        )
        )

        result.hash = result.generateTransactionHash()
        result.sign = SecureLogic.signThisNodePK(result.hash)
        logger.info { "gen new REF_INIT TX:\n${Jackson.writer.writeValueAsString(result)}" }
        save(result)
        send(result)
        return result
    }

    /**
     * Uses only the first output of tx that pays address. A value above 1 is first split by a REF
     * into value minus 1 and 1, both to address, and the REF_TRANS spends the output of 1.
     * Example: 10 is split into 9 and 1. A value of 1 or less is spent directly. The REF_TRANS
     * always has one output of 1. If no output pays address, it is saved and sent with no inputs
     * or outputs.
     */
    fun generateRefTransTX(address: String, tx: Transaction): Transaction {
        val result = Transaction(BlockLogic.NETWORK, TXType.REF_TRANS, NetworkLogic.thisNode.hash)
        for (out in tx.outputs) {
            if (out.address != address)
                continue

            if (out.value > BigDecimal.ONE) {
                val list = listOf(
                    TXout(0, address, out.value - BigDecimal.ONE),
                    TXout(1, address, BigDecimal.ONE)
                )
                val inList = listOf(TXin(0, address, out.value, tx.hash, out.no!!))
                // Passing inList skips findInputs, so the split spends exactly this output.
                // out.no!! throws when the output has no number.
                val splitTx = generateRefTX(address, list, inList)
                save(splitTx)
                send(splitTx)
                result.inputs.add(TXin(0, address, BigDecimal.ONE, splitTx.hash, 1))
                result.outputs.add(TXout(0, address, BigDecimal.ONE))
            } else {
                result.inputs.add(TXin(0, address, out.value, tx.hash, out.no!!))
                result.outputs.add(TXout(0, address, BigDecimal.ONE))
            }
            // Stops after the first matching output.
            break
        }

        result.hash = result.generateTransactionHash()
        result.sign = SecureLogic.signThisNodePK(result.hash)
        logger.info { "gen new REF_TRANS TX:\n${Jackson.writer.writeValueAsString(result)}" }
        save(result)
        send(result)
        return result
    }

    /**
     * Copies the outputs and renumbers no from 0 in list order, replacing any numbers the caller
     * set. The generate methods rely on this so that the change output can take index
     * outputs.size.
     */
    fun checkOutputList(outputs: List<TXout>): List<TXout> {
        val result = ArrayList<TXout>()
        var i = 0.toShort()
        for (o in outputs) {
            result.add(TXout(i, o.address, o.value))
            i++
        }

        return result
    }

}
