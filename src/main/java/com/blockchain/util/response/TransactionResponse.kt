/*
 * Turns a Transaction into a flat response record, filling in derived values (coin type, emission
 * flag, confirmation status and count, direction, pending sum) from the transaction's own methods.
 * Build it through the secondary constructor from a Transaction, or give every field directly to
 * the primary one.
 */
package com.blockchain.util.response

import com.blockchain.entity.Network
import com.blockchain.entity.TXType
import com.blockchain.entity.TXin
import com.blockchain.entity.TXout
import com.blockchain.entity.Transaction
import java.math.BigDecimal

data class TransactionResponse(
    val network: Network,
    val type: TXType,
    val node: String?,
    val coin: String,
    val emission: Boolean,
    val hash : String,
    val sign: String,
    val block: String?,
    val time: Long,
    val status: Boolean,
    val confirmations: Int,
    val outTX: Boolean? = null,
    val sum: BigDecimal,
    val inputs: MutableList<TXin>,
    val outputs: MutableList<TXout>,
    val balance : String?
) {
    /**
     * The address is used only by tx.isOut, so outTX is the only field that changes with the
     * viewing address. Every other field comes from tx alone.
     */
    constructor(tx: Transaction, address: String = "") : this (
        tx.network,
        tx.type,
        tx.node,
        tx.coinType(),
        tx.isEmissionTX(),
        tx.hash,
        tx.sign,
        tx.block,
        tx.time,
        tx.isConfirmed(),
        tx.confirmations(),
        tx.isOut(address),
        tx.pendingSum(),
        tx.inputs,
        tx.outputs,
        tx.balance
    )
}
