/*
 * Builds a getNodeList message with the natFreeOnly flag, then the result list on the next line.
 */
package com.blockchain.chain

internal class GetNodeListLog(private val natFreeOnly: Boolean, private val result: List<*>) : () -> String {
    override fun invoke() = "getNodeList (natFreeOnly-${natFreeOnly}):\n$result"
}
