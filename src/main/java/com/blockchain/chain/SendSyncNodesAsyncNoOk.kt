/*
 * Message supplier whose invoke returns fixed text about a missing OK sendSyncNodesAsync response.
 */
package com.blockchain.chain

internal object SendSyncNodesAsyncNoOk : () -> String {

    override fun invoke() = "no OK sendSyncNodesAsync response"
}
