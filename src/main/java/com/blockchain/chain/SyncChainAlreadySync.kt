/*
 * Constant supplier for the message that the chain is already synced.
 */
package com.blockchain.chain

internal object SyncChainAlreadySync: () -> String {

    override fun invoke() = "SyncChain chain: chain already sync"
}
