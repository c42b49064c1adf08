/*
 * Constant log message naming sendSyncChainAsync, returned by this singleton on every invoke.
 */
package com.blockchain.chain

internal object SendSyncChainAsyncLog : () -> String {
    override fun invoke(): String = "sendSyncChainAsync"
}
