/*
 * Lists the message kinds, each with an integer code, and groups the codes into hundred ranges.
 */
package com.blockchain.net

enum class PacketType(val type: Int) {

    /**
     * The codes are sparse, so a code differs from its ordinal: GET_TX has code 110 but ordinal 7.
     */
    OK(0),
    ERROR(1),
    NOT_FOUND(4),
    PING(10),
    SYNC_CHAIN(11),
    SYNC_NODES(12),
    VOTE_GENERATION(20),


    GET_TX(110),
    GET_TX_MEM_POOL(111),
    GET_TX_LIST(112),

    GET_ADDRESS(120),
    GET_ADDRESS_MEM_POOL(121),
    GET_ADDRESS_TX_LIST(122),
    GET_ADDRESS_REFERRAL_LIST(123),

    GET_FIRST_BLOCK(130),
    GET_LAST_BLOCK(131),
    GET_BLOCK_COUNT(132),
    GET_BLOCK(133),
    GET_BLOCK_BY_NO(134),
    GET_BLOCK_LIST(135),

    GET_NODE(140),

    NEW_TX(200),
    NEW_ADDRESS(210),

    NEW_BLOCK(220),

    DEL_TX(310),
    DEL_BLOCK(330),
}
