package com.blockchain.util.response

import com.blockchain.chain.BlockLogic
import com.blockchain.chain.NetworkLogic
import com.blockchain.chain.StateType
import com.blockchain.entity.Network
import java.math.BigDecimal

/**
 * Defaults read shared chain and network state whenever an instance is made, so each instance is a
 * snapshot of sync progress and counts at that moment.
 */
data class InfoResponse(
    val network: Network = BlockLogic.NETWORK,
    val state: StateType = NetworkLogic.state,
    val protocol: Double = 0.1,
    val precision: Int = 6,
    val addressLength: Int = 64,
    val publicKeyLength: Int = 216,
    val txLength: Int = 74,
    val blockLength: Int = 75,
    val nodeLength: Int = 64,
    val syncPercent: BigDecimal = NetworkLogic.syncPercent,
    val netBlockCount: Int = NetworkLogic.netBlockCount,
    val localBlockCount: Int = BlockLogic.blockCount,
)
