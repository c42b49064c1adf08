/*
 * A generic envelope: a type code, an optional description and an optional payload.
 */
package com.blockchain.net

data class Packet<out T>(

    val type: PacketType,
    val desc: String?,
    val data: T?

)
