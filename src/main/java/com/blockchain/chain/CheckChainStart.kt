/*
 * Supplies the constant message that marks the start of a chain check.
 */
package com.blockchain.chain

internal class CheckChainStart : () -> String {
    override fun invoke() = "Check chain - start"
}
