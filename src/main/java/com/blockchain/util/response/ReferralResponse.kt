/*
 * Holds one referral entry: its number, address, creation time, own balance and first-level
 * referral totals.
 */
package com.blockchain.util.response

import java.math.BigDecimal

data class ReferralResponse(
    val no: Int,
    val address: String,
    val created: Long,
    val balance: BigDecimal,
    val firstLvlReferralCount: Int,
    val firstLvlReferralBalance: BigDecimal,
    val totalBalance: BigDecimal
)
