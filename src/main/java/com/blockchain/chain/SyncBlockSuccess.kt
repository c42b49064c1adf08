/*
 * Builds the message that syncing the given block's hash succeeded.
 */
package com.blockchain.chain

import com.blockchain.entity.Block

internal class SyncBlockSuccess(private val block: Block): () -> String {

    override fun invoke() = "sync block ${block.hash} successful"
}
