/*
 * Answers requests over a ZeroMQ reply socket bound to this node's port, on a thread started after
 * Spring builds the component. Each received string goes to NetworkAPI.processing, and the result
 * is sent back.
 */
package com.blockchain.net

import com.blockchain.chain.NetworkAPI
import com.blockchain.chain.NetworkLogic
import mu.KotlinLogging
import org.springframework.stereotype.Component
import org.zeromq.ZContext
import org.zeromq.ZMQ
import javax.annotation.PostConstruct

@Component
class ZMQServer: Runnable {
    private val logger = KotlinLogging.logger {}
    private val TIMEOUT = 20000

    val node = NetworkLogic.thisNode

    @PostConstruct
    fun runServer() {
        // The thread runs a new ZMQServer instance, not this bean, but its node also comes from
        // NetworkLogic.thisNode.
        Thread(ZMQServer(), "zmqserver").start()
        logger.info{ "ZMQServer is running:\n$node" }
    }

    override fun run() {
        ZContext().use {
            val socket = it.createSocket(ZMQ.REP)
            socket.bind("tcp://*:${node.port}")
            // A REP socket needs strict receive-then-send alternation, so each request is answered
            // before the next is read.
            while (true) {
                val request = socket.recvStr(0)
                logger.debug { "server receive- $request" }
                socket.send(NetworkAPI.processing(request))
            }
        }
    }
}
