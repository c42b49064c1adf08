/*
 * Defers formatting of the sendGetAddress response packet until the message is invoked.
 */
package com.blockchain.chain

import com.blockchain.net.Packet

internal class SendGetAddressLog(
    private val resp: Packet<*>
) : () -> String {
    override fun invoke(): String = "sendGetAddress result = $resp"
}
