/*
 * Exposes the node's public HTTP endpoints. Apart from /getIPAddress, each endpoint binds its
 * query parameters or JSON body, passes them to a method on API and returns that APIResponse
 * unchanged. The read endpoints cover addresses, blocks, transactions, mempools, paged transaction
 * and referral lists, node info and the emission and multiplier tables. The three transaction
 * POSTs log the serialized request before delegating. The controller holds no state besides its
 * logger.
 */
package com.blockchain.controller

import com.blockchain.entity.Transaction
import com.blockchain.util.API
import com.blockchain.util.Jackson
import com.blockchain.util.request.CreateTXSimpleRequest
import com.blockchain.util.request.NewAddressRequest
import com.blockchain.util.response.APIResponse
import io.swagger.annotations.ApiOperation
import io.swagger.annotations.ApiParam
import mu.KotlinLogging
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import javax.servlet.http.HttpServletRequest

@RestController
class APIController {
    private val logger = KotlinLogging.logger {}

    /**
     * The request body is mandatory, so Spring rejects a request without one before API.newAddress
     * runs.
     */
    @PostMapping("/newAddress")
    fun newAddress(@RequestBody(required = true) request: NewAddressRequest): APIResponse = API.newAddress(request)

    @GetMapping("/getAddress")
    fun getAddress(@RequestParam(required = true) address: String,
                   @ApiParam("get emission and referral info")
                   @RequestParam(required = false, defaultValue = "true") moreInfo: Boolean): APIResponse = API.getAddress(address, moreInfo)

    @GetMapping("/validateAddress")
    fun validateAddress(@RequestParam(required = true) address: String,
                        @RequestParam(required = true) testSign: String): APIResponse = API.validateAddress(address, testSign)

    @GetMapping("/getBlock")
    fun getBlock(@RequestParam(required = true) hash: String): APIResponse = API.getBlock(hash)

    @GetMapping("/getBlockByNo")
    fun getBlockByNo(@RequestParam(required = true) no: Int): APIResponse = API.getBlockByNo(no)

    @GetMapping("/getFirstBlock")
    fun getFirstBlock(): APIResponse = API.getFirstBlock()

    @GetMapping("/getLastBlock")
    fun getLastBlock(): APIResponse = API.getLastBlock()

    @GetMapping("/getBlockCount")
    fun getBlockCount(): APIResponse = API.getBlockCount()

    @GetMapping("/getTransaction")
    fun getTransaction(@RequestParam(required = true) hash: String): APIResponse = API.getTransaction(hash)

    /**
     * TX_STATUS feeds the Swagger notes with the status codes these transaction endpoints can
     * report.
     */
    @ApiOperation(value = "Generate FSC TX", notes = TX_STATUS)
    @PostMapping("/sendPUBTransaction")
    fun generatePUBTransaction(@RequestBody(required = true) request: CreateTXSimpleRequest): APIResponse {
        // The whole request is serialized to JSON inside the log lambda, so that cost is paid only
        // when info logging is enabled.
        logger.info { "sendPUBTransaction request:\n${Jackson.writer.writeValueAsString(request)}" }
        // The /sendPUBTransaction path is served by the FSC generator in API.
        return API.generateFSCTransaction(request)
    }

    @ApiOperation(value = "Generate REF TX", notes = TX_STATUS)
    @PostMapping("/sendREFTransaction")
    fun generateREFTransaction(@RequestBody(required = true) request: CreateTXSimpleRequest): APIResponse {
        logger.info { "sendREFTransaction request:\n${Jackson.writer.writeValueAsString(request)}" }
        return API.generateREFTransaction(request)
    }

    @ApiOperation(value = "Send signed TX", notes = TX_STATUS)
    @PostMapping("/signTransaction")
    fun signAndSendTransaction(@RequestBody(required = true) tx: Transaction): APIResponse {
        logger.info { "signTransaction request:\n${Jackson.writer.writeValueAsString(tx)}" }
        return API.signAndSendTransaction(tx)
    }

    @GetMapping("/getTXMemPool")
    fun getTXMemPool(): APIResponse = API.getTXMemPool()

    @GetMapping("/getAddressMemPool")
    fun getAddressMemPool(): APIResponse = API.getAddressMemPool()

    /**
     * Although marked required, offset and count have defaults, which Spring treats as optional. A
     * bare call with only an address therefore asks API for offset 0 and count 25.
     */
    @GetMapping("/getTransactionList")
    fun getTransactionList(@RequestParam(required = true) address: String,
                           @RequestParam(required = true, defaultValue = "0") offset: Int,
                           @RequestParam(required = true, defaultValue = "25") count: Int): APIResponse = API.getTransactionList(address, offset, count)

    /**
     * These are the same paging defaults as getTransactionList: offset 0 and count 25 when
     * omitted.
     */
    @GetMapping("/getReferralList")
    fun getReferralList(@RequestParam(required = true) address: String,
                        @RequestParam(required = true, defaultValue = "0") offset: Int,
                        @RequestParam(required = true, defaultValue = "25") count: Int): APIResponse = API.getReferralList(address, offset, count)

    @ApiOperation(value = "Info about node parameters")
    @GetMapping("/info")
    fun getInfo(): APIResponse = API.getInfo()

    @GetMapping("/getIPAddress")
    fun getIPAddress(request: HttpServletRequest): APIResponse {
        // The address string is wrapped directly in APIResponse, and no call to API is made.
        return APIResponse(getRealIPAddress(request))
    }

    @GetMapping("/getEmissionTable")
    fun getEmissionTable(): APIResponse = API.getEmissionTable()

    @GetMapping("/getMultiplierTable")
    fun getMultiplierTable(): APIResponse = API.getMultiplierTable()

    // Prefers the proxy-supplied client address when present
    private fun getRealIPAddress(request: HttpServletRequest): String {
        // The X-FORWARDED-FOR value is returned exactly as sent. A chain of proxies therefore
        // yields the whole comma-separated list rather than one address. Header lookup in the
        // servlet API ignores case.
        return if (request.getHeader("X-FORWARDED-FOR") != null) {
            request.getHeader("X-FORWARDED-FOR")
        } else {
            request.remoteAddr
        }
    }

    companion object {
        /**
         * This is declared const so it can be used as an annotation argument. The codes run from 0
         * to 11, then 66 and 69.
         */
        private const val TX_STATUS = "statuses:\n" +
                "0 \"OK\"\n" +
                "1 \"Different address in input: 'input'\"\n" +
                "2 \"Address not qualified - FSC TX forbidden\"\n" +
                "3 \"Address not qualified - REF TX more than 1 REF forbidden\"\n" +
                "4 \"Address not qualified - destination address already reference\"\n" +
                "5 \"Address not found\"\n" +
                "6 \"'address' - address will exceed the maximum allowed balance, max refile = 'value'\")\n" +
                "7 \"Dest address not found\"\n" +
                "8 \"Empty out\"\n" +
                "9 \"Unknown wallet address or open transaction is not found yet\"\n" +
                "10 \"Sign not valid\"\n" +
                "11 \"Need signature\"\n" +
                "66 \"Not found\"\n" +
                "69 \"You are trying to send to the address of your wallet\""
    }
}
