/*
 * Flattens a Block entity into a data class that carries its chain links, node, signature,
 * confirmation count, and transaction and address lists.
 */
package com.blockchain.util.response

import com.blockchain.entity.Block
import com.blockchain.entity.Network

data class BlockResponse(
    val network: Network,
    val hash: String,
    val no: Int,
    val prevBlock: String?,
    val nextBlock: String?,
    val time: Long,
    val node: String,
    val sign: String,
    val confirmations: Int,
    val transaction: List<String>,
    val address: List<String>
) {

    /**
     * Copies each Block field one-to-one, except confirmations, which is computed by calling
     * block.confirmations() once when the object is built.
     */
    constructor(block: Block) : this(
        network = block.network,
        hash = block.hash,
        no = block.no,
        prevBlock = block.prevBlock,
        nextBlock = block.nextBlock,
        time = block.time,
        node = block.node,
        sign = block.sign,
        confirmations = block.confirmations(),
        transaction = block.transaction,
        address = block.address
    )
}
