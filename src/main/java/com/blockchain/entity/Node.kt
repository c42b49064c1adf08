/*
 * Describes a peer by hash, public key and address, and builds its TCP endpoint and HTTP node url
 * from the address and two ports. Identity rests only on hash and publicKey, so address, ports,
 * NAT flag and uptime can change without affecting equality or use as a map key.
 */
package com.blockchain.entity

import com.blockchain.util.Util

import java.util.Objects

data class Node (
    val hash:String,
    val publicKey:String,
    var privateKey:String? = null,
    var address:String= Util.getAddress() ,
    val port:Int= 44567,
    val httpPort:Int= 44557,
    var nat:Boolean =false,
    var uptime:Int=0) {

    /**
     * The port is used for TCP and httpPort for the HTTP url; they default to 44567 and 44557.
     */
    fun endpoint() = "tcp://$address:$port"
    /**
     * Always points at the /node path on the HTTP port.
     */
    fun url() = "http://$address:$httpPort/node"

    /**
     * The public key and private key are left out of the text.
     */
    override fun toString() = "Node('$hash' - '${endpoint()} - NAT-$nat')"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Node

        if (hash != other.hash) return false
        if (publicKey != other.publicKey) return false

        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(hash, publicKey)
    }
}
