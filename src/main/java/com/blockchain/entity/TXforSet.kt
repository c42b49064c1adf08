/*
 * Pairs a transaction hash with an optional balance and coin; only the hash takes part in equality
 * and hashing, so balance and coin never distinguish entries.
 */
package com.blockchain.entity

import java.math.BigDecimal

data class TXforSet(val hash:String, val balance:BigDecimal?, val coin:String?){
    // Entries are identified by hash alone
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TXforSet

        if (hash != other.hash) return false

        return true
    }

    override fun hashCode(): Int {
        return hash.hashCode()
    }
}
