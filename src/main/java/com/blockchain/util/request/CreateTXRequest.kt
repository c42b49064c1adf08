/*
 * Carries an address, a transaction type, and lists of inputs and outputs as one request.
 */
package com.blockchain.util.request

import com.blockchain.entity.TXType
import com.blockchain.entity.TXin
import com.blockchain.entity.TXout

data class CreateTXRequest(
    val address: String,
    val type: TXType,
    val inputs: List<TXin>,
    val outputs: List<TXout>
)
