/*
 * Lays out local and network chain state side by side, covering first block, last block and block
 * count, with each local value next to its SyncChain field.
 */
package com.blockchain.chain

import com.blockchain.entity.SyncChain

internal class SyncChainDetails(
    private val fBlock: String,
    private val sync: SyncChain,
    private val lBlock: String,
    private val blockCount: Int
): () -> String {

    /**
     * The tabs line up the local and net columns, and each pair prints on its own line.
     */
    override fun invoke() = "SyncChain chain:\n" +
            "firstBlock local\t- $fBlock\n" +
            "firstBlock net\t\t- ${sync.firstBlock}\n" +
            "lastBlock local\t\t- $lBlock\n" +
            "lastBlock net\t\t- ${sync.lastBlock}\n" +
            "blocks count: local - $blockCount, net - ${sync.blockCount}"
}
