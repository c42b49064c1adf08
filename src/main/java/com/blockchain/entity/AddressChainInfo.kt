/*
 * Tracks per-address value totals, transaction counters and recorded transaction entries, and
 * derives qualification flags from them. getTxList pages through txSet newest-first and resolves
 * each hash through TransactionLogic, dropping entries it cannot resolve.
 */
package com.blockchain.entity

import com.blockchain.chain.TransactionLogic
import com.fasterxml.jackson.annotation.JsonIgnore
import java.math.BigDecimal

data class AddressChainInfo(
    var receivedValue: BigDecimal = BigDecimal.ZERO,
    var pendingValue: BigDecimal = BigDecimal.ZERO,
    var balance: BigDecimal = BigDecimal.ZERO,
    var ref: Long = 0L,
    var totalTxs: Int = 0,
    var lastBlockNo: Int = -1,
    var lastBlockHash: String = "",
    var inPub: BigDecimal = BigDecimal.ZERO,
    var inRef: BigDecimal = BigDecimal.ZERO,
    val openTx: MutableSet<OpenTX> = mutableSetOf(),
    val openRefTx: MutableSet<OpenTX> = mutableSetOf(),
    val txSet: MutableList<TXforSet> =mutableListOf()
) {
    val isQualified:Boolean get() {
        return this.receivedValue>=BigDecimal.TEN
    }
    val isReferral:Boolean get() {
        return if(totalTxs==1) false else inRef > BigDecimal.TEN || inPub >= BigDecimal.ONE
    }
    // Newest entries first; page of up to [count] known transactions starting at [offset]
    @JsonIgnore
    fun getTxList(offset:Int,count:Int):List<Transaction>{
        val size=txSet.size
        // An offset outside 0..size-1, including any offset on an empty list, gives an empty
        // result.
        return if(0<=offset && size-1>=offset){
            // For example, with size 5, offset 3 and count 4, the check 5 > 7 fails, so the page
            // is reversed indices 3..4.
            val page=if(size>count+offset) txSet.reversed().subList(
                offset,
                offset+count
            ) else txSet.reversed().subList(
                offset,
                size
            )
            page.mapNotNull { t -> TransactionLogic.get(t.hash)?.apply {
                // The balance is overwritten only when the entry has one, formatted as value then
                // coin.
                t.balance?.let {
                    this.balance= "${it} ${t.coin}"
                }
            } }
        }
        else return emptyList()
    }
}
