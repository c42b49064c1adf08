/*
 * Pairs a packet with a mutable weight; equality and hashing use only the packet, so weight never
 * affects them.
 */
package com.blockchain.net

import java.util.Objects

data class NetResponse<T>(

    val data: Packet<T>,
    var weight: Int = 1

) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NetResponse<*>

        return data == other.data
    }

    override fun hashCode(): Int {
        return Objects.hash(data)
    }
}
