/*
 * Constant log message naming sendSyncNodes, returned unchanged on each invoke.
 */
package com.blockchain.chain

internal object SendSyncNodesLog : () -> String {
    override fun invoke(): String = "sendSyncNodes"
}
