/*
 * Supplies the constant message that marks the start of a node list check.
 */
package com.blockchain.chain

internal class CheckNodeListStart : () -> String{
    override fun invoke() = "checkNodeList start"
}
