/*
 * Constant message for a chain whose first blocks differ from the local ones.
 */
package com.blockchain.chain

internal object SyncChainDifferentFBlocks: () -> String {

    override fun invoke() = "SyncChain chain: Another chain! - different fBlocks"
}
