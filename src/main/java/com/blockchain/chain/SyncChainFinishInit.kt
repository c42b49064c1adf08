/*
 * Constant message that chain sync has finished its init step.
 */
package com.blockchain.chain

internal object SyncChainFinishInit: () -> String {

    override fun invoke() = "SyncChain chain: finish init"
}
