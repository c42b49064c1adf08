/*
 * Node states, each carrying a short numeric code.
 */
package com.blockchain.chain

enum class StateType(val type: Short) {
    OK(0), Synchronising(1), Error(2)
}
