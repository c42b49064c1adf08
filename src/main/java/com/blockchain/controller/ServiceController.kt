/*
 * Serves the HTTP API under /service, handing each request to the chain, address, transaction and
 * network logic objects and wrapping results in APIResponse. The /get endpoint picks a lookup by
 * the length of the hash alone and answers code 1 with "not found" or "wrong hash" when nothing
 * fits. The other endpoints run network checks, syncs, pings and clears. Those returning nothing
 * give an empty body, and /checkChain reports only through the log. No state is kept here besides
 * the logger.
 */
package com.blockchain.controller

import com.blockchain.chain.AddressLogic
import com.blockchain.chain.BlockLogic
import com.blockchain.chain.Constants
import com.blockchain.chain.NetworkLogic
import com.blockchain.chain.TransactionLogic
import com.blockchain.util.API
import com.blockchain.util.Util
import com.blockchain.util.response.APIResponse
import com.blockchain.util.response.AddressResponse
import com.blockchain.util.response.BlockResponse
import com.blockchain.util.response.TransactionResponse
import mu.KotlinLogging
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/service")
class ServiceController {
    private val logger = KotlinLogging.logger {}

    @GetMapping("/get")
    fun universalGet(@RequestParam(required = true) hash: String): APIResponse {
        // the hash length tells block (75), address (64) and transaction (74) apart
        return when (hash.length) {
            // A 75-character hash goes only to BlockLogic, so a hash of another kind but the same
            // length is looked up as a block and ends in "not found".
            BlockLogic.BLOCK_HASH_LENGTH -> {
                val result = BlockLogic.get(hash)
                if (result != null) APIResponse(data = BlockResponse(result)) else APIResponse(null, 1, "not found")
            }
            AddressLogic.ADDRESS_HASH_LENGTH -> {
                val result = AddressLogic.get(hash)
                // The stored address string from the record, not the request hash, feeds both
                // extra lookups, and the final true flag is passed to AddressResponse as is.
                if (result != null) {
                    val addressInfo = AddressLogic.checkAddress(result.address)
                    val referralInfo = AddressLogic.getReferralInfo(result.address)
                    APIResponse(data = AddressResponse(result, addressInfo, referralInfo, true))
                }
                else APIResponse(null, 1, "not found")
            }
            TransactionLogic.TX_HASH_LENGTH -> {
                val result = TransactionLogic.get(hash)
                if (result != null) APIResponse(data = TransactionResponse(result)) else APIResponse(null, 1, "not found")
            }
            else -> APIResponse(null, 1, "wrong hash")
        }
    }

    @GetMapping("/getNodeList")
    fun getNodeList(@RequestParam(required = false, defaultValue = "false") natFree: Boolean): APIResponse {
        // natFree defaults to false when the parameter is absent, and the second argument is fixed
        // at 10000 for every call.
        val nodeList = NetworkLogic.getNodeList(natFree, 10000)
        return APIResponse(nodeList)
    }

    @GetMapping("/getThisNode")
    fun getThisNode(): APIResponse {
        return APIResponse(NetworkLogic.thisNode)
    }

    @GetMapping("/syncChain")
    fun syncChain() {
        NetworkLogic.sendSyncChain()
    }

    @GetMapping("/syncNodes")
    fun syncNodes() {
        NetworkLogic.sendSyncNodes()
    }

    @GetMapping("/checkNodes")
    fun checkNodes() {
        API.checkNodeList()
    }

    @GetMapping("/checkChain")
    fun checkChain(): String {
        // The outcome of the check is not returned; the caller always gets this fixed text.
        NetworkLogic.checkChain()
        return "result in log"
    }

    @GetMapping("/getNodeAddresses")
    fun getNodeAddresses(): String {
        // IPv4 and IPv6 lists are joined by a newline into plain text, not wrapped in APIResponse.
        return Util.getIP4AddressList().toString() + "\n" + Util.getIP6AddressList().toString()
    }

    @GetMapping("/voteCount")
    fun voteCount(): String {
        return NetworkLogic.voteCount()
    }

    @GetMapping("/ping")
    fun ping(): APIResponse {
        // Indexes 0 to 2 are read directly, so initNode needs at least three entries; each ping
        // runs one after another, and the combined text is both logged and returned.
        val result1 = NetworkLogic.ping(Constants.initNode[0])
        val result2 = NetworkLogic.ping(Constants.initNode[1])
        val result3 = NetworkLogic.ping(Constants.initNode[2])
        val str = "ping initNode 1 - $result1\nping initNode 2 - $result2\nping initNode 3 - $result3"
        logger.info { str }
        return APIResponse(data = str)
    }

    @GetMapping("/checkAddress")
    fun checkAddress(@RequestParam(required = true) hash: String): APIResponse {
        // The hash goes straight to checkAddress without the length check that /get applies.
        val info = AddressLogic.checkAddress(hash)
        return APIResponse(data = info)
    }

    @GetMapping("/clearChain")
    fun clearChain(): APIResponse {
        NetworkLogic.clearChain()
        // Each clear endpoint returns null data once its call has returned; a thrown exception
        // skips this response.
        return APIResponse(null)
    }

    @GetMapping("/clearNodes")
    fun clearNodes(): APIResponse {
        NetworkLogic.clearNodes()
        return APIResponse(null)
    }

    @GetMapping("/clearCache")
    fun clearCache(): APIResponse {
        AddressLogic.clearCache()
        return APIResponse(null)
    }

    @GetMapping("/clearTXMemPool")
    fun clearTXMemPool(): APIResponse {
        NetworkLogic.clearTXMemPool()
        return APIResponse(null)
    }
}
