/*
 * Builds a getTXList message from the given list's string form.
 */
package com.blockchain.chain

internal class GetTxListLog(private val req: List<*>) : () -> String {
    override fun invoke() = "getTXList - $req"
}
