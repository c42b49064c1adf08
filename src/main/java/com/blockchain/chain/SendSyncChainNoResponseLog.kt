/*
 * Constant log message stating that sendSyncChain got no response back.
 */
package com.blockchain.chain

internal object SendSyncChainNoResponseLog : () -> String {
    override fun invoke(): String = "no sendSyncChain response"
}
