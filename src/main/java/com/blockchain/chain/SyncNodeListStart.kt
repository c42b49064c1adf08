/*
 * Constant message marking the start of a node list sync.
 */
package com.blockchain.chain

internal object SyncNodeListStart: () -> String {

    override fun invoke() = "start sync nodes"
}
