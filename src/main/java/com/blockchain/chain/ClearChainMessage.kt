/*
 * Supplies the constant log message about clearing the chain.
 */
package com.blockchain.chain

internal class ClearChainMessage : () -> String {
    override fun invoke() = "Clear chain!"
}
