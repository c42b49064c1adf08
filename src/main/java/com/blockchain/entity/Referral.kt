/*
 * Holds one referral record; equality and hashing use only the address, so records that differ
 * only in no or created count as duplicates in sets and maps.
 */
package com.blockchain.entity

import java.util.Objects

data class Referral(val no: Int, val address: String, val created:Long) {
    // Referrals are identified by address alone
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if ((other?.javaClass != javaClass)) return false

        other as Referral

        if (address != other.address) return false

        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(address)
    }
}
