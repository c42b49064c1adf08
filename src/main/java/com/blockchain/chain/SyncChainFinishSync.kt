/*
 * Constant message that chain sync has finished its sync step.
 */
package com.blockchain.chain

internal object SyncChainFinishSync: () -> String {

    override fun invoke() = "SyncChain chain: finish sync"
}
