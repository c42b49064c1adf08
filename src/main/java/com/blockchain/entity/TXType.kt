/*
 * Gives each transaction kind a fixed Short code, held in type.
 */
package com.blockchain.entity

enum class TXType(val type:Short) {
    FSC(0),
    EMISSION(1),
    REF(2),
    FSC_INIT(3),
    REF_INIT(4),
    REF_TRANS(5)
}
