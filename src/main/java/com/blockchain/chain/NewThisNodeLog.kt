/*
 * Builds a log line holding the node as serialized by Jackson.writer, and does so only when
 * invoked.
 */
package com.blockchain.chain

import com.blockchain.entity.Node
import com.blockchain.util.Jackson

internal class NewThisNodeLog(
    private val node: Node
) : () -> String {
    override fun invoke(): String = "gen this node:" + Jackson.writer.writeValueAsString(node)
}
