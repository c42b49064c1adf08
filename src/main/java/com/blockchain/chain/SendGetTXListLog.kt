/*
 * Keeps the sendGetTXList response packet and renders it into log text only when invoked.
 */
package com.blockchain.chain

import com.blockchain.net.Packet

internal class SendGetTXListLog(
    private val resp: Packet<*>
) : () -> String {
    override fun invoke(): String = "sendGetTXList result = $resp"
}
