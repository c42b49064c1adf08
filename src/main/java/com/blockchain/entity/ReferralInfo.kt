/*
 * Holds referral counts and balances at two levels plus the last block seen. Equality and hashing
 * cover all six fields, while referralsBalance is derived from them and is left out.
 */
package com.blockchain.entity

import java.math.BigDecimal

data class ReferralInfo(var countFirstLevel: Int = 0,
                   var balanceFirstLevel: BigDecimal = BigDecimal.ZERO,
                   var countSecondLevel: Int = 0,
                   var balanceSecondLevel: BigDecimal = BigDecimal.ZERO,
                   var lastBlockNo: Int = -1,
                   var lastBlockHash: String = "") {

    /**
     * Sum of both level balances, recomputed on each read; for example 1.5 and 2.25 give 3.75.
     */
    val referralsBalance: BigDecimal
        get() = balanceFirstLevel.add(balanceSecondLevel)

    override fun toString(): String {
        return "ReferralInfo(countFirstLevel=$countFirstLevel, balanceFirstLevel=$balanceFirstLevel, countSecondLevel=$countSecondLevel, balanceSecondLevel=$balanceSecondLevel, lastBlockNo=$lastBlockNo, lastBlockHash=$lastBlockHash)"
    }

    override fun hashCode(): Int  {
        var result = countFirstLevel.hashCode()
        // BigDecimal hashing and equality depend on scale, so balances of 1.0 and 1.00 make two
        // instances unequal.
        result = 31 * result + balanceFirstLevel.hashCode()
        result = 31 * result + countSecondLevel.hashCode()
        result = 31 * result + balanceSecondLevel.hashCode()
        result = 31 * result + lastBlockNo.hashCode()
        result = 31 * result + lastBlockHash.hashCode()
        return result
    }

    /**
     * Checks the same six fields that hashCode combines, which keeps the two consistent; because
     * every field is mutable, changing one alters the hash of an instance already stored in a
     * hashed collection.
     */
    override fun equals(other: Any?) = when {
        this === other -> true
        other is ReferralInfo -> this.countFirstLevel == other.countFirstLevel
                && this.balanceFirstLevel == other.balanceFirstLevel
                && this.countSecondLevel == other.countSecondLevel
                && this.balanceSecondLevel == other.balanceSecondLevel
                && this.lastBlockNo == other.lastBlockNo
                && this.lastBlockHash == other.lastBlockHash
        else -> false
    }
}
