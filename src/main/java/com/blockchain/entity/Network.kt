/*
 * Networks, each with a numeric type used in block hashes.
 */
package com.blockchain.entity

enum class Network(val type:Short) {
    FSC (0),
    TEST (1)
}
