/*
 * Supplies the constant getSyncPercent log message for lazy logging.
 */
package com.blockchain.chain

internal class GetSyncPercentMessage: () -> String {
    override fun invoke() = "getSyncPercent"
}
