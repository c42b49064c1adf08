/*
 * Supplies the constant message that marks the end of a chain check.
 */
package com.blockchain.chain

internal class CheckChainFinish : () -> String {
    override fun invoke() = "Check chain - finish"
}
