/*
 * Formats a sendGetBlock response packet lazily, producing the same text as SendGetBlockLog1.
 */
package com.blockchain.chain

import com.blockchain.net.Packet

internal class SendGetBlockLog2(
    private val resp: Packet<*>
) : () -> String {
    override fun invoke(): String = "sendGetBlock result = $resp"

}
