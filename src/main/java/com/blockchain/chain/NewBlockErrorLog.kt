/*
 * Builds a new-block error message with the exception, then the whole block on the next line.
 */
package com.blockchain.chain

import com.blockchain.entity.Block

internal class NewBlockErrorLog(private val e: Exception, private val block: Block): () -> String {
    override fun invoke() = "new block from net error - $e\n$block"
}
