/*
 * Builds a delete-block message about another chain branch, with the local and net hashes.
 */
package com.blockchain.chain

import com.blockchain.entity.Block
import kotlin.jvm.internal.Ref

/**
 * Each ref is read in invoke, so the message shows what the refs hold when it is built.
 */
internal class SyncChainAnotherBranch(
    private val block: Ref.ObjectRef<Block>,
    private val netBlock: Ref.ObjectRef<Block>
): () -> String {

    /**
     * A null element prints "null".
     */
    override fun invoke() = "SyncChain chain: another chain branch - delete block\n" +
            "block ${block.element?.hash}\n" +
            "netBlock - ${netBlock.element?.hash}"
}
