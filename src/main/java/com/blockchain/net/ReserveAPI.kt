/*
 * Wraps a node's HTTP API as a singleton of blocking calls. Each endpoint method picks a node
 * through genBaseUrl and sends either a GET with query parameters (sendGet) or a POST with a JSON
 * body (sendPost). It then deserializes the returned text into an APIResponse with the shared
 * Jackson mapper. When the transport returns null because the status was outside 200..201, the
 * method substitutes an APIResponse with code 10 and a "Node not yet synchronized" message. Apart
 * from the logger and the node list read from Constants, calls share no state.
 */
package com.blockchain.net

import com.blockchain.chain.Constants
import com.blockchain.entity.Transaction
import com.blockchain.util.Jackson
import com.blockchain.util.request.CreateTXSimpleRequest
import com.blockchain.util.request.NewAddressRequest
import com.blockchain.util.response.APIResponse
import com.fasterxml.jackson.module.kotlin.readValue
import mu.KotlinLogging
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object ReserveAPI {

    private val logger = KotlinLogging.logger {}

    fun newAddress(request: NewAddressRequest): APIResponse {
        val rq = Jackson.writer.writeValueAsString(request)
        val resp =sendPost(genBaseUrl(), "/newAddress", rq)
        // readValue infers APIResponse from the function's return type. An IOException thrown
        // while connecting or reading propagates to the caller instead of producing the code-10
        // fallback.
        return resp?.let { Jackson.mapper.readValue(it) } ?: APIResponse(null, 10,
            "Node not yet synchronized" )
    }

    fun getAddress(address: String, moreInfo: Boolean): APIResponse{
        // The boolean travels as the text "true" or "false", because every query value must be a
        // String.
        val resp =sendGet(genBaseUrl(), "/getAddress", mapOf("address" to address, "moreInfo" to moreInfo.toString()))
        return resp?.let { Jackson.mapper.readValue(it) } ?: APIResponse(null, 10,
            "Node not yet synchronized")
    }

    fun validateAddress(address: String, testSign: String): APIResponse{
        val resp =sendGet(genBaseUrl(), "/validateAddress", mapOf("address" to address, "testSign" to testSign))
        return resp?.let { Jackson.mapper.readValue(it) } ?: APIResponse(null, 10,
            "Node not yet synchronized")
    }

    fun getBlock(hash: String): APIResponse{
        val resp =sendGet(genBaseUrl(), "/getBlock", mapOf("hash" to hash))
        return resp?.let { Jackson.mapper.readValue(it) } ?: APIResponse(null, 10,
            "Node not yet synchronized")
    }

    fun getBlockByNo(no: Int): APIResponse{
        // For example, no = 5 produces the path "/getBlockByNo?no=5".
        val resp =sendGet(genBaseUrl(), "/getBlockByNo", mapOf("no" to no.toString()))
        return resp?.let { Jackson.mapper.readValue(it) } ?: APIResponse(null, 10,
            "Node not yet synchronized")
    }

    fun getFirstBlock(): APIResponse{
        // An empty map makes mapToRequestParam return "", so the URL is the base followed by the
        // path alone.
        val resp =sendGet(genBaseUrl(), "/getFirstBlock", mapOf())
        return resp?.let { Jackson.mapper.readValue(it) } ?: APIResponse(null, 10,
            "Node not yet synchronized")
    }

    fun getLastBlock(): APIResponse{
        val resp =sendGet(genBaseUrl(), "/getLastBlock", mapOf())
        return resp?.let { Jackson.mapper.readValue(it) } ?: APIResponse(null, 10,
            "Node not yet synchronized")
    }

    fun getBlockCount(): APIResponse{
        val resp =sendGet(genBaseUrl(), "/getBlockCount", mapOf())
        return resp?.let { Jackson.mapper.readValue(it) } ?: APIResponse(null, 10,
            "Node not yet synchronized")
    }

    fun getTransaction(hash: String): APIResponse{
        val resp =sendGet(genBaseUrl(), "/getTransaction", mapOf("hash" to hash))
        return resp?.let { Jackson.mapper.readValue(it) } ?: APIResponse(null, 10,
            "Node not yet synchronized")
    }

    fun generateFSCTransaction(request: CreateTXSimpleRequest): APIResponse{
        val rq = Jackson.writer.writeValueAsString(request)
        val resp =sendPost(genBaseUrl(), "/sendPUBTransaction", rq)
        return resp?.let { Jackson.mapper.readValue(it) } ?: APIResponse(null, 10,
            "Node not yet synchronized")
    }

    /**
     * Takes the same request type as generateFSCTransaction and differs only in the path it posts
     * to.
     */
    fun generateREFTransaction(request: CreateTXSimpleRequest): APIResponse{
        val rq = Jackson.writer.writeValueAsString(request)
        val resp =sendPost(genBaseUrl(), "/sendREFTransaction", rq)
        return resp?.let { Jackson.mapper.readValue(it) } ?: APIResponse(null, 10,
            "Node not yet synchronized")
    }

    fun signAndSendTransaction(tx: Transaction): APIResponse{
        // The whole Transaction entity is serialized as the POST body.
        val rq = Jackson.writer.writeValueAsString(tx)
        val resp =sendPost(genBaseUrl(), "/signTransaction", rq)
        return resp?.let { Jackson.mapper.readValue(it) } ?: APIResponse(null, 10,
            "Node not yet synchronized")
    }

    fun getTXMemPool(): APIResponse{
        val resp =sendGet(genBaseUrl(), "/getTXMemPool", mapOf())
        return resp?.let { Jackson.mapper.readValue(it) } ?: APIResponse(null, 10,
            "Node not yet synchronized")
    }

    fun getAddressMemPool(): APIResponse{
        val resp =sendGet(genBaseUrl(), "/getAddressMemPool", mapOf())
        return resp?.let { Jackson.mapper.readValue(it) } ?: APIResponse(null, 10,
            "Node not yet synchronized")
    }

    fun getTransactionList(address: String, offset: Int, count: Int): APIResponse{
        // mapOf keeps insertion order, so address "A", offset 0 and count 10 produce
        // "?address=A&offset=0&count=10". Offset and count are forwarded without checks.
        val resp =sendGet(genBaseUrl(), "/getTransactionList", mapOf(
            "address" to address, "offset" to offset.toString(), "count" to count.toString()))
        return resp?.let { Jackson.mapper.readValue(it) } ?: APIResponse(null, 10,
            "Node not yet synchronized")
    }

    fun getReferralList(address: String, offset: Int, count: Int): APIResponse{
        val resp =sendGet(genBaseUrl(), "/getReferralList", mapOf(
            "address" to address, "offset" to offset.toString(), "count" to count.toString()))
        return resp?.let { Jackson.mapper.readValue(it) } ?: APIResponse(null, 10,
            "Node not yet synchronized")
    }

    fun getInfo(): APIResponse{
        val resp =sendGet(genBaseUrl(), "/getInfo", mapOf())
        return resp?.let { Jackson.mapper.readValue(it) } ?: APIResponse(null, 10,
            "Node not yet synchronized")
    }

    fun sendPost(
        baseURL: String,
        method: String,
        message: String?,
        params: Map<String, String> = emptyMap(),
        connectTimeout: Int = 30000,
        readTimeout: Int = 30000,
        contentType: String = "application/json"
    ): String?{
        // Any params are appended to the URL as a query string even for POST, next to the body.
        val url = URL(baseURL + method + mapToRequestParam(params))
        with(url.openConnection() as HttpURLConnection) {
            requestMethod = "POST"
            this.connectTimeout = connectTimeout
            this.readTimeout = readTimeout

            // The encoding is sent as a separate "charset" header. The Content-Type value itself
            // carries no charset parameter.
            setRequestProperty("charset", "utf-8")
            setRequestProperty("Content-Type", contentType)

            if (message != null) {
                val postData: ByteArray = message.toByteArray(StandardCharsets.UTF_8)
                // doOutput has to be set before outputStream is requested, otherwise
                // HttpURLConnection refuses to open it for writing.
                doOutput = true
                setRequestProperty("Content-length", postData.size.toString())
                try {
                    val outputStream = DataOutputStream(this.outputStream)
                    outputStream.write(postData)
                    outputStream.flush()
                } catch (exception: Exception) {
                    // A write failure is only logged and not rethrown, so execution continues to
                    // read the response code below.
                    logger.error { "sendPost - error - $exception on send message:\n${message}" }
                }
            }

            // Reading responseCode sends the request if it has not been sent yet. Only 200 and 201
            // count as success, so a 204 or 404, for example, logs a warning and returns null.
            if (this.responseCode in 200..201) {
                BufferedReader(InputStreamReader(this.inputStream, StandardCharsets.UTF_8)).use {
                    // readLine strips line terminators, so a body of "{" and "\"a\":1}" on two
                    // lines comes back as "{\"a\":1}". This suits JSON but loses newlines inside
                    // the text.
                    val response = StringBuffer()

                    var inputLine = it.readLine()
                    while (inputLine != null) {
                        response.append(inputLine)
                        inputLine = it.readLine()
                    }
                    logger.debug { "Request to URL ${url} success\nmessage: $message\nresponse: $response" }

                    // Returning from inside use closes the reader before the value leaves the
                    // function.
                    return response.toString()
                }
            } else {
                logger.warn { "Request to URL ${url} not success. status - ${this.responseCode}" }
                return null
            }
        }
    }

    fun sendGet(
        baseURL: String,
        method: String,
        params: Map<String, String>,
        connectTimeout: Int = 300000,
        readTimeout: Int = 300000,
        contentType: String = "application/json"
    ): String?{
        val url = URL(baseURL + method + mapToRequestParam(params))
        with(url.openConnection() as HttpURLConnection) {
            requestMethod = "GET"
            this.connectTimeout = connectTimeout
            this.readTimeout = readTimeout
            setRequestProperty("charset", "utf-8")
            setRequestProperty("Content-Type", contentType)
            // No body is written, so this check is what actually triggers the request. It applies
            // the same 200..201 rule as sendPost.
            if (this.responseCode in 200..201) {
                BufferedReader(InputStreamReader(this.inputStream, StandardCharsets.UTF_8)).use {
                    val response = StringBuffer()

                    var inputLine = it.readLine()
                    while (inputLine != null) {
                        response.append(inputLine)
                        inputLine = it.readLine()
                    }
                    logger.debug { "Request to URL ${url} success\nresponse: $response" }

                    return response.toString()
                }
            } else {
                logger.warn { "Request to URL ${url} not success. status - ${this.responseCode}" }
                return null
            }
        }
    }

    /**
     * Builds the query string in the map's iteration order, putting "?" before the first pair and
     * "&" before each later one. Keys and values are form-encoded as UTF-8, so {"hash" to "a b"}
     * becomes "?hash=a+b". An empty map yields "".
     */
    private fun mapToRequestParam(params: Map<String, String>): String {
        val reqParam = StringBuilder()
        for ((key, value) in params) {
            if (reqParam.isEmpty())
                reqParam.append("?")
            else
                reqParam.append("&")
            reqParam.append(
                URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
            )
        }
        return reqParam.toString()
    }

    // Picks one of the configured initial nodes at random
    fun genBaseUrl(): String {
        // shuffled returns a shuffled copy, so Constants.initNode itself is not reordered. Each
        // call draws independently, so consecutive requests may reach different nodes. An empty
        // node list makes the [0] access throw IndexOutOfBoundsException.
        val node = Constants.initNode.shuffled().take(1)[0]
        // The scheme is always plain http, with the host taken from address and the port from
        // httpPort.
        return "http://${node.address}:${node.httpPort}"
    }
}
