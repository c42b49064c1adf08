package com.blockchain.chain

import com.blockchain.entity.Block
import kotlin.jvm.internal.Ref

/**
 * Like SyncChainAnotherBranch, but for the case where init nodes were not pinged.
 */
internal class SyncChainAnotherBranchNoPing(
    private val block: Ref.ObjectRef<*>,
    private val netBlock: Ref.ObjectRef<*>
): () -> String {

    /**
     * Casts to Block?; a null element prints "null", a non-Block throws.
     */
    override fun invoke() = "SyncChain chain: another chain branch (no ping init nodes):\n" +
            "block ${(block.element as Block?)?.hash}\n" +
            "netBlock - ${(netBlock.element as Block?)?.hash}"
}
