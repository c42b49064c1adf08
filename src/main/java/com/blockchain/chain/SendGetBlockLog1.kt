/*
 * Formats a sendGetBlock response packet lazily, with output text matching SendGetBlockLog2
 * exactly.
 */
package com.blockchain.chain

import com.blockchain.net.Packet

internal class SendGetBlockLog1(
    private val resp: Packet<*>
) : () -> String {
    override fun invoke(): String = "sendGetBlock result = $resp"
}
