/*
 * Captures the sendNewAddress response packet, and its toString is called only when invoked.
 */
package com.blockchain.chain

import com.blockchain.net.Packet

internal class SendNewAddressLog(
    private val resp: Packet<*>
) : () -> String {
    override fun invoke(): String = "sendNewAddress result = $resp"
}
