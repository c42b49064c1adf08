/*
 * Builds a message about another chain branch found without pinging init nodes, with both hashes.
 */
package com.blockchain.chain

import com.blockchain.entity.Block
import kotlin.jvm.internal.Ref

/**
 * Each ref is read in invoke, so the message shows what the refs hold when it is built.
 */
internal class SyncChainAnotherBranchNoPing(
    private val block: Ref.ObjectRef<Block>,
    private val netBlock: Ref.ObjectRef<Block>
): () -> String {

    /**
     * A null element prints "null".
     */
    override fun invoke() = "SyncChain chain: another chain branch (no ping init nodes):\n" +
            "block ${block.element?.hash}\n" +
            "netBlock - ${netBlock.element?.hash}"
}
