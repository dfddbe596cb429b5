package io.torsara.app

import android.util.Log
import io.torsara.domain.ssdp.SsdpIdentity
import io.torsara.domain.ssdp.SsdpInbound
import io.torsara.domain.ssdp.SsdpMessageParser
import io.torsara.domain.ssdp.SsdpResponder
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.UnknownHostException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * SsdpAgent — wires the pure [SsdpResponder] to the real network:
 * a multicast socket that listens for LAN M-SEARCHes and also multicasts
 * ssdp:alive / ssdp:byebye.
 *
 * Inbound M-SEARCH handling does blocking socket I/O and runs on its own
 * listener thread.
 *
 * LAN-safety contract (this runs on a shared LAN):
 *  - Multicast group joined: 239.255.255.250 (UPnP SSDP group); port 1900.
 *    NEVER touch any other host, port, or multicast group.
 *  - Never binds a port other than 1900, never forwards, never changes the network.
 *  - Sends byebye on [stop] so control-point device lists stay clean.
 *
 * @param identity   stable identity for this process lifetime
 * @param locationProvider supplies the current LOCATION URL lazily so adverts
 *                   always point at the current location.
 */
class SsdpAgent(
    private val identity: SsdpIdentity,
    private val locationProvider: () -> String = { identity.location },
    private val responder: SsdpResponder = SsdpResponder(identity, locationProvider = locationProvider),
) {
    companion object {
        private const val TAG = "TorsaRaSsdp"
        const val GROUP = "239.255.255.250"

        /**
         * getByAddress builds the address without a name lookup; these bytes must stay equal to
         * GROUP.
         */
        private val GROUP_BYTES = byteArrayOf(239.toByte(), 255.toByte(), 255.toByte(), 250.toByte())
        const val PORT = 1900

        // Periodic ssdp:alive re-announce interval: maxAge/2, clamped to
        // [30s, 60s] so a control point never un-learns us.
        private const val ALIVE_REFRESH_MAX_SEC = 60L

        private const val BYEBYE_WAIT_MS = 300L
        private const val REPLY_REDUNDANCY_GAP_MS = 200L

        private const val MULTICAST_TTL = 4
        private const val REANNOUNCE_GAP_MS = 150L
    }

    @Volatile
    private var running = false
    // Binds, bursts and replies all queue on this one thread. openAndJoinSocket is also called
    // from the listener, so it is @Synchronized. The daemon thread never keeps the process alive.
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "ssdp-scheduler").apply { isDaemon = true }
    }

    private var listenThread: Thread? = null

    /**
     * The multicast socket; recreated by [rebindToActiveNetwork] so its join
     * follows the current LAN interface.
     */
    @Volatile
    private var socket: MulticastSocket? = null

    /**
     * The LAN IPv4 the socket was joined on; [openAndJoinSocket] keeps the
     * existing socket when this is unchanged (unless forced).
     */
    @Volatile
    private var joinedIp: String? = null

    /**
     * Begins listening for M-SEARCHes and schedules periodic ssdp:alive
     * re-announcements. A repeated call while running is a no-op. The socket
     * bind/join runs ASYNCHRONOUSLY on [scheduler] — NOT inline — because it
     * enumerates NetworkInterfaces, which can block.
     */
    fun start() {
        if (running) return
        running = true
        val group = InetAddress.getByAddress(GROUP_BYTES)

        // Async initial bind + first alive burst (see kdoc above).
        scheduler.execute {
            if (!running) return@execute
            openAndJoinSocket(group)
            announceAliveBurst(group)
        }

        val listener = Thread {
            // The buffer is reused for every packet; a datagram longer than 2048 bytes is
            // truncated by receive.
            val buf = ByteArray(2048)
            while (running) {
                val sock = socket
                if (sock == null || sock.isClosed) {
                    // No usable socket yet — wait briefly, then try to
                    // (re)open it. Keeps the listener thread alive across a
                    // deferred or in-flight rebind.
                    try {
                        // stop() interrupts this sleep. The loop then exits because running is
                        // already false.
                        Thread.sleep(500)
                    } catch (e: InterruptedException) {
                        if (!running) return@Thread
                    }
                    if (running) openAndJoinSocket(group)
                    continue
                }
                try {
                    val packet = DatagramPacket(buf, buf.size)
                    // This blocks until a datagram arrives. Closing the socket in stop() or in a
                    // rebind makes it throw, which the catch below handles.
                    sock.receive(packet)
                    // Ignore loopback packets.
                    if (packet.address.isLoopbackAddress) continue
                    // Only packet.length bytes are copied, because buf may still hold the tail of
                    // an earlier, longer datagram.
                    val bytes = buf.copyOf(packet.length)
                    when (val inbound = SsdpMessageParser.parse(bytes, packet.address, packet.port)) {
                        is SsdpInbound.MSearch -> scheduleResponses(inbound)
                        is SsdpInbound.Ignored -> Unit // drop silently
                    }
                } catch (e: Exception) {
                    // While still running, errors are swallowed and the loop goes round again. A
                    // socket closed by a rebind is then seen as closed and the listener waits.
                    if (!running) return@Thread // socket closed on stop()
                }
            }
        }
        listener.name = "ssdp-listener"
        listener.isDaemon = true
        listener.start()
        listenThread = listener

        // Periodic ssdp:alive re-announce at maxAge/2, clamped [30s, 60s] — so
        // a control point that missed the initial burst still learns us before expiry.
        val refreshSec = (identity.maxAgeSeconds / 2L).coerceIn(30L, ALIVE_REFRESH_MAX_SEC)
        scheduler.scheduleAtFixedRate({
            multicast(responder.aliveMessages(), group)
        }, refreshSec, refreshSec, TimeUnit.SECONDS)
    }

    /**
     * Rebind-on-network-change entry point. Android scopes multicast joins
     * to an interface, so a join made on a previous network may stop
     * receiving discovery traffic. This forces a fresh bind+join via
     * [openAndJoinSocket] on the current LAN side and then re-announces
     * ssdp:alive so control-point device lists refill.
     *
     * All the blocking work (interface resolution + bind/join) runs on
     * the single-thread [scheduler] executor — never on the caller thread.
     */
    @Throws(UnknownHostException::class)
    fun rebindToActiveNetwork() {
        if (!running) return
        val group = InetAddress.getByAddress(GROUP_BYTES)
        // After stop() the scheduler is shut down and execute throws RejectedExecutionException;
        // runCatching drops it.
        runCatching {
            scheduler.execute {
                if (!running) return@execute
                openAndJoinSocket(group, forceRecreate = true)
                announceAliveBurst(group)
            }
        }
    }

    /**
     * Re-announce: multicast byebye, then an alive burst, so control points
     * refresh their entry for us. Runs on the [scheduler] queue so it never
     * blocks the caller.
     */
    fun reannounce() {
        if (!running) return
        val group = InetAddress.getByAddress(GROUP_BYTES)
        runCatching {
            scheduler.execute {
                if (!running) return@execute
                // byebye first so control points remove the stale entry, then an
                // alive burst spread at 350ms intervals to re-add us fast.
                multicast(responder.byebyeMessages(), group)
                announceAliveBurst(group, initialDelayMs = REANNOUNCE_GAP_MS)
            }
        }
    }

    /**
     * (Re)create the multicast socket and join the SSDP group on the current
     * LAN interface. Unless [forceRecreate] is set, this is a no-op while the
     * existing socket is open and the LAN-side IP is unchanged.
     * Called from the scheduler or listener thread, never the main thread:
     * NetworkInterface enumeration can block.
     */
    @Synchronized
    private fun openAndJoinSocket(group: InetAddress, forceRecreate: Boolean = false) {
        // After stop() no socket is bound, so none is left open on port 1900.
        if (!running) return
        val lanSide = Net.lanInterfaceAndIpv4()
        val newIp = lanSide?.second
        val existing = socket
        // A null LAN IP never matches, so an unknown LAN side always rebinds.
        if (!forceRecreate && existing != null && !existing.isClosed && newIp != null && newIp == joinedIp) {
            return // unchanged LAN side: keep the existing socket
        }
        // LAN side changed, first bind, or forced: drop the old socket and
        // rebind/join on the current side.
        runCatching { existing?.close() }
        // These are cleared before the new bind so that a failed bind leaves socket null, which
        // the listener retries.
        socket = null
        joinedIp = null

        runCatching {
            // The socket is created unbound so SO_REUSEADDR can be set before bind. This lets port
            // 1900 be rebound while another socket still holds it.
            val ms = MulticastSocket(null)
            ms.reuseAddress = true
            runCatching { ms.timeToLive = MULTICAST_TTL }
            // The wildcard address is used, so the socket receives on port 1900 from every
            // interface.
            ms.bind(InetSocketAddress(PORT))
            joinMulticastOnLan(ms, group, lanSide?.first)
            socket = ms
            joinedIp = newIp
            Log.i(TAG, "SSDP socket bound on :$PORT (lanIp=${newIp ?: "pending"})")
        }.onFailure { e ->
            // Leave socket null: the listener sees it and retries the bind;
            // sends are a no-op while null.
            Log.w(TAG, "SSDP socket bind/join deferred: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Joins the SSDP group pinned to [lanInterface] when known; if that is
     * unavailable or fails, falls back to the default-interface join.
     */
    private fun joinMulticastOnLan(sock: MulticastSocket, group: InetAddress, lanInterface: NetworkInterface?) {
        if (lanInterface != null) {
            val pinned = runCatching {
                // This also pins the outgoing interface, so multicast sends leave on the LAN side.
                sock.networkInterface = lanInterface
                sock.joinGroup(InetSocketAddress(group, PORT), lanInterface)
            }
            if (pinned.isSuccess) return
        }
        // A failure here is ignored and the bound socket is still kept and used.
        runCatching { sock.joinGroup(group) }
    }

    /**
     * Sends the announce burst: three rounds 350ms apart, each a multicast
     * alive to 239.255.255.250:1900. [initialDelayMs] shifts the whole burst
     * later (e.g. after a byebye).
     */
    private fun announceAliveBurst(group: InetAddress, initialDelayMs: Long = 0L) {
        for (i in 0 until 3) {
            runCatching {
                // For example, initialDelayMs 150 sends at 150, 500 and 850 ms.
                scheduler.schedule({
                    if (!running) return@schedule
                    multicast(responder.aliveMessages(), group)
                }, i * 350L + initialDelayMs, TimeUnit.MILLISECONDS)
            }
        }
    }

    /**
     * Stops the agent: multicasts ssdp:byebye (waiting up to
     * [BYEBYE_WAIT_MS] for it), then shuts down the scheduler, interrupts the
     * listener and closes the socket.
     */
    fun stop() {
        if (!running) return
        running = false
        // The socket is captured before shutdown so the byebye goes out on the socket that is open
        // at stop time.
        val sock = socket
        if (sock != null && !sock.isClosed) {
            val group = InetAddress.getByAddress(GROUP_BYTES)
            val bye = runCatching {
                // running is already false, so queued alive tasks return early. The byebye runs on
                // the scheduler, which is still alive until shutdownNow below.
                scheduler.submit(Runnable {
                    for (b in responder.byebyeMessages()) {
                        runCatching {
                            sock.send(DatagramPacket(b, b.size, group, PORT))
                        }
                    }
                })
            }.getOrNull()
            // If the byebye takes longer than BYEBYE_WAIT_MS, the wait times out silently and
            // shutdown proceeds.
            runCatching { bye?.get(BYEBYE_WAIT_MS, TimeUnit.MILLISECONDS) }
        }
        // This cancels pending alive bursts, periodic refreshes and delayed replies.
        scheduler.shutdownNow()
        listenThread?.interrupt()
        // Closing the socket unblocks receive in the listener so that thread can end. The fields
        // are cleared under openAndJoinSocket's lock, so a socket that a bind in progress stores
        // is closed here too.
        runCatching { sock?.close() }
        synchronized(this) {
            runCatching { socket?.close() }
            socket = null
            joinedIp = null
        }
    }

    private fun scheduleResponses(msg: SsdpInbound.MSearch) {
        val responses = responder.responsesFor(msg)
        if (responses.isEmpty()) return
        val delay = responder.responseDelayMs(msg.mxSeconds)
        Log.d(TAG, "M-SEARCH ST=${msg.st} from=${msg.from.hostAddress}:${msg.fromPort} -> ${responses.size} replies in ${delay}ms")
        val target = InetSocketAddress(msg.from, msg.fromPort)
        val task = Runnable {
            // The socket is read at send time, so replies use whichever socket is current after a
            // rebind. They are dropped if there is none.
            val sock = socket ?: return@Runnable
            for (b in responses) {
                runCatching { sock.send(DatagramPacket(b, b.size, target)) }
            }
        }
        runCatching {
            scheduler.schedule(task, delay, TimeUnit.MILLISECONDS)
            // The same replies go out twice, 200 ms apart, since either UDP datagram may be lost.
            scheduler.schedule(task, delay + REPLY_REDUNDANCY_GAP_MS, TimeUnit.MILLISECONDS)
        }
    }

    private fun multicast(messages: List<ByteArray>, group: InetAddress) {
        if (messages.isEmpty()) return
        val sock = socket ?: return
        for (b in messages) {
            runCatching { sock.send(DatagramPacket(b, b.size, group, PORT)) }
        }
    }
}
