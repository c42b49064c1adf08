/*
 * Records a spendable output by transaction hash and output index, and can be built from a TXin.
 */
package com.blockchain.entity

import java.math.BigDecimal

data class OpenTX(val hash:String, val nout:Short, var value:BigDecimal) {
    constructor(txIn: TXin):this(txIn.txid, txIn.out, txIn.value)
}
