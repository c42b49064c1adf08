/*
 * Constant log message reporting that no OK syncNodeList response arrived.
 */
package com.blockchain.chain

internal object SendSyncNodesNoResponseLog : () -> String {
    override fun invoke(): String = "no OK syncNodeList response"
}
