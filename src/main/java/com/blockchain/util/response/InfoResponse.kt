/*
 * Reports the node's network, protocol, precision and hash length settings along with its sync
 * progress, and every field defaults to a value read from the chain logic objects.
 */
package com.blockchain.util.response

import com.blockchain.chain.AddressLogic
import com.blockchain.chain.BlockLogic
import com.blockchain.chain.NetworkLogic
import com.blockchain.chain.StateType
import com.blockchain.chain.TransactionLogic
import com.blockchain.entity.Network
import java.math.BigDecimal

data class InfoResponse(
    val network: Network = BlockLogic.NETWORK,
    val state: StateType = NetworkLogic.state,
    val protocol: Double = NetworkLogic.PROTOCOL,
    val precision: Int = BlockLogic.PRECISION,
    val addressLength: Int = AddressLogic.ADDRESS_HASH_LENGTH,
    val publicKeyLength: Int = AddressLogic.PUBLIC_KEY_LENGTH,
    val txLength: Int = TransactionLogic.TX_HASH_LENGTH,
    val blockLength: Int = BlockLogic.BLOCK_HASH_LENGTH,
    val nodeLength: Int = NetworkLogic.NODE_HASH_LENGTH,
    val syncPercent: BigDecimal = NetworkLogic.syncPercent,
    val netBlockCount: Int = NetworkLogic.netBlockCount,
    val localBlockCount: Int = BlockLogic.blockCount,
)
