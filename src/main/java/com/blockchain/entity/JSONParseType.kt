/*
 * Numeric type codes for the kinds of JSON payload.
 */
package com.blockchain.entity

enum class JSONParseType (val type:Short){
        Address (0),
        TX (1),
        Block (2),
        StringList(3),
        ReferralList(4),
        SyncChain(5),
        SyncNodes(6),
        BlockList(7),
        TXList(8),
        Node(9)

}
