/*
 * Captures the chain's first block hash, last block hash and block count. Each default reads
 * BlockLogic when the instance is created, so an instance keeps those values and does not follow
 * later changes to the chain.
 */
package com.blockchain.entity

import com.blockchain.chain.BlockLogic

data class SyncChain(val firstBlock: String = BlockLogic.firstBlockHash,
                var lastBlock: String = BlockLogic.lastBlockHash,
                val blockCount: Int = BlockLogic.blockCount) {
    override fun toString(): String {
        return "SyncChain(firstBlock=$firstBlock, lastBlock=$lastBlock, blockCount=$blockCount)"
    }

    override fun hashCode(): Int {
        var result = firstBlock.hashCode()
        result = 31 * result + lastBlock.hashCode()
        result = 31 * result + blockCount.hashCode()
        return result

    }

    /**
     * All three fields must match; lastBlock is mutable, so changing it also changes hashCode.
     */
    override fun equals(other: Any?) = when {
        this === other -> true
        other is SyncChain -> this.firstBlock == other.firstBlock
                && this.lastBlock == other.lastBlock
                && this.blockCount == other.blockCount
        else -> false
    }
}
