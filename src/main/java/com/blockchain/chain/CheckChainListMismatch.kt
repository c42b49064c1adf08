/*
 * Supplies the constant warning that lBlock and countBlock do not match.
 */
package com.blockchain.chain

internal class CheckChainListMismatch : () -> String {
    override fun invoke() = "!!! lBlock and countBlock not eq"
}
