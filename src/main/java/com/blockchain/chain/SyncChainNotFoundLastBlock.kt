/*
 * Constant message that the chain's last block was not found.
 */
package com.blockchain.chain

internal object SyncChainNotFoundLastBlock: () -> String {

    override fun invoke() = "SyncChain chain: not found last block"
}
