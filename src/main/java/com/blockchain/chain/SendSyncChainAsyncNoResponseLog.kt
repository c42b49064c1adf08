/*
 * Constant log message stating that sendSyncChainAsync received no response, returned on each
 * invoke.
 */
package com.blockchain.chain

internal object SendSyncChainAsyncNoResponseLog : () -> String {
    override fun invoke(): String = "no sendSyncChainAsync response"
}
