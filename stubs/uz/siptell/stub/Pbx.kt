/*
 * Plain PBX stand-in (not a real PBX): SIP over UDP on this machine. It issues the SIP account
 * into the server stand-in's policy, takes REGISTER with an MD5 digest check of that account,
 * answers an INVITE, can call the registered line and hang up, and while a call is up sends
 * silence (20 ms PCMU packets over RTP) to the address and port in the line's SDP.
 */
package uz.siptell.stub

import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.security.MessageDigest
import java.util.UUID

class Pbx(port: Int, policy: JSONObject, val user: String = "101") {
    private val socket = DatagramSocket(port, InetAddress.getByName("127.0.0.1"))
    val port get() = socket.localPort
    private val password = UUID.randomUUID().toString().take(12)
    private val nonce = UUID.randomUUID().toString()
    @Volatile var registered: SocketAddress? = null
    /** Calls in progress: Call-ID to the dialog's request lines. */
    val calls: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()
    val log = mutableListOf<String>()
    private val rtp = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
    @Volatile var up = true

    init {
        policy.put("sip", JSONObject().put("user", user).put("password", password).put("domain", "127.0.0.1").put("port", port()).put("number", "+998712000101"))
        Thread { while (up) try { val p = DatagramPacket(ByteArray(8192), 8192); socket.receive(p); handle(String(p.data, 0, p.length), p.socketAddress) } catch (_: Exception) {} }.start()
    }

    private fun port() = socket.localPort

    fun stop() { up = false; socket.close(); rtp.close() }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    @Synchronized private fun handle(msg: String, from: SocketAddress) {
        val head = msg.substringBefore("\r\n\r\n").split("\r\n")
        val first = head[0]
        fun h(name: String) = head.drop(1).firstOrNull { it.substringBefore(':').trim().equals(name, true) }?.substringAfter(':')?.trim() ?: ""
        log += first
        if (first.startsWith("SIP/2.0")) {   // a response to the PBX's own INVITE or BYE
            if (first.startsWith("SIP/2.0 200") && h("CSeq").endsWith("INVITE")) {
                if (calls.put(h("Call-ID"), h("To")) == null) media(h("Call-ID"), msg)
                send(request("ACK", h("Call-ID"), h("To"), h("CSeq").substringBefore(' ').toInt()), from)
            }
            return
        }
        val method = first.substringBefore(' ')
        when (method) {
            "REGISTER" -> {
                val auth = h("Authorization")
                if (auth.isEmpty()) return send(response(head, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"siptell\", nonce=\"$nonce\", algorithm=MD5\r\n"), from)
                val f = Regex("(\\w+)=\"?([^\",]*)\"?").findAll(auth).associate { it.groupValues[1] to it.groupValues[2] }
                val want = md5(md5("${f["username"]}:siptell:$password") + ":$nonce:" + md5("REGISTER:${f["uri"]}"))
                if (f["username"] != user || f["response"] != want) return send(response(head, "403 Forbidden"), from)
                val expires = h("Expires").toIntOrNull() ?: 300
                registered = if (expires > 0) from else null
                send(response(head, "200 OK", "Contact: ${h("Contact")};expires=$expires\r\nExpires: $expires\r\n"), from)
            }
            "INVITE" -> { if (calls.put(h("Call-ID"), "") == null) media(h("Call-ID"), msg); send(response(head, "200 OK", "Contact: <sip:pbx@127.0.0.1:${port()}>\r\n", sdp()), from) }
            "BYE", "CANCEL" -> { calls.remove(h("Call-ID")); send(response(head, "200 OK"), from) }
            "ACK" -> {}
            else -> send(response(head, "200 OK"), from)
        }
    }

    /** Sends silence to the audio address in [msg]'s SDP every 20 ms while the call [id] is in [calls]. */
    private fun media(id: String, msg: String) {
        val ip = Regex("c=IN IP4 (\\S+)").find(msg)?.groupValues?.get(1) ?: return
        val port = Regex("m=audio (\\d+)").find(msg)?.groupValues?.get(1)?.toInt() ?: return
        val to = InetSocketAddress(ip, port)
        Thread {
            var seq = 0
            val pkt = ByteArray(172) { if (it < 12) 0 else 0xFF.toByte() }   // 0xFF: µ-law silence
            while (up && id in calls) try {
                pkt[0] = 0x80.toByte(); pkt[2] = (seq shr 8).toByte(); pkt[3] = seq.toByte()
                for (i in 0..3) pkt[4 + i] = (seq * 160 shr (24 - 8 * i)).toByte()
                rtp.send(DatagramPacket(pkt, pkt.size, to)); seq++; Thread.sleep(20)
            } catch (_: Exception) { break }
        }.start()
    }

    private fun sdp() = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio ${rtp.localPort} RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n"

    private fun response(head: List<String>, status: String, extra: String = "", body: String = ""): String {
        val keep = head.drop(1).filter { it.substringBefore(':').trim().lowercase() in setOf("via", "from", "call-id", "cseq") }
        val to = head.drop(1).first { it.substringBefore(':').trim().equals("To", true) }.let { if (it.contains("tag=") || status.startsWith("1")) it else "$it;tag=pbx${it.hashCode()}" }
        return "SIP/2.0 $status\r\n" + (keep + to).joinToString("\r\n") + "\r\n" + extra +
            (if (body.isNotEmpty()) "Content-Type: application/sdp\r\n" else "") + "Content-Length: ${body.toByteArray().size}\r\n\r\n$body"
    }

    private var target = ""
    private fun request(method: String, callId: String, to: String, cseq: Int, body: String = "") =
        "$method $target SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:${port()};branch=z9hG4bK${UUID.randomUUID().toString().take(10)}\r\n" +
        "From: <sip:+998712000999@127.0.0.1>;tag=pbx\r\nTo: $to\r\nCall-ID: $callId\r\nCSeq: $cseq $method\r\nMax-Forwards: 70\r\n" +
        "Contact: <sip:pbx@127.0.0.1:${port()}>\r\n" + (if (body.isNotEmpty()) "Content-Type: application/sdp\r\n" else "") +
        "Content-Length: ${body.toByteArray().size}\r\n\r\n$body"

    /** Rings the registered line from +998712000999; returns the Call-ID, or null when nothing is registered. */
    @Synchronized fun call(): String? {
        val to = registered as? InetSocketAddress ?: return null
        target = "sip:$user@${to.hostString}:${to.port}"
        val id = UUID.randomUUID().toString()
        send(request("INVITE", id, "<sip:$user@127.0.0.1>", 1, sdp()), to)
        return id
    }

    /** Hangs up an answered call that the PBX placed. */
    @Synchronized fun hangup(id: String) {
        val to = calls.remove(id) ?: return
        send(request("BYE", id, to, 2), registered ?: return)
    }

    private fun send(s: String, to: SocketAddress) { val b = s.toByteArray(); socket.send(DatagramPacket(b, b.size, to)) }
}
