/*
 * Constant log message reporting an IP update, with the same text as NodeStartIpUpdatedLog.
 */
package com.blockchain.chain

internal object NodeStartAsyncIpUpdatedLog : () -> String {
    override fun invoke(): String = "IP address updated"
}
