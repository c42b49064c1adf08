/*
 * Holds a pinged node and its response packet, and joins both string forms on two lines when
 * invoked.
 */
package com.blockchain.chain

import com.blockchain.entity.Node
import com.blockchain.net.Packet

internal class PingLog(
    private val node: Node,
    private val resp: Packet<*>
) : () -> String {
    override fun invoke(): String = "Ping $node\nresult - $resp"
}
