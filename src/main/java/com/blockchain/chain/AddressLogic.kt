/*
 * Manages per-address state for the chain node. It looks up and stores addresses through
 * DBService, fetches missing ones from peers and keeps an address mempool. It walks referral lists
 * one and two levels deep and computes emission rates and multipliers from tier tables whose
 * bounds double each year after 2020. The central method, checkAddress, resumes from a cached
 * AddressChainInfo, scans new blocks and the transaction mempool, recomputes every total from all
 * gathered transactions and writes the snapshot back to the cache. Referral sums call checkAddress
 * once per referral, and a scheduled job calls DBService.clearCache every five minutes.
 */
package com.blockchain.chain

import com.blockchain.db.DBService
import com.blockchain.entity.Address
import com.blockchain.entity.AddressChainInfo
import com.blockchain.entity.Level
import com.blockchain.entity.OpenTX
import com.blockchain.entity.Referral
import com.blockchain.entity.ReferralInfo
import com.blockchain.entity.TXType
import com.blockchain.entity.TXforSet
import com.blockchain.entity.Transaction
import com.blockchain.util.Jackson
import com.blockchain.util.request.NewAddressRequest
import com.fasterxml.jackson.module.kotlin.readValue
import mu.KotlinLogging
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import kotlin.math.pow

@Component
object AddressLogic {
    private val logger = KotlinLogging.logger {}

    val MAX_BALANCE = BigDecimal.valueOf(1_000_000L)
    const val testStringForSign = "stringForSign"

    fun get(address: String): Address? {
        logger.debug { "get address - $address" }
        return DBService.getAddress(address)
    }

    /**
     * Tries local storage first, then asks peers up to maxRepeat times and saves the first
     * non-null reply. It returns null if every attempt fails; with maxRepeat 0 only the local
     * lookup runs. The parameter is an address despite its name.
     */
    fun getForSure(hash: String, maxRepeat: Int = 5): Address? {
        logger.debug { "getForSure TX - $hash" }
        var adr = get(hash)
        var repeat = maxRepeat
        while (adr == null && repeat > 0) {
            adr = NetworkLogic.sendGetAddress(hash)
            if (adr != null) {
                save(adr)
            }
            repeat--
        }
        return adr
    }

    fun save(address: Address) {
        logger.debug { "save address - ${address.address}" }
        DBService.saveAddress(address)
    }

    /**
     * Broadcasts the address to peers asynchronously and queues it in the address mempool.
     */
    fun send(address: Address) {
        logger.debug { "send address - ${address.address}" }
        NetworkLogic.sendNewAddressAsync(address)
        addMemPool(address.address)
    }

    fun create(address: String, publicKey: String): Address {
        // The new address is tagged with the network id from BlockLogic.NETWORK, then saved
        // locally before send broadcasts and queues it.
        val newAddress = Address(BlockLogic.NETWORK, address, publicKey)
        save(newAddress)
        send(newAddress)
        NetworkLogic.sendNewAddressAsync(newAddress)
        logger.info { "New address created - $address" }
        return newAddress
    }

    fun create(newAddress: NewAddressRequest): Address {
        // Returns the stored address when one exists, ignoring the request's public key, so
        // repeated requests never create a second record.
        return get(newAddress.address) ?: create(newAddress.address, newAddress.publicKey)
    }

    /**
     * Each direct referral's balance comes from checkAddress, so this may rescan the chain for
     * every referral and refreshes each referral's cached snapshot as a side effect.
     */
    fun getReferralsBalanceFirstLevel(address: String): BigDecimal {
        var result = BigDecimal.ZERO
        getFullReferralList(address).forEach { ref ->
            val addressInfo = checkAddress(ref.address)
            result = result.add(addressInfo.balance)
        }
        return result
    }

    fun getReferralsCountFirstLevel(address: String) = getFullReferralList(address).size

    /**
     * Sums balances of referrals of referrals. An address reachable through two first-level
     * referrals is added once per path.
     */
    fun getReferralsBalanceSecondLevel(address: String): BigDecimal {
        var result = BigDecimal.ZERO
        getFullReferralList(address).forEach { ref ->
            getFullReferralList(ref.address).forEach { r ->
                val addressInfo = checkAddress(r.address)
                result = result.add(addressInfo.balance)
            }
        }
        return result
    }

    /**
     * Adds up the sizes of each first-level referral's own list; duplicates across lists are
     * counted each time.
     */
    fun getReferralsCountSecondLevel(address: String): Int {
        var result = 0
        getFullReferralList(address).forEach { ref ->
            result += getFullReferralList(ref.address).size
        }
        return result
    }

    /**
     * The count checks only avoid the balance walks; with no first-level referrals the result
     * stays zero.
     */
    fun getReferralsBalance(address: String): BigDecimal {
        var result = BigDecimal.ZERO
        if (getReferralsCountFirstLevel(address) > 0) {
            result = result.add(getReferralsBalanceFirstLevel(address))
            if (getReferralsCountSecondLevel(address) > 0) {
                result = result.add(getReferralsBalanceSecondLevel(address))
            }
        }
        return result
    }

    /**
     * Fields for a level are left at their ReferralInfo defaults when that level has no referrals,
     * so second-level data is fetched only after a non-zero first-level count.
     */
    fun getReferralInfo(address: String): ReferralInfo {
        val result = ReferralInfo()
        result.countFirstLevel = getReferralsCountFirstLevel(address)
        if (result.countFirstLevel > 0) {
            result.balanceFirstLevel = getReferralsBalanceFirstLevel(address)
            result.countSecondLevel = getReferralsCountSecondLevel(address)
            if (result.countSecondLevel > 0) {
                result.balanceSecondLevel = getReferralsBalanceSecondLevel(address)
            }
        }
        return result
    }

    /**
     * Emission is balance × percent × multiplier, rounded HALF_DOWN to BlockLogic.PRECISION. For
     * example, with m = 1, a balance of 500 gives percent 0.0012, and a referrals balance of 2000
     * gives multiplier 2, so the result is 1.2. Balances in the zero-percent tier skip the
     * multiplier lookup entirely.
     */
    fun getEmissionSum(addressInfo: AddressChainInfo, referralInfo: ReferralInfo): BigDecimal {
        val percent = getEmissionPercent(addressInfo.balance)
        return if (percent > BigDecimal.ZERO) {
            val multiplier = getEmissionMultiplier(referralInfo.referralsBalance)
            addressInfo.balance.multiply(percent).multiply(multiplier).setScale(BlockLogic.PRECISION, RoundingMode.HALF_DOWN)
        } else BigDecimal.ZERO
    }

    fun getEmissionPercent(balance: BigDecimal): BigDecimal {
        // Years since 2020, clamped at zero so a clock set earlier still uses the base tiers.
        var year = Calendar.getInstance().get(Calendar.YEAR) - 2020
        if (year < 0) {
            year = 0;
        }

        // m = 2^year, so every tier bound doubles each calendar year; three years after the base
        // year m = 8, and the first paying tier starts at 80.
        val m = 2.0.pow(year).toLong()

        // toLong drops the fraction before matching, so with m = 1 a balance of 9.99 falls in the
        // 0..9 range and earns nothing. Each range is half-open through until, so 10 itself gets
        // 0.001.
        return when (balance.toLong()) {
            in 0L until 10L * m -> BigDecimal.ZERO
            in 10L * m until 100L * m -> BigDecimal.valueOf(0.001)
            in 100L * m until 1_000L * m -> BigDecimal.valueOf(0.0012)
            in 1_000L * m until 10_000L * m -> BigDecimal.valueOf(0.0014)
            in 10_000L * m until 20_000L * m -> BigDecimal.valueOf(0.0016)
            in 20_000L * m until 40_000L * m -> BigDecimal.valueOf(0.0018)
            in 40_000L * m until 100_000L * m -> BigDecimal.valueOf(0.002)
            in 100_000L * m until 200_000L * m -> BigDecimal.valueOf(0.0022)
            in 200_000L * m until 300_000L * m -> BigDecimal.valueOf(0.0024)
            in 300_000L * m until 400_000L * m -> BigDecimal.valueOf(0.0026)
            in 400_000L * m until 500_000L * m -> BigDecimal.valueOf(0.0028)
            else -> BigDecimal.valueOf(0.003)
        }
    }

    /**
     * Percents here are the values of getEmissionPercent × 100, with inclusive upper bounds.
     */
    fun getEmissionTable(): MutableList<Level> {
        val result = mutableListOf<Level>()

        var year = Calendar.getInstance().get(Calendar.YEAR) - 2020
        if (year < 0) {
            year = 0;
        }

        val m = 2.0.pow(year).toLong()

        // Each upper bound is the next lower bound minus one, matching the half-open ranges of
        // getEmissionPercent. The final Level has a null upper bound, meaning it is open-ended.
        result.add(Level(0 * m, 10 * m - 1, BigDecimal.ZERO))
        result.add(Level(10 * m, 100 * m - 1, BigDecimal.valueOf(0.1)))
        result.add(Level(100 * m, 1_000 * m - 1, BigDecimal.valueOf(0.12)))
        result.add(Level(1_000 * m, 10_000 * m - 1, BigDecimal.valueOf(0.14)))
        result.add(Level(10_000 * m, 20_000 * m - 1, BigDecimal.valueOf(0.16)))
        result.add(Level(20_000 * m, 40_000 * m - 1, BigDecimal.valueOf(0.18)))
        result.add(Level(40_000 * m, 100_000 * m - 1, BigDecimal.valueOf(0.2)))
        result.add(Level(100_000 * m, 200_000 * m - 1, BigDecimal.valueOf(0.22)))
        result.add(Level(200_000 * m, 300_000 * m - 1, BigDecimal.valueOf(0.24)))
        result.add(Level(300_000 * m, 400_000 * m - 1, BigDecimal.valueOf(0.26)))
        result.add(Level(400_000 * m, 500_000 * m - 1, BigDecimal.valueOf(0.28)))
        result.add(Level(500_000 * m, null, BigDecimal.valueOf(0.3)))
        return result
    }

    /**
     * Returns the position, 0 to 11, of the balance's tier in the list built by getEmissionTable,
     * using the same truncation and yearly doubling as getEmissionPercent.
     */
    fun getEmissionLevel(balance: BigDecimal): Int {
        var year = Calendar.getInstance().get(Calendar.YEAR) - 2020
        if (year < 0) {
            year = 0;
        }

        val m = 2.0.pow(year).toLong()

        return when (balance.toLong()) {
            in 0L until 10L * m -> 0
            in 10L * m until 100L * m -> 1
            in 100L * m until 1_000L * m -> 2
            in 1_000L * m until 10_000L * m -> 3
            in 10_000L * m until 20_000L * m -> 4
            in 20_000L * m until 40_000L * m -> 5
            in 40_000L * m until 100_000L * m -> 6
            in 100_000L * m until 200_000L * m -> 7
            in 200_000L * m until 300_000L * m -> 8
            in 300_000L * m until 400_000L * m -> 9
            in 400_000L * m until 500_000L * m -> 10
            else -> 11
        }
    }

    /**
     * Same yearly-doubling scheme applied to the referrals balance. For example, with m = 1, 5000
     * falls in 3000 until 10000 and yields 2.2. Anything below 1000 × m leaves emission unchanged
     * at ×1.
     */
    fun getEmissionMultiplier(referralBalance: BigDecimal): BigDecimal {
        var year = Calendar.getInstance().get(Calendar.YEAR) - 2020
        if (year < 0) {
            year = 0;
        }

        val m = 2.0.pow(year).toLong()

        return when (referralBalance.toLong()) {
            in 0L until 1_000L * m -> BigDecimal.ONE
            in 1_000L * m until 3_000L * m -> BigDecimal.valueOf(2L)
            in 3_000L * m until 10_000L * m -> BigDecimal.valueOf(2.2)
            in 10_000L * m until 100_000L * m -> BigDecimal.valueOf(2.4)
            in 100_000L * m until 200_000L * m -> BigDecimal.valueOf(2.6)
            in 200_000L * m until 300_000L * m -> BigDecimal.valueOf(2.8)
            in 300_000L * m until 500_000L * m -> BigDecimal.valueOf(3L)
            in 500_000L * m until 700_000L * m -> BigDecimal.valueOf(3.2)
            in 700_000L * m until 1_000_000L * m -> BigDecimal.valueOf(3.4)
            in 1_000_000L * m until 10_000_000L * m -> BigDecimal.valueOf(3.6)
            in 10_000_000L * m until 20_000_000L * m -> BigDecimal.valueOf(3.8)
            in 20_000_000L * m until 30_000_000L * m -> BigDecimal.valueOf(4L)
            in 30_000_000L * m until 50_000_000L * m -> BigDecimal.valueOf(4.2)
            in 50_000_000L * m until 100_000_000L * m -> BigDecimal.valueOf(4.5)
            else -> BigDecimal.valueOf(5L)
        }
    }

    fun getMultiplierTable(): MutableList<Level> {
        val result = mutableListOf<Level>()

        var year = Calendar.getInstance().get(Calendar.YEAR) - 2020
        if (year < 0) {
            year = 0;
        }

        val m = 2.0.pow(year).toLong()

        // Mirrors getEmissionMultiplier with inclusive upper bounds, one less than the next tier's
        // start, and a null bound on the last tier.
        result.add(Level(0 * m, 1_000 * m - 1, BigDecimal.ONE))
        result.add(Level(1_000 * m, 3_000 * m- 1, BigDecimal.valueOf(2L)))
        result.add(Level(3_000 * m, 10_000 * m- 1, BigDecimal.valueOf(2.2)))
        result.add(Level(10_000 * m, 100_000 * m- 1, BigDecimal.valueOf(2.4)))
        result.add(Level(100_000 * m, 200_000 * m- 1, BigDecimal.valueOf(2.6)))
        result.add(Level(200_000 * m, 300_000 * m- 1, BigDecimal.valueOf(2.8)))
        result.add(Level(300_000 * m, 500_000 * m- 1, BigDecimal.valueOf(3L)))
        result.add(Level(500_000 * m, 700_000 * m- 1, BigDecimal.valueOf(3.2)))
        result.add(Level(700_000 * m, 1_000_000 * m- 1, BigDecimal.valueOf(3.4)))
        result.add(Level(1_000_000 * m, 10_000_000 * m- 1, BigDecimal.valueOf(3.6)))
        result.add(Level(10_000_000 * m, 20_000_000 * m- 1, BigDecimal.valueOf(3.8)))
        result.add(Level(20_000_000 * m, 30_000_000 * m- 1, BigDecimal.valueOf(4L)))
        result.add(Level(30_000_000 * m, 50_000_000 * m- 1, BigDecimal.valueOf(4.2)))
        result.add(Level(50_000_000 * m, 100_000_000 * m- 1, BigDecimal.valueOf(4.5)))
        result.add(Level(100_000_000 * m, null, BigDecimal.valueOf(5L)))
        return result
    }

    /**
     * Returns the tier position, 0 to 14, in the list from getMultiplierTable.
     */
    fun getMultiplierLevel(referralBalance: BigDecimal): Int {
        var year = Calendar.getInstance().get(Calendar.YEAR) - 2020
        if (year < 0) {
            year = 0;
        }

        val m = 2.0.pow(year).toLong()

        return when (referralBalance.toLong()) {
            in 0L until 1_000L * m -> 0
            in 1_000L * m until 3_000L * m -> 1
            in 3_000L * m until 10_000L * m -> 2
            in 10_000L * m until 100_000L * m -> 3
            in 100_000L * m until 200_000L * m -> 4
            in 200_000L * m until 300_000L * m -> 5
            in 300_000L * m until 500_000L * m -> 6
            in 500_000L * m until 700_000L * m -> 7
            in 700_000L * m until 1_000_000L * m -> 8
            in 1_000_000L * m until 10_000_000L * m -> 9
            in 10_000_000L * m until 20_000_000L * m -> 10
            in 20_000_000L * m until 30_000_000L * m -> 11
            in 30_000_000L * m until 50_000_000L * m -> 12
            in 50_000_000L * m until 100_000_000L * m -> 13
            else -> 14
        }
    }

    fun addReferral(address: String, referral: String) = DBService.addReferral(address, referral)
    fun addReferralList(address: String, referralList: Set<Referral>) = DBService.addReferralList(address, referralList)

    /**
     * Pages through the stored referral set. The offset must lie in 0 until size, otherwise the
     * result is empty, and the page is clipped at the end. For example, with size 5, offset 3 and
     * count 10, the result is the elements at positions 3 and 4. The order is whatever toList
     * yields for the stored set.
     */
    fun getReferralList(address: String, offset: Int, count: Int): List<Referral> {
        logger.debug { "get referral list - $address" }
        val result = DBService.getReferralList(address)
        if (result != null) {
            val size = result.size

            return if (offset in 0..size - 1) {
                if (size > offset + count) {
                    result.toList().subList(offset, offset + count)
                } else {
                    result.toList().subList(offset, size)
                }
            } else {
                listOf()
            }
        }
        return listOf()
    }

    /**
     * A missing list is treated as an empty set, so callers never see null.
     */
    fun getFullReferralList(address: String): Set<Referral> {
        return DBService.getReferralList(address) ?: setOf()
    }

    /**
     * Every read goes to DBService. Changes to the returned list take effect only once written
     * back with saveAddressMemPool, as addMemPool and removeMemPool do.
     */
    val memPool: MutableList<String> get() {
        logger.debug { "get address mem pool" }
        return DBService.getAddressMemPool()
    }

    fun addMemPool(address: String) {
        logger.debug { "add address to mem pool - $address" }
        val result = memPool
        // A duplicate is only logged; the list is neither changed nor saved.
        if (result.contains(address)) logger.warn { "added exist address in MemPool - $address" } else {
            result.add(address)
            DBService.saveAddressMemPool(result)
            logger.debug { "added address in MemPool - $address" }
        }
    }

    fun removeMemPool(addressList: List<String>): Boolean {
        logger.debug { "remove address from mem pool - $addressList" }
        val result = memPool
        // Persists only when at least one entry was actually removed, and reports whether anything
        // changed.
        if (result.removeAll(addressList)) {
            DBService.saveAddressMemPool(result)
            return true
        }
        return false
    }

    fun clearMemPool() {
        logger.debug { "clear address mem pool" }
        DBService.saveAddressMemPool(listOf())
    }

    fun checkAddress(address: String): AddressChainInfo {
        logger.debug { "Check address - start" }
        // Snapshots are cached under the address with "ACI" appended.
        val cached = DBService.getFromCache(address + "ACI")
        var result = if (cached != null) {
            logger.debug { "Address info from cache:\n$cached" }
            Jackson.mapper.readValue<AddressChainInfo>(cached)
        } else {
            AddressChainInfo()
        }
        // Picks where scanning resumes. If the cached block number and hash still resolve to the
        // same block, scanning continues after it. Otherwise, as after a chain switch or a lost
        // block, or when nothing is cached, the snapshot is discarded and scanning restarts at the
        // first block. A snapshot already at the tip yields null and skips the chain walk.
        var nBlock = when {
            result.lastBlockNo > 0 -> {
                val blockByNo = BlockLogic.get(result.lastBlockNo)
                val blockByHash = BlockLogic.get(result.lastBlockHash)
                if (!(blockByNo != null
                            && blockByHash != null
                            && blockByNo.hash == blockByHash.hash)
                ) {
                    result = AddressChainInfo()
                    BlockLogic.firstBlock
                } else {
                    BlockLogic.get(result.lastBlockHash)?.nextBlock()
                }
            }
            else -> {
                result = AddressChainInfo()
                BlockLogic.firstBlock
            }
        }

        // Collects every transaction of the address for the recount below. Entries already in
        // txSet are reloaded from storage first, and any that cannot be found are logged and left
        // out of the totals.
        val txList = LinkedHashSet<Transaction>()
        result.txSet.forEach { t ->
            val tx = TransactionLogic.get(t.hash)
            if (tx != null) {
                txList.add(tx)
            } else {
                logger.error { "tx: $t not found" }
            }
        }

        while (nBlock != null) {
            for (t in nBlock.transaction) {
                val tx = TransactionLogic.getForSure(t)
                if (tx == null) {
                    logger.error { "tx: $t not found" }
                    // A transaction that neither storage nor peers can supply causes the whole
                    // block to be deleted, and the block's remaining transactions are skipped.
                    BlockLogic.deleteBlock(nBlock)
                    break
                } else {
                    // The address is involved when it is the sender or appears among the output
                    // addresses.
                    if (tx.outAddress.contains(address) || tx.inAddress == address) {
                        // The probe carries only the hash, with balance and coin null, so the new
                        // entry is added only when txSet does not already hold it.
                        if (!result.txSet.contains(TXforSet(t, null, null))) {
                            // The running balance starts from the latest txSet entry with the same
                            // coin type. pendingSum is subtracted when the address sends and added
                            // otherwise; the first entry of a coin stores pendingSum as is. For
                            // example, a prior FSC balance of 100 followed by an outgoing
                            // pendingSum of 30 records 70.
                            val balance = if (result.txSet.isNotEmpty()) {
                                var i = result.txSet.size - 1
                                while (i >= 0 && result.txSet[i].coin != tx.coinType()) i--
                                if (i >= 0) {
                                    result.txSet[i].balance
                                } else {
                                    null
                                }
                            } else null
                            result.txSet.add(
                                TXforSet(
                                    t, balance?.let {
                                        if (tx.isOut(address) == true) {
                                            it.subtract(tx.pendingSum())
                                        } else it.add(tx.pendingSum())
                                    } ?: tx.pendingSum(), tx.coinType()
                                )
                            )
                            txList.add(tx)
                        }
                    }
                    // Stamps the transaction with the hash of the block it was found in, when it
                    // has none, and saves it.
                    if (tx.block.isNullOrEmpty()) {
                        tx.block = nBlock.hash
                        TransactionLogic.save(tx)
                    }
                }
            }
            // Advances the checkpoint so the next call resumes after this block.
            result.lastBlockNo = nBlock.no
            result.lastBlockHash = nBlock.hash
            nBlock = nBlock.nextBlock()
        }
        // Mempool transactions missing locally are fetched from peers and saved. Matching ones are
        // appended to txSet after the chain entries with the same running-balance rule, so they
        // stay in the cached txSet on later calls.
        TransactionLogic.memPool.forEach { t ->
            var tx = TransactionLogic.get(t)
            if (tx == null) {
                val netTx = NetworkLogic.sendGetTX(t)
                if (netTx != null) {
                    TransactionLogic.save(netTx)
                    tx = netTx
                }
            }
            if (tx == null) {
                logger.error { "tx in memPool: $t not found" }
            } else {
                if (tx.outAddress.contains(address) || tx.inAddress == address) {
                    if (!result.txSet.contains(TXforSet(t, null, null))) {
                        val balance = if (result.txSet.isNotEmpty()) {
                            var i = result.txSet.size - 1
                            while (i >= 0 && result.txSet[i].coin != tx.coinType()) i--
                            if (i >= 0) {
                                result.txSet[i].balance
                            } else {
                                null
                            }
                        } else null
                        result.txSet.add(TXforSet(t, balance?.let {
                            if (tx.isOut(address) == true) {
                                it.subtract(tx.pendingSum())
                            } else it.add(tx.pendingSum())
                        } ?: tx.pendingSum(), tx.coinType()))
                        txList.add(tx)
                    }
                }
            }
        }

        // Holds whether a referrer is already known. After the first qualifying payment below it
        // becomes true, so this call registers at most one referrer.
        var ref = result.isReferral

        // All totals are rebuilt from txList on every call; only txSet and the block checkpoint
        // are carried over from the cache.
        result.openTx.clear()
        result.balance = BigDecimal.ZERO
        result.openRefTx.clear()
        result.ref = 0L
        result.receivedValue = BigDecimal.ZERO
        result.pendingValue = BigDecimal.ZERO
        result.inPub = BigDecimal.ZERO
        result.inRef = BigDecimal.ZERO

        txList.forEach { tx ->
            if (tx.coinType() == "FSC") {
                // For FSC, each input the address spends removes its open output and lowers the
                // balance. Outputs to other addresses count as pending value.
                if (tx.inAddress == address) {
                    tx.inputs.forEach { i ->
                        result.openTx.remove(OpenTX(i.txid, i.out, i.value))
                        result.balance = result.balance.subtract(i.value)
                    }
                    tx.outputs.forEach { o ->
                        if (o.address != address) {
                            result.pendingValue = result.pendingValue.add(o.value)
                        }
                    }
                }
                if (tx.outAddress.contains(address)) {
                    tx.outputs.forEach { o ->
                        if (o.address == address) {
                            // Own outputs raise the balance. Unless they are change back to the
                            // sender they count as received, and confirmed ones also count toward
                            // inPub. Only confirmed outputs become spendable OpenTX entries.
                            result.balance = result.balance.add(o.value)
                            if (o.address != tx.inAddress) {
                                if (tx.isConfirmed()) {
                                    result.inPub = result.inPub.add(o.value)
                                }
                                result.receivedValue = result.receivedValue.add(o.value)
                            }
                            if (tx.isConfirmed()) {
                                result.openTx.add(OpenTX(tx.hash, o.no!!, o.value))
                            }
                        }
                    }
                }
            } else {
                // Other coins feed the ref counter as a Long, so fractional values are truncated.
                // An input that is not among the open ref outputs is treated as a double use,
                // logged, and its transaction deleted.
                if (tx.inAddress == address) {
                    tx.inputs.forEach { i ->
                        if (!result.openRefTx.remove(OpenTX(i.txid, i.out, i.value))) {
                            logger.warn {
                                "cheat! double use refTX by address - $address" +
                                        "\nblock - ${tx.block}" +
                                        "\ntx - ${tx.hash}" +
                                        "\n"
                            }
                            TransactionLogic.deleteTransaction(tx)
                        }
                        result.ref -= i.value.toLong()
                    }
                }
                if (tx.outAddress.contains(address)) {
                    tx.outputs.forEach { o ->
                        if (o.address == address) {
                            result.ref += o.value.toLong()
                            if (o.address != tx.inAddress) {
                                if (tx.isConfirmed()) {
                                    result.inRef = result.inRef.add(o.value)
                                }
                            }
                            if (tx.isConfirmed()) {
                                result.openRefTx.add(OpenTX(tx.hash, o.no!!, o.value))
                            }
                        }
                    }
                }
            }
            // REF_TRANS is handled in addition to the coin branch above. The sender's ref outputs
            // are removed from openRefTx and the ref count, and the outputs are credited to the
            // main balance, with confirmed ones becoming open outputs.
            if (tx.type == TXType.REF_TRANS) {
                if (tx.inAddress == address) {
                    tx.inputs.forEach { i ->
                        result.openRefTx.remove(OpenTX(i.txid, i.out, i.value))
                        result.ref -= i.value.toLong()
                    }
                }
                tx.outputs.forEach { o ->
                    result.balance = result.balance.add(o.value)
                    if (o.address != tx.inAddress) {
                        if (tx.isConfirmed()) {
                            result.inPub = result.inPub.add(o.value)
                        }
                        result.receivedValue = result.receivedValue.add(o.value)
                    }
                    if (tx.isConfirmed()) {
                        result.openTx.add(OpenTX(tx.hash, o.no!!, o.value))
                    }
                }
            }
            try {
                // The first confirmed FSC or REF payment received from another address registers
                // its sender as this address's referrer, unless the address is listed in
                // Constants.ASS. Any exception here, such as a null sender, is logged and does not
                // stop the recount.
                if (!ref && tx.isConfirmed() && listOf(TXType.FSC, TXType.REF).contains(tx.type)
                    && tx.outAddress.contains(address)
                ) {
                    if (!tx.isOut(address)!! && !Constants.ASS.contains(address)) {
                        addReferral(tx.inAddress!!, address)
                        ref = true
                    }
                }
            } catch (e: Exception) {
                logger.error { "ref error:\n$e" }
            }
        }

        // Counts chain and mempool entries alike.
        result.totalTxs = result.txSet.size

        // Saving the snapshot lets the next call resume from lastBlockNo instead of the first
        // block.
        DBService.saveToCache(address + "ACI", Jackson.writer.writeValueAsString(result))

        logger.debug { "Check address - finish" }
        return result
    }

    /**
     * Walks the whole chain from the first block, fetching and saving transactions missing
     * locally. It returns false as soon as the address has received an FSC or REF transaction, and
     * true only when none exists, so its cost grows with chain length.
     */
    fun needGenRefInit(address: String): Boolean {
        var nBlock = BlockLogic.firstBlock
        while (nBlock != null) {
            nBlock.transaction.forEach { t ->
                val tx = TransactionLogic.get(t) ?: let {
                    val netTx = NetworkLogic.sendGetTX(t)
                    if (netTx != null) {
                        TransactionLogic.save(netTx)
                    }
                    netTx
                }
                if ( tx != null) {
                    if (tx.outAddress.contains(address) && listOf(TXType.FSC, TXType.REF).contains(tx.type)) {
                        return false
                    }
                }
            }
            nBlock = nBlock.nextBlock()
        }
        return true
    }

    /**
     * Runs at second 0 of every fifth minute.
     */
    @Scheduled(cron = "0 0/5 * * * ?")
    fun clearCache() {
        logger.debug { "Clear cache - start" }
        DBService.clearCache()
    }

    /**
     * Expected string lengths of an address hash and a public key; nothing in this object checks
     * them.
     */
    const val ADDRESS_HASH_LENGTH = 64
    const val PUBLIC_KEY_LENGTH = 216
}
