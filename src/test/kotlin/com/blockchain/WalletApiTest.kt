/*
 * Exercises the wallet HTTP API against the shared node: address creation and validation, block
 * and transaction lookups, a REF transfer from request to confirmation, REF_INIT for several new
 * addresses, the limits on an unqualified sender and the emission and multiplier tiers. Funded
 * addresses come from twoFundedAddresses: one block takes their REF_INIT and four more confirm it.
 * A transfer is built unsigned by /send...Transaction, signed by the client over its hash, handed
 * to /signTransaction into the mem pool, put in the next block and confirmed four blocks later.
 */
package com.blockchain

import com.blockchain.chain.AddressLogic
import com.blockchain.chain.BlockLogic
import com.blockchain.chain.Constants
import com.blockchain.chain.SecureLogic
import com.blockchain.chain.TransactionLogic
import com.blockchain.entity.Transaction
import com.blockchain.entity.TXType
import com.blockchain.util.Jackson
import com.fasterxml.jackson.databind.JsonNode
import java.math.BigDecimal
import java.util.Calendar
import kotlin.math.pow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod

class WalletApiTest : NodeTestBase() {

    /** A GET whose query values ({0}, {1}, ...) are URL-encoded, as Base64 signatures need. */
    private fun getEncoded(path: String, vararg values: String): JsonNode =
        Jackson.mapper.readTree(rest.getForObject(path, String::class.java, *values))

    /**
     * Builds a send request with one output; kind picks the REF or PUB operation.
     */
    private fun send(kind: String, from: String, to: String, value: Number) =
        post("/send${kind}Transaction", mapOf("address" to from, "outputs" to listOf(mapOf("address" to to, "value" to value))))

    /** Two addresses with their REF_INIT confirmed: 10 REF each. */
    private fun twoFundedAddresses(): List<Pair<String, java.security.KeyPair>> {
        // The first block takes both REF_INITs and the next four confirm them.
        val addresses = listOf(newAddress(), newAddress())
        generateBlock()
        repeat(4) { generateBlock() }
        return addresses
    }

    @Test
    fun `new, get and validate an address`() {
        val (address, keys) = newAddress()
        val publicKey = SecureLogic.encode(keys.public.encoded)
        // The address is a 64-character hash; the key is 216 characters for a 1024-bit key.
        assertEquals(64 to 216, address.length to publicKey.length)
        assertEquals("Address already exist", post("/newAddress", mapOf("address" to address, "publicKey" to publicKey))["desc"].asText())
        // A truncated address, and a reversed address with a shortened key, are both refused.
        assertEquals("Address not valid", post("/newAddress", mapOf("address" to address.drop(1), "publicKey" to publicKey))["desc"].asText())
        assertEquals("Address not valid", post("/newAddress", mapOf("address" to address.reversed(), "publicKey" to publicKey.drop(1)))["desc"].asText())

        val info = get("/getAddress?address=$address")["data"]
        // A new address is not qualified and its emission multiplier is 1; moreInfo=false leaves
        // the multiplier out.
        assertEquals(address to false, info["address"].asText() to info["qualified"].asBoolean())
        assertEquals(BigDecimal.ONE, info["emissionMultiplier"].decimalValue())
        assertTrue(get("/getAddress?address=$address&moreInfo=false")["data"]["emissionMultiplier"].isNull)
        assertEquals("not found", get("/getAddress?address=${address.reversed()}")["desc"].asText())
        assertEquals("Address not valid", get("/getAddress?address=x")["desc"].asText())

        // Signs a fixed string with the owner's key and with an unrelated key; validateAddress
        // answers code 0 for the first and 1 for the second.
        val right = SecureLogic.signString("stringForSign", keys.private)
        val wrong = SecureLogic.signString("stringForSign", SecureLogic.genKeyPair().private)
        assertEquals(0, getEncoded("/validateAddress?address={0}&testSign={1}", address, right)["code"].asInt())
        assertEquals(1, getEncoded("/validateAddress?address={0}&testSign={1}", address, wrong)["code"].asInt())
    }

    @Test
    fun `blocks, transactions, mem pools, lists and node info`() {
        val (address, _) = newAddress()
        // A new address waits in the address mem pool until the next block.
        assertTrue(get("/getAddressMemPool")["data"].any { it.asText() == address })
        val no = generateBlock()
        val block = BlockLogic.lastBlock!!
        val tx = block.transaction.map { TransactionLogic.get(it)!! }.single { it.outAddress == listOf(address) }

        assertEquals(block.hash, get("/getBlock?hash=${block.hash}")["data"]["hash"].asText())
        // A transaction hash is refused as a block hash, and a block hash as a transaction hash
        // below.
        assertEquals("hash not valid", get("/getBlock?hash=${tx.hash}")["desc"].asText())
        assertEquals(block.hash, get("/getBlockByNo?no=$no")["data"]["hash"].asText())
        // A number past the last block is not found; a negative number is not valid.
        assertEquals("not found", get("/getBlockByNo?no=${no + 1}")["desc"].asText())
        assertEquals("no not valid", get("/getBlockByNo?no=-1")["desc"].asText())
        assertEquals(BlockLogic.get(0)!!.hash, get("/getFirstBlock")["data"].asText())
        assertEquals(block.hash, get("/getLastBlock")["data"].asText())
        assertEquals(no, get("/getBlockCount")["data"].asInt())

        val txAnswer = get("/getTransaction?hash=${tx.hash}")["data"]
        assertEquals(listOf("REF_INIT", "REF", block.hash), listOf("type", "coin", "block").map { txAnswer[it].asText() })
        assertEquals("hash not valid", get("/getTransaction?hash=${block.hash}")["desc"].asText())
        assertFalse(get("/getTXMemPool")["data"].any { it.asText() == tx.hash })
        assertEquals(listOf(tx.hash), get("/getTransactionList?address=$address")["data"].map { it["hash"].asText() })
        assertEquals(0, get("/getReferralList?address=$address")["data"].size())

        assertEquals(no, get("/info")["data"]["localBlockCount"].asInt())
        // The test client calls from loopback; with X-Forwarded-For set, the header's address is
        // answered instead.
        assertEquals("127.0.0.1", get("/getIPAddress")["data"].asText())
        val headers = HttpHeaders()
        headers.set("X-Forwarded-For", "198.51.100.7")
        val forwarded = rest.exchange("/getIPAddress", HttpMethod.GET, HttpEntity<Any>(headers), String::class.java).body
        assertEquals("198.51.100.7", Jackson.mapper.readTree(forwarded)["data"].asText())
    }

    @Test
    fun `a transaction from start to end`() {
        val (a, b) = twoFundedAddresses()
        val tx = Jackson.mapper.treeToValue(send("REF", a.first, b.first, 1)["data"], Transaction::class.java)
        // Trace: a holds 10 REF and sends 1, so the outputs are 1 to b and 9 back to a;
        // stripTrailingZeros makes the comparison ignore scale.
        assertEquals(listOf(b.first to BigDecimal.ONE, a.first to BigDecimal.valueOf(9)),
            tx.outputs.map { it.address to it.value.stripTrailingZeros() })

        // Without a signature the transaction is refused with code 11; signed over its hash with
        // a's key it is accepted.
        assertEquals(11, post("/signTransaction", tx)["code"].asInt())
        val signed = tx.copy(sign = SecureLogic.signString(tx.hash, a.second.private))
        assertEquals(0, post("/signTransaction", signed)["code"].asInt())
        assertTrue(tx.hash in TransactionLogic.memPool)
        // Before the next block the sender's REF already counts the pooled transaction.
        assertEquals(9, get("/getAddress?address=${a.first}")["data"]["ref"].asInt())

        generateBlock()
        assertTrue(tx.hash in BlockLogic.lastBlock!!.transaction)
        repeat(4) { generateBlock() }
        assertTrue(TransactionLogic.get(tx.hash)!!.isConfirmed())
        // Each output address, the sender's change included, gets its REF_TRANS of 1 REF into FSC.
        val (aInfo, bInfo) = listOf(a, b).map { get("/getAddress?address=${it.first}")["data"] }
        // Trace: a has 10 - 1 sent - 1 moved to FSC = 8 REF and balance 1; b has 10 + 1 - 1 = 10
        // REF and balance 1.
        assertEquals(listOf(8 to 1, 10 to 1), listOf(aInfo, bInfo).map { it["ref"].asInt() to it["balance"].asInt() })
        // After the transfer b is listed as a's referral.
        assertEquals(listOf(b.first), get("/getReferralList?address=${a.first}")["data"].map { it["address"].asText() })

        repeat(4) { generateBlock() }
        val fsc = send("PUB", b.first, a.first, 1)
        // After four more blocks a PUB send from b answers code 2 with b as its first input.
        assertEquals(2 to b.first, fsc["code"].asInt() to fsc["data"]["inputs"][0]["address"].asText())
    }

    @Test
    fun `several new addresses in one block each get their REF_INIT of 10 and can send`() {
        val addresses = List(3) { newAddress() }
        generateBlock()
        val refInits = BlockLogic.lastBlock!!.transaction.map { TransactionLogic.get(it)!! }.filter { it.type == TXType.REF_INIT }
        // Each of the three addresses has one REF_INIT of 10; sorting by address makes the
        // comparison independent of order.
        assertEquals(addresses.map { it.first to 10 }.sortedBy { it.first },
            refInits.map { it.outAddress.single() to it.outputs.single().value.toInt() }.sortedBy { it.first })
        // A second REF_INIT for one address is refused while the first waits in the mem pool.
        val (first, second) = listOf(BigDecimal.TEN, BigDecimal.ONE).map { TransactionLogic.generateRefInitTX(addresses[0].first, it).hash }
        assertEquals(listOf(true, false), listOf(first, second).map { it in TransactionLogic.memPool })

        repeat(4) { generateBlock() }
        // Once confirmed, each address sends 1 REF to a fresh address with its own signature, and
        // the next block takes all three.
        val sent = addresses.map { (from, keys) ->
            assertEquals(10, get("/getAddress?address=$from")["data"]["ref"].asInt())
            val tx = Jackson.mapper.treeToValue(send("REF", from, newAddress().first, 1)["data"], Transaction::class.java)
            assertEquals(0, post("/signTransaction", tx.copy(sign = SecureLogic.signString(tx.hash, keys.private)))["code"].asInt())
            tx.hash
        }
        generateBlock()
        assertTrue(BlockLogic.lastBlock!!.transaction.containsAll(sent))
    }

    @Test
    fun `an unqualified address may send at most 1 REF to an existing address, an ASS address more`() {
        val (a, b) = twoFundedAddresses()
        // Unqualified a is refused 2 REF to b (code 3) and 1 REF to an unknown address (code 5),
        // but may send 1.0 REF to b.
        assertEquals(3, send("REF", a.first, b.first, 2)["code"].asInt())
        assertEquals(5, send("REF", a.first, b.first.reversed(), 1)["code"].asInt())
        assertEquals(0, send("REF", a.first, b.first, 1.0)["code"].asInt())
        // Listing a in Constants.ASS lifts the limit; it is removed in finally since the set is
        // shared with other tests.
        Constants.ASS += a.first
        try {
            assertEquals(0, send("REF", a.first, b.first, 2)["code"].asInt())
        } finally {
            Constants.ASS -= a.first
        }
    }

    @Test
    fun `emission percent and multiplier tiers`() {
        // m = 2 to the power of the years since 2020; the tier bounds scale with it, so with m = 4
        // the first multiplier tier runs from 0 to 3999.
        val m = 2.0.pow(Calendar.getInstance().get(Calendar.YEAR) - 2020).toLong()
        val multipliers = get("/getMultiplierTable")["data"]
        val emission = get("/getEmissionTable")["data"]
        assertEquals(listOf(0L, 1_000 * m - 1), listOf("from", "to").map { multipliers[0][it].asLong() })
        assertEquals(100_000_000 * m, multipliers.last()["from"].asLong())
        assertEquals(500_000 * m, emission.last()["from"].asLong())

        val boundary = BigDecimal.valueOf(1_000 * m)
        // At 1000·m the multiplier becomes 2 at level 1, one below it is 1 at level 0; the
        // emission percent is 0 below 10·m and 0.001 at level 1 from 10·m.
        assertEquals(BigDecimal.valueOf(2L) to 1, AddressLogic.getEmissionMultiplier(boundary) to AddressLogic.getMultiplierLevel(boundary))
        val below = boundary - BigDecimal.ONE
        assertEquals(BigDecimal.ONE to 0, AddressLogic.getEmissionMultiplier(below) to AddressLogic.getMultiplierLevel(below))
        assertEquals(BigDecimal.ZERO, AddressLogic.getEmissionPercent(BigDecimal.valueOf(10 * m - 1)))
        assertEquals(BigDecimal.valueOf(0.001) to 1, AddressLogic.getEmissionPercent(BigDecimal.valueOf(10 * m)) to AddressLogic.getEmissionLevel(BigDecimal.valueOf(10 * m)))
    }
}
