/*
 * Constant log message naming sendSyncChain, shared as one singleton instance.
 */
package com.blockchain.chain

internal object SendSyncChainLog : () -> String {
    override fun invoke(): String = "sendSyncChain"
}
