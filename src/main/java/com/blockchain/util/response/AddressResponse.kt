/*
 * Builds the address view returned to clients by merging an Address record, its chain state and
 * its referral figures. The secondary constructor copies the basic fields straight across. Only
 * when moreInfo is true does it compute the emission and referral values through AddressLogic;
 * otherwise every one of those nullable fields is left null.
 */
package com.blockchain.util.response

import com.blockchain.chain.AddressLogic
import com.blockchain.chain.Constants
import com.blockchain.entity.Address
import com.blockchain.entity.AddressChainInfo
import com.blockchain.entity.Network
import com.blockchain.entity.OpenTX
import com.blockchain.entity.ReferralInfo
import java.math.BigDecimal

/**
 * The trailing nullable fields are set only for a detailed request, so callers must handle null
 * for all of them.
 */
data class AddressResponse(
        val network: Network,
        val address: String,
        val block: String?,
        val qualified: Boolean,
        val referral: Boolean,
        val balance: BigDecimal,
        val publicKey: String,
        val receivedValue: BigDecimal,
        val pendingValue: BigDecimal,
        val openTx: Set<OpenTX>,
        val ref: Long,
        val openRefTx: Set<OpenTX>,
        val totalTxs: Int,
        val emissionSum: BigDecimal?,
        val emissionPercent: BigDecimal?,
        val emissionMultiplier: BigDecimal?,
        val referralFistLevelCount: Int?,
        val referralFistLevelBalance: BigDecimal?,
        val referralSecondLevelCount: Int?,
        val referralSecondLevelBalance: BigDecimal?,
        val emissionLevel: Int?,
        val multiplierLevel: Int?
) {

    /**
     * The three source objects are expected to describe the same address, since their fields are
     * mixed into one response without any cross-check.
     */
    constructor(
            address: Address,
            addressInfo: AddressChainInfo,
            referralInfo: ReferralInfo,
            moreInfo: Boolean
    ) : this(
            network = address.network,
            address = address.address,
            block = address.block,
            qualified = addressInfo.isQualified,
            referral = addressInfo.isReferral,
            balance = addressInfo.balance,
            publicKey = address.publicKey,
            receivedValue = addressInfo.receivedValue,
            pendingValue = addressInfo.pendingValue,
            openTx = addressInfo.openTx,
            ref = addressInfo.ref,
            openRefTx = addressInfo.openRefTx,
            totalTxs = addressInfo.totalTxs,
            emissionSum = if (moreInfo) {
                // The emission is forced to zero once the balance reaches
                // AddressLogic.MAX_BALANCE, unless the address is listed in Constants.ASS.
                if (addressInfo.balance >= AddressLogic.MAX_BALANCE && !Constants.ASS.contains(address.address)) {
                    BigDecimal.ZERO
                } else {
                    // Below the cap, or for a listed address, the sum depends on both the chain
                    // info and the referral info.
                    AddressLogic.getEmissionSum(addressInfo, referralInfo)
                }
            } else null,
            emissionPercent = if (moreInfo) {
                // The percent depends only on the address's own balance.
                AddressLogic.getEmissionPercent(addressInfo.balance)
            } else null,
            emissionMultiplier = if (moreInfo) {
                // The multiplier depends only on the referrals' combined balance, not on the
                // address's balance.
                AddressLogic.getEmissionMultiplier(referralInfo.referralsBalance)
            } else null,
            referralFistLevelCount = if (moreInfo) referralInfo.countFirstLevel else null,
            referralFistLevelBalance = if (moreInfo) referralInfo.balanceFirstLevel else null,
            referralSecondLevelCount = if (moreInfo) referralInfo.countSecondLevel else null,
            referralSecondLevelBalance = if (moreInfo) referralInfo.balanceSecondLevel else null,
            emissionLevel = if (moreInfo) AddressLogic.getEmissionLevel(addressInfo.balance) else null,
            multiplierLevel = if (moreInfo) AddressLogic.getMultiplierLevel(referralInfo.referralsBalance) else null
    )
}
