/*
 * Describes one transaction input: its index no, the address and value it carries, and the
 * previous transaction's output it spends, given by txid and out. Equality and hashing both use
 * all five fields.
 */
package com.blockchain.entity

import java.math.BigDecimal

data class TXin (
        val no: Short,
        val address: String,
        val value: BigDecimal,
        val txid: String,
        val out: Short       // порядковый номер выхода предыдущей транзакции
)  {
    override fun toString(): String {
        return "TXin(no=$no, address=$address, value=$value, txid=$txid, out=$out)"
    }

    override fun hashCode(): Int  {
        var result = no.hashCode()
        result = 31 * result + address.hashCode()
        // BigDecimal compares scale too, so values of 5.0 and 5.00 make otherwise identical inputs
        // unequal and usually give them different hashes.
        result = 31 * result + value.hashCode()
        result = 31 * result + txid.hashCode()
        result = 31 * result + out.hashCode()
        return result
    }

    override fun equals(other: Any?) = when {
        this === other -> true
        other is TXin -> this.no == other.no
                && this.address == other.address
                && this.value == other.value
                && this.txid == other.txid
                && this.out == other.out
        else -> false
    }
}
