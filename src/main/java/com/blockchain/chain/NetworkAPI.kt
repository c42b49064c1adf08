/*
 * Carries JSON messages between nodes over HTTP POST. Incoming request strings are parsed as
 * Packets and routed by type to NetworkLogic, TransactionLogic, AddressLogic or BlockLogic, and
 * the reply is serialized back to JSON. Outgoing, send posts a serialized Packet to a node's URL
 * and parses the reply into a typed Packet, with JSONParseType choosing the concrete payload
 * class. sendParallel and syncParallel send one request to many nodes on IO coroutines, then merge
 * the answers by counting equal ones or by picking the longest chain. Failures inside processing
 * and send are logged and become ERROR packets or empty strings.
 */
package com.blockchain.chain

import com.blockchain.entity.Address
import com.blockchain.entity.Block
import com.blockchain.entity.JSONParseType
import com.blockchain.entity.ListReq
import com.blockchain.entity.Node
import com.blockchain.entity.Referral
import com.blockchain.entity.SyncChain
import com.blockchain.entity.SyncNodeList
import com.blockchain.entity.Transaction
import com.blockchain.net.NetResponse
import com.blockchain.net.Packet
import com.blockchain.net.PacketType
import com.blockchain.net.SyncResponse
import com.blockchain.util.Jackson
import com.fasterxml.jackson.core.type.TypeReference
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import mu.KotlinLogging
import org.springframework.stereotype.Component

@Component
object NetworkAPI {

    private val logger = KotlinLogging.logger { }

    /**
     * The reply is always OK and carries this node's hash as its data.
     */
    private fun pong(): Packet<String> {
        val result = Packet(PacketType.OK, null, NetworkLogic.thisNode.hash)
        logger.debug { "Pong response" }
        return result
    }

    /**
     * The request is first parsed with an untyped Packet<*> only to read its type, so Jackson
     * leaves data as plain maps, lists or scalars. Branches that need entity objects parse the
     * same string a second time with a concrete TypeReference. Branches such as GET_TX hand
     * msg.data to NetworkLogic exactly as the untyped read produced it.
     */
    fun processing(request: String): String {

        try {
            logger.debug { "processing request:\n$request" }

            val msg = Jackson.mapper.readValue(request, object : TypeReference<Packet<*>>() {})

            logger.trace { "processing msg:\n$msg" }

            val data = when (msg.type) {

                PacketType.PING -> pong()

                PacketType.SYNC_NODES -> {
                    val unpack = Jackson.mapper.readValue(request, object : TypeReference<Packet<SyncNodeList>>() {})
                    // A packet with null data makes let return null, so data is null and the reply
                    // body is the JSON literal null rather than a Packet.
                    unpack.data?.let { NetworkLogic.syncNodeListAsync(it) }
                }

                PacketType.SYNC_CHAIN -> {
                    // The chain summary is whatever the SyncChain constructor builds at the moment
                    // of the call.
                    Packet(PacketType.OK, null, SyncChain())
                }

                PacketType.VOTE_GENERATION -> {
                    NetworkLogic.getVoteGeneration(msg.data)
                }

                PacketType.GET_TX -> {
                    NetworkLogic.getTX(msg.data)
                }

                PacketType.GET_TX_MEM_POOL -> {
                    Packet(PacketType.OK, null, TransactionLogic.memPool)
                }

                PacketType.GET_TX_LIST -> {
                    // The payload type is nullable, so a JSON null data field reaches the let
                    // check instead of failing the parse.
                    val unpack = Jackson.mapper.readValue(request, object : TypeReference<Packet<List<String>?>>() {})
                    unpack.data?.let { NetworkLogic.getTXList(it) }
                }

                PacketType.GET_ADDRESS -> {
                    NetworkLogic.getAddress(msg.data)
                }

                PacketType.GET_ADDRESS_MEM_POOL -> {
                    Packet(PacketType.OK, null, AddressLogic.memPool)
                }

                PacketType.GET_NODE -> {
                    NetworkLogic.getNode(msg.data)
                }

                PacketType.GET_FIRST_BLOCK -> {
                    Packet(PacketType.OK, null, BlockLogic.firstBlockHash)
                }

                PacketType.GET_LAST_BLOCK -> {
                    Packet(PacketType.OK, null, BlockLogic.lastBlockHash)
                }

                PacketType.GET_BLOCK_COUNT -> {
                    Packet(PacketType.OK, null, BlockLogic.blockCount)
                }

                PacketType.GET_BLOCK -> {
                    NetworkLogic.getBlock(msg.data)
                }

                PacketType.GET_BLOCK_BY_NO -> {
                    NetworkLogic.getBlockByNo(msg.data)
                }

                PacketType.GET_BLOCK_LIST -> {
                    val unpack = Jackson.mapper.readValue(request, object : TypeReference<Packet<ListReq>>() {})
                    unpack.data?.let { NetworkLogic.getBlockList(it) }
                }

                PacketType.NEW_TX -> {
                    val unpack = Jackson.mapper.readValue(request, object : TypeReference<Packet<Transaction>>() {})
                    unpack.data?.let { NetworkLogic.newTX(it) }
                }

                PacketType.NEW_ADDRESS -> {
                    val unpack = Jackson.mapper.readValue(request, object : TypeReference<Packet<Address>>() {})
                    unpack.data?.let { NetworkLogic.newAddress(it) }
                }

                PacketType.NEW_BLOCK -> {
                    val unpack = Jackson.mapper.readValue(request, object : TypeReference<Packet<Block>>() {})
                    unpack.data?.let { NetworkLogic.newBlock(it) }
                }

                else -> {
                    // Any type without a branch above, including OK and ERROR sent as requests,
                    // gets this error reply.
                    Packet(PacketType.ERROR, "unknown type", null)
                }
            }
            return Jackson.writer.writeValueAsString(data)
        } catch (e: Exception) {
            logger.error { e }
            // Every exception, such as malformed JSON or a failure in a logic call, becomes an
            // ERROR packet whose message holds the exception text, so the caller still receives a
            // JSON reply.
            return Jackson.writer.writeValueAsString(Packet(PacketType.ERROR, "processing error - $e", null))
        }
    }

    /**
     * Returns the response body, or an empty string on any failure. That empty string is the only
     * "no answer" signal, and the public send turns it into a NO_RESPONSE packet.
     */
    private fun send(urlStr: String, message: String?): String {
        val url = URL(urlStr)
        val con: HttpURLConnection = url.openConnection() as HttpURLConnection
        con.requestMethod = "POST"
        // TIMEOUT is in milliseconds and is set separately for connecting and for reading, so each
        // phase may wait up to 20 s.
        con.connectTimeout = TIMEOUT
        con.readTimeout = TIMEOUT
        con.setRequestProperty("charset", "utf-8")
        con.setRequestProperty("Content-Type", "application/json")

        // With a null message no body is written, and reading responseCode below still issues the
        // POST.
        if (message != null) {
            val postData = message.toByteArray(StandardCharsets.UTF_8)
            con.doOutput = true
            // The length is the UTF-8 byte count, not the character count. For example, "é" is one
            // character but two bytes.
            con.setRequestProperty("Content-length", postData.size.toString())
            try {
                val wr = DataOutputStream(con.outputStream)
                wr.write(postData)
                wr.flush()
            } catch (e: SocketTimeoutException) {
                // Timeouts are logged only at debug level, while other write errors are logged at
                // error level. Both return the empty no-answer value.
                logger.debug { "send - error - $e\nurl - $urlStr\nmessage:\n$message" }
                return ""
            } catch (e: Exception) {
                logger.error { "send - error - $e\nurl - $urlStr\nmessage:\n$message" }
                return ""
            }
        }

        return try {
            val status = con.responseCode

            // Only 200 and 201 count as success, and every other status yields the empty string.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
                logger.warn { "Request to URL $url not success. status - $status)" }
                ""
            } else {
                val reader = BufferedReader(InputStreamReader(con.inputStream, StandardCharsets.UTF_8))
                reader.use {
                    val buffer = StringBuffer()
                    // readLine drops line terminators, so a multi-line body is joined without
                    // newlines. JSON survives this because newlines can only be whitespace between
                    // tokens.
                    var response = it.readLine()
                    while (response != null) {
                        buffer.append(response)
                        response = it.readLine()
                    }
                    logger.debug { "Request to URL $url success\nmessage: $message\nresponse: $buffer" }
                    buffer.toString()
                }
            }
        } catch (e: Exception) {
            logger.warn { "Request to URL $url not success. Exception - ${e.localizedMessage})" }
            ""
        }
    }


    /**
     * Serializes the packet once and parses the reply. Because the local generic send is not
     * reified, TypeReference<Packet<T>> gives Jackson no real T, so with a null parseGeneric the
     * data arrives as maps, lists or scalars. A non-null parseGeneric picks a concrete class and
     * the result is cast unchecked to Packet<T>, so it must match the T the caller uses, or a
     * ClassCastException surfaces later when data is read.
     */
    fun <T> send(node: Node, packet: Packet<*>, parseGeneric: JSONParseType? = null): Packet<T> {
        val url = node.url()
        val msg = Jackson.writer.writeValueAsString(packet)

        fun <T> send(): Packet<T> {
            val answer = send(url, msg)
            logger.debug {
                "send to url - $url message:\n$msg\nresponse\n$answer"
            }
            return if (answer.isNotEmpty()) {
                if (parseGeneric == null) {
                    Jackson.mapper.readValue(answer, object : TypeReference<Packet<T>>() {})
                } else {
                    when (parseGeneric) {
                        JSONParseType.Address -> {
                            Jackson.mapper.readValue(answer, object : TypeReference<Packet<Address>>() {}) as Packet<T>
                        }
                        JSONParseType.Node -> {
                            Jackson.mapper.readValue(answer, object : TypeReference<Packet<Node>>() {}) as Packet<T>
                        }
                        JSONParseType.Block -> {
                            Jackson.mapper.readValue(answer, object : TypeReference<Packet<Block>>() {}) as Packet<T>
                        }
                        JSONParseType.TX -> {
                            Jackson.mapper.readValue(answer, object : TypeReference<Packet<Transaction>>() {}) as Packet<T>
                        }
                        JSONParseType.StringList -> {
                            Jackson.mapper.readValue(answer, object : TypeReference<Packet<List<String>?>>() {}) as Packet<T>
                        }
                        JSONParseType.ReferralList -> {
                            Jackson.mapper.readValue(answer, object : TypeReference<Packet<List<Referral>?>>() {}) as Packet<T>
                        }
                        JSONParseType.SyncNodes -> {
                            Jackson.mapper.readValue(answer, object : TypeReference<Packet<SyncNodeList>>() {}) as Packet<T>
                        }
                        JSONParseType.SyncChain -> {
                            Jackson.mapper.readValue(answer, object : TypeReference<Packet<SyncChain>>() {}) as Packet<T>
                        }
                        JSONParseType.BlockList -> {
                            Jackson.mapper.readValue(answer, object : TypeReference<Packet<List<Block>?>>() {}) as Packet<T>
                        }
                        JSONParseType.TXList -> {
                            Jackson.mapper.readValue(answer,
                                object : TypeReference<Packet<List<Transaction>?>>() {}) as Packet<T>
                        }
                    }
                }
            } else {
                // An empty answer covers connection errors, non-2xx statuses and an empty body
                // alike.
                Packet(PacketType.ERROR, NO_RESPONSE, null)
            }
        }

        // runCatching also catches a bad node URL and JSON parse failures, turning them into an
        // ERROR packet whose message is the exception's toString.
        return runCatching { send<T>() }.getOrElse { Packet(PacketType.ERROR, "$it", null) }
    }

    /**
     * Starts one IO coroutine per node, and runBlocking holds the calling thread until every one
     * has been awaited. Awaiting in list order inside runBlocking means resultList is changed by
     * only one coroutine. Only OK answers are counted, and an answer that NetResponse's equals
     * treats as already present raises that entry's weight. For example, with five nodes where
     * three return A, one returns B and one fails, A's weight rises twice above its starting value
     * and A is returned.
     */
    private fun <T> sendParallel(
        nodeList: MutableList<Node>,
        packet: Packet<*>,
        parseGeneric: JSONParseType? = null
    ): Packet<T> {
        val resultList = mutableListOf<NetResponse<T>>()
        val asyncList = mutableListOf<Deferred<NetResponse<T>>>()
        logger.debug { "sendParallel start" }
        runBlocking {
            nodeList.forEach {
                asyncList.add(async(Dispatchers.IO) { NetResponse(send<T>(it, packet, parseGeneric)) })
            }
            asyncList.forEach {
                val answer = it.await()
                if (answer.data.type == PacketType.OK) {
                    if (resultList.contains(answer)) {
                        resultList[resultList.indexOf(answer)].weight++
                    } else resultList.add(answer)
                }
            }
        }
        logger.debug { "sendParallel $nodeList result\n${Jackson.writer.writeValueAsString(resultList)}" }
        // On a weight tie maxByOrNull keeps the earliest added answer, which follows node order,
        // not reply time. With no OK answer at all the result is an ERROR packet.
        val bestWeight = resultList.maxByOrNull { it.weight }
        return bestWeight?.data ?: Packet(PacketType.ERROR, NO_RESPONSE, null)
    }

    /**
     * Unlike sendParallel, this runs one node at a time, uses no parseGeneric, and counts ERROR
     * answers too. It filters them out only before choosing the heaviest.
     */
    private fun <T> sendAll(nodeList: MutableList<Node>, packet: Packet<*>): Packet<T> {

        val resultList = mutableListOf<NetResponse<T>>()

        nodeList.forEach {
            val answer = NetResponse(send<T>(it, packet))
            if (resultList.contains(answer)) {
                resultList[resultList.indexOf(answer)].weight++
            } else resultList.add(answer)
        }
        logger.trace { "sendAll $nodeList result\n$resultList" }
        val bestWeight = resultList.filter { it.data.type == PacketType.OK }.maxByOrNull {
            it.weight
        }

        return bestWeight?.data ?: Packet(PacketType.ERROR, NO_RESPONSE, null)
    }

    /**
     * Sends SYNC_CHAIN to every node in parallel and gathers the distinct usable chain summaries.
     * The winner is the summary with the largest blockCount, not the highest weight, so the weight
     * counted here appears only in the trace log. On equal blockCount, for example 10, 12 and 12,
     * the first 12 added wins. An empty node list or no usable answer returns null.
     */
    fun syncParallel(nodeList: MutableList<Node>): SyncChain? {
        logger.debug { "syncParallel send" }
        val packet = Packet(PacketType.SYNC_CHAIN, "", null)
        val resultList = mutableListOf<SyncResponse>()
        val asyncList = mutableListOf<Deferred<NetResponse<SyncChain>>>()
        runBlocking {
            nodeList.forEach {
                asyncList.add(async(Dispatchers.IO) { NetResponse(send<SyncChain>(it, packet, JSONParseType.SyncChain)) })
            }
            asyncList.forEach {
                val answer = it.await()
                if (answer.data.type == PacketType.OK) {
                    // An exception while wrapping or inspecting one answer is logged and skips
                    // only that answer, so the other nodes are still counted.
                    try {
                        if (answer.data.data != null) {
                            val syncResponse = SyncResponse(answer.data.data)
                            // only nodes that report a usable chain are counted
                            if (syncResponse.data.blockCount >= 0
                                && syncResponse.data.firstBlock != "NA"
                                && syncResponse.data.lastBlock != "NA"
                            ) {
                                if (!resultList.contains(syncResponse)) {
                                    resultList.add(syncResponse)
                                } else resultList[resultList.indexOf(syncResponse)].weight++
                            }
                        }
                    } catch (e: Exception) {
                        logger.error { "syncParallel - $e" }
                    }
                }
            }
        }
        logger.trace { "syncParallel $nodeList result\n$resultList" }
        logger.debug { "syncParallel result - ${resultList.maxByOrNull { it.data.blockCount }?.data}" }
        return resultList.maxByOrNull { it.data.blockCount }?.data
    }

    fun syncParallel(): SyncChain? {
        // Asks NetworkLogic for a node list with isRandom = true and count = 100 and syncs against
        // it.
        return syncParallel(NetworkLogic.getNodeList(isRandom = true, count = 100))
    }

    /**
     * Despite its name, this public overload runs the parallel weighted vote of sendParallel over
     * a node list requested with isRandom = true and count = 100, not the sequential private
     * sendAll.
     */
    fun <T> sendAll(packet: Packet<*>, parseGeneric: JSONParseType? = null): Packet<T> {
        return sendParallel(NetworkLogic.getNodeList(isRandom = true, count = 100), packet, parseGeneric)
    }

    private const val TIMEOUT = 20000
    /**
     * The same message is used by send, sendParallel and sendAll, so a caller cannot tell from it
     * which level produced the error.
     */
    private const val NO_RESPONSE = "no response from nodes"
    private const val zmq = false
}
