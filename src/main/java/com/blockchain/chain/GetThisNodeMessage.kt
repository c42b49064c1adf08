/*
 * Supplies the constant get this node log message.
 */
package com.blockchain.chain

internal class GetThisNodeMessage: () -> String {
    override fun invoke() = "get this node"
}
