/*
 * Builds the message that syncing starts for the given block's hash.
 */
package com.blockchain.chain

import com.blockchain.entity.Block

internal class SyncBlockStart(private val block: Block): () -> String {

    override fun invoke() = "start sync block ${block.hash}"
}
