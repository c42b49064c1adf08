/*
 * Holds only an address and outputs, with no inputs or transaction type.
 */
package com.blockchain.util.request

import com.blockchain.entity.TXout

data class CreateTXSimpleRequest(
    val address: String,
    val outputs: List<TXout>
)
