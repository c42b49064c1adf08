package com.blockchain.chain

import com.blockchain.entity.Block
import kotlin.jvm.internal.Ref

/**
 * Holds Ref cells, so the hashes logged are those current at invoke time.
 */
internal class SyncChainAnotherBranch(
    private val block: Ref.ObjectRef<*>,
    private val netBlock: Ref.ObjectRef<*>
): () -> String {

    /**
     * Casts to Block?; a null element prints "null", a non-Block throws.
     */
    override fun invoke() = "SyncChain chain: another chain branch - delete block\n" +
            "block ${(block.element as Block?)?.hash}\n" +
            "netBlock - ${(netBlock.element as Block?)?.hash}"
}
