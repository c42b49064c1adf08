/*
 * Sends requests to a node over a ZeroMQ REQ socket and parses the replies into typed packets. The
 * packet overload serializes with Jackson, calls the string overload, then picks a concrete
 * TypeReference from the parse hint. Each call opens and closes its own context, so no connection
 * state is kept between calls.
 */
package com.blockchain.net

import com.blockchain.entity.Address
import com.blockchain.entity.Block
import com.blockchain.entity.JSONParseType
import com.blockchain.entity.Node
import com.blockchain.entity.Referral
import com.blockchain.entity.SyncChain
import com.blockchain.entity.SyncNodeList
import com.blockchain.entity.Transaction
import com.blockchain.util.Jackson
import com.fasterxml.jackson.core.type.TypeReference

import mu.KotlinLogging

import org.zeromq.ZContext
import org.zeromq.ZMQ

object ZMQClient {

    private val logger = KotlinLogging.logger {}

    /**
     * Applies to both sending and receiving, in milliseconds, so a silent node blocks a call for
     * about 8 seconds per direction.
     */
    private const val TIMEOUT = 8000
    private const val NO_RESPONSE = "no response from nodes"

    fun send(node: Node, message: String): String? {
        // use closes the context, and its socket with it, even when a send or receive throws.
        ZContext().use {
            val socket = it.createSocket(ZMQ.REQ);
            socket.receiveTimeOut = TIMEOUT
            socket.sendTimeOut = TIMEOUT
            socket.connect(node.endpoint())
            socket.send(message)
            logger.trace { "ZMQClient send msg - $message to - $node" }
            // This is null when the receive timeout passes with no reply.
            val response = socket.recvStr()
            logger.trace { "ZMQClient recv msg - $response" }
            return response;
        }
    }

    fun <T> send(node: Node, packet: Packet<*>, parseGeneric: JSONParseType? = null): Packet<T> {
        val msg = Jackson.writer.writeValueAsString(packet)
        val result = send(node, msg)

        logger.trace { "send msg:\n$msg\nto node - $node\nresult:\n$result" }

        // A null reply skips parsing and yields an ERROR packet described as "no response".
        return result?.let {
            // Without a hint, the TypeReference sees T only as a type variable, so Jackson cannot
            // recover the payload class.
            if (parseGeneric == null)
                Jackson.mapper.readValue(result, object : TypeReference<Packet<T>>() {})
            else when (parseGeneric) {
                // Each branch names a concrete payload type, and the cast to Packet<T> is
                // unchecked, so the hint must match the caller's T.
                JSONParseType.Address -> Jackson.mapper.readValue(result, object : TypeReference<Packet<Address>>() {}) as Packet<T>
                JSONParseType.Block -> Jackson.mapper.readValue(result, object : TypeReference<Packet<Block>>() {}) as Packet<T>
                JSONParseType.TX -> Jackson.mapper.readValue(result, object : TypeReference<Packet<Transaction>>() {}) as Packet<T>
                JSONParseType.StringList -> Jackson.mapper.readValue(result, object : TypeReference<Packet<List<String>>>() {}) as Packet<T>
                JSONParseType.ReferralList -> Jackson.mapper.readValue(result, object : TypeReference<Packet<List<Referral>>>() {}) as Packet<T>
                JSONParseType.SyncChain -> Jackson.mapper.readValue(result, object : TypeReference<Packet<SyncChain>>() {}) as Packet<T>
                JSONParseType.SyncNodes -> Jackson.mapper.readValue(result, object : TypeReference<Packet<SyncNodeList>>() {}) as Packet<T>
                JSONParseType.BlockList -> Jackson.mapper.readValue(result, object : TypeReference<Packet<List<Block>>>() {}) as Packet<T>
                JSONParseType.TXList -> Jackson.mapper.readValue(result, object : TypeReference<Packet<List<Transaction>>>() {}) as Packet<T>
                JSONParseType.Node -> Jackson.mapper.readValue(result, object : TypeReference<Packet<Node>>() {}) as Packet<T>
            }
        } ?: Packet(PacketType.ERROR, "no response", null)
    }
}
