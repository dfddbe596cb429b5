/*
 * These tests drive SubscriptionRegistry directly against one local callback server. The server
 * logs each request as method, SEQ header and body, and it answers with the mutable status. The
 * tests cover expiry and renewal, eviction beyond 32 subscriptions, event ordering with SEQ
 * numbering and duplicate suppression, and dropping a subscriber after repeated failed deliveries.
 * Delivery happens off the test thread, so assertions wait with awaitReceived, and every test ends
 * by shutting the registry down and stopping the callback.
 */
package io.torsara.app

import io.torsara.LAN_HOST
import io.torsara.reply
import io.torsara.serve
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SubscriptionRegistryTest {
    private val registry = SubscriptionRegistry()
    private val received = CopyOnWriteArrayList<String>()
    /**
     * The handler reads status on every request, so assigning it before publishing changes how
     * each later delivery is answered.
     */
    private var status = 200
    private val callback = serve {
        // A request without a SEQ header is logged with "null" in its place.
        received.add("${it.requestMethod} ${it.requestHeaders.getFirst("SEQ")} ${it.requestBody.readBytes().decodeToString()}")
        it.reply(status)
    }
    private val callbackUrl = "http://$LAN_HOST:${callback.address.port}/cb"

    @After
    fun stop() {
        registry.shutdown()
        callback.stop(0)
    }

    private fun awaitReceived(count: Int) {
        val end = System.currentTimeMillis() + 5_000
        // Polls every 10 ms and throws IllegalStateException("timed out") if count entries have
        // not arrived within 5 s.
        while (received.size < count) check(System.currentTimeMillis() < end) { "timed out" }.also { Thread.sleep(10) }
    }

    @Test
    fun `subscriptions expire unless renewed, and unsubscribe ends them`() {
        // A zero-second subscription has already expired when renewed, so renew returns false.
        assertFalse(registry.renew(registry.subscribe("avt", listOf(callbackUrl), 0), 300))
        val sid = registry.subscribe("avt", listOf(callbackUrl), 1)
        assertTrue(registry.renew(sid, 300))
        // This sleep outlasts the original 1 s timeout. The renewal to 300 s just before it is
        // what keeps the SID alive.
        Thread.sleep(1_100)
        assertTrue(registry.renew(sid, 300))
        assertTrue(registry.unsubscribe(sid))
        assertFalse(registry.unsubscribe(sid))
    }

    @Test
    fun `the oldest subscription makes room past thirty-two`() {
        // 33 subscriptions exceed the limit by one, so only the first is evicted and the other 32
        // still renew.
        val sids = (1..33).map { registry.subscribe("avt", listOf(callbackUrl), 300) }
        assertFalse(registry.renew(sids[0], 300))
        assertTrue(sids.drop(1).all { registry.renew(it, 300) })
    }

    @Test
    fun `events go in order with a rising SEQ, skipping unchanged bodies and other services`() {
        val sid = registry.subscribe("avt", listOf(callbackUrl), 300)
        // publishInitial goes only to this SID and uses SEQ 0.
        registry.publishInitial(sid, "initial")
        // The second "a" matches the last body and is skipped, and the "rcs" event never reaches
        // an "avt" subscriber.
        for (body in listOf("a", "a", "b")) registry.publish("avt", body)
        registry.publish("rcs", "volume")
        awaitReceived(3)
        // The extra wait lets any stray or late event arrive before the exact comparison.
        Thread.sleep(200)
        assertEquals(listOf("NOTIFY 0 initial", "NOTIFY 1 a", "NOTIFY 2 b"), received)
    }

    @Test
    fun `a subscriber is dropped after three failed deliveries in a row`() {
        status = 500
        val sid = registry.subscribe("avt", listOf(callbackUrl), 300)
        registry.publish("avt", "one")
        registry.publish("avt", "two")
        awaitReceived(2)
        // Two failures in a row still leave the subscription alive, and the third delivery below
        // is what removes it.
        assertTrue(registry.renew(sid, 300))
        registry.publish("avt", "three")
        awaitReceived(3)
        val end = System.currentTimeMillis() + 5_000
        while (registry.renew(sid, 300)) check(System.currentTimeMillis() < end) { "never dropped" }.also { Thread.sleep(10) }
        // Each failure reused the same SEQ, since only a delivered event advances it.
        assertEquals(listOf("NOTIFY 0 one", "NOTIFY 0 two", "NOTIFY 0 three"), received)
    }
}
