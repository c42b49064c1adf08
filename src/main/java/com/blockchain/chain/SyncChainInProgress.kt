/*
 * Constant message that a chain sync is already in progress here.
 */
package com.blockchain.chain

internal object SyncChainInProgress: () -> String {

    override fun invoke() = "SyncChain chain: already in progress"
}
