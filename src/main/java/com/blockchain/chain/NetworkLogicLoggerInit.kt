/*
 * A function object that does nothing when invoked and returns Unit.
 */
package com.blockchain.chain

internal class NetworkLogicLoggerInit : () -> Unit {
    override fun invoke() {}
}
