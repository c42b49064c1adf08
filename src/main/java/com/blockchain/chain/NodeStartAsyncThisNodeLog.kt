/*
 * Reads NetworkLogic.thisNode at invoke time, so the message shows that property's current value.
 */
package com.blockchain.chain

internal object NodeStartAsyncThisNodeLog : () -> String {
    override fun invoke(): String = "This node - ${NetworkLogic.thisNode}"
}
