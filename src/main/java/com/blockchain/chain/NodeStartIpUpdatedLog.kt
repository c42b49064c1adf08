/*
 * Constant IP-update log message, returned unchanged by each invoke of this singleton object.
 */
package com.blockchain.chain

internal object NodeStartIpUpdatedLog : () -> String {
    override fun invoke(): String = "IP address updated"
}
