/*
 * Helpers for SHA-256 hashing and for finding this machine's IP address, either from local
 * non-loopback interfaces or as reported by peers. The remote lookups call each node's
 * getIPAddress endpoint on port 44557, skip nodes that fail, and return one reply at random.
 */
package com.blockchain.util

import com.blockchain.chain.Constants
import com.blockchain.chain.NetworkLogic
import com.blockchain.util.response.APIResponse
import com.fasterxml.jackson.module.kotlin.readValue
import mu.KotlinLogging
import java.net.NetworkInterface
import java.net.URL
import java.security.MessageDigest
import java.util.Collections

object Util {
    private val logger = KotlinLogging.logger { }

    fun hash(s: String): String {
        val bytes = s.toByteArray()
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits, with negative bytes treated as unsigned, so
        // the result is always 64 characters. For example, 0x0a appends "0a" and -1 appends "ff".
        return digest.fold("", { str, it -> str + "%02x".format(it) })
    }

    fun getAddress(): String {
        return Collections.list(NetworkInterface.getNetworkInterfaces()).flatMap({ networkInterface ->
            Collections.list(networkInterface.inetAddresses)
                .filter({ it.address.size == 4 })
                .filter({ !it.isLoopbackAddress })
                .map({ it.hostAddress })
        }).let {
            // Returns the first match in interface enumeration order, or the fixed fallback when
            // the machine has no non-loopback IPv4 address.
            if (it.isNotEmpty()) {
                it[0]
            } else {
                "8.8.8.8"
            }
        }
    }

    fun getIP4AddressList(): List<String> {
        return Collections.list(NetworkInterface.getNetworkInterfaces()).flatMap({ networkInterface ->
            Collections.list(networkInterface.inetAddresses)
                .filter({ it.address.size == 4 })
                .filter({ !it.isLoopbackAddress })
                .map({ it.hostAddress })
        })
    }

    fun getIP6AddressList(): List<String> {
        return Collections.list(NetworkInterface.getNetworkInterfaces()).flatMap({ networkInterface ->
            Collections.list(networkInterface.inetAddresses)
                .filter({ it.address.size == 16 })
                .filter({ !it.isLoopbackAddress })
                .map({ it.hostAddress })
        })
    }

    fun getIPFromNet(): String? {
        val nodes = NetworkLogic.getNodeList(true, 3)
        val result = ArrayList<String>()
        nodes.forEach {
            try {
                val url = URL("http://${it.address}:44557/getIPAddress")
                val response = url.readBytes().toString(Charsets.UTF_8)
                val data = Jackson.mapper.readValue<APIResponse>(response)
                result.add(data.data as String)
            } catch (e: Exception) {
            }
        }
        if (result.isNotEmpty()) {
            // Shuffling and then taking index 0 picks one reply at random, so peers that disagree
            // can give different answers on each call.
            result.shuffle()
            return result[0]
        } else {
            return null
        }
    }

    fun getIPFromInitNode(): String? {
        // Same lookup as getIPFromNet, but it asks the fixed initial nodes from Constants instead
        // of the NetworkLogic node list.
        val nodes = Constants.initNode
        val result = ArrayList<String>()
        nodes.forEach {
            try {
                val url = URL("http://${it.address}:44557/getIPAddress")
                val response = url.readBytes().toString(Charsets.UTF_8)
                val data = Jackson.mapper.readValue<APIResponse>(response)
                result.add(data.data as String)
            } catch (e: Exception) {
            }
        }
        if (result.isNotEmpty()) {
            result.shuffle()
            return result[0]
        } else {
            return null
        }
    }

}
