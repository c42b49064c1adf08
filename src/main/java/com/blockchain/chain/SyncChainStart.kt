/*
 * Constant message marking the start of a chain sync run.
 */
package com.blockchain.chain

internal object SyncChainStart: () -> String {

    override fun invoke() = "SyncChain chain: start"
}
