/*
 * Drives YiJianLan through JsBridge, playing a remote peer with a UDP socket on loopback and
 * checking the texts the plugin sends and accepts. Each test gets a fresh app and peer in start,
 * and stop releases both. listen binds extra sockets on port 45455 with address reuse, so they sit
 * beside the plugin's own socket. Datagrams starting YJA carry a tab-separated room id and name,
 * and those starting YJS carry a JSON blob. poll repeats a listing call because received datagrams
 * reach the listings only after a delay.
 */
package com.prinero.xiangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job of YiJianLan, called through the bridge; peers are sockets on loopback or the test LAN. */
@RunWith(RobolectricTestRunner.class)
public class YiJianLanPluginTest {
    private JsBridge app;
    private DatagramSocket peer;

    @Before
    public void start() throws Exception {
        app = new JsBridge();
        // Port 0 lets the system pick a free port, which later shows up as the sender port of
        // inbox blobs.
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Turns a missing datagram into a SocketTimeoutException after 3 s instead of a hang.
        peer.setSoTimeout(3000);
    }

    @After
    public void stop() {
        peer.close();
        app.controller.destroy();
    }

    /** Sent to the test LAN address, from the peer on 127.0.0.1. */
    private void sendToPlugin(String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        peer.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("10.77.0.1"), 45455));
    }

    /** A socket on port 45455 beside the plugin's, which hears what is sent to the given address. */
    private static DatagramSocket listen(String address) throws Exception {
        // Created unbound so address reuse is set before bind; only then can the socket share port
        // 45455 with the plugin.
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, 45455));
        socket.setSoTimeout(3000);
        return socket;
    }

    private static String receive(DatagramSocket socket) throws Exception {
        // A datagram longer than 8192 bytes would be cut to this length.
        DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    /** Polls a listing until it holds at least the given number of entries. */
    private JSONArray poll(String method, String options, String key, int size) throws Exception {
        // Up to 300 tries, each a bridge call plus a 10 ms sleep, before failing.
        for (int i = 0; i < 300; i++) {
            JSONArray list = app.data(method, options).getJSONArray(key);
            if (list.length() >= size) return list;
            Thread.sleep(10);
        }
        throw new AssertionError(method + " never held " + size);
    }

    @Test
    public void announceBroadcastsTheRoomUntilStopped() throws Exception {
        // announce without a room fails, and the error message is checked word for word.
        JSONObject rejected = app.call("announce", "{}");
        assertFalse(rejected.getBoolean("success"));
        assertEquals("room is required", rejected.getJSONObject("error").getString("message"));

        try (DatagramSocket lan = listen("10.77.0.255"); DatagramSocket reply = listen("127.0.0.1")) {
            assertTrue(app.data("announce", "{\"room\":{\"id\":\"r1\",\"name\":\"Red\"}}").getBoolean("ok"));
            // Two copies must reach the broadcast address, showing the announcement repeats, each
            // within the 3 s timeout.
            assertEquals("YJA\tr1\tRed", receive(lan));
            assertEquals("YJA\tr1\tRed", receive(lan));
            // The plugin hears its own broadcasts too, and ignores them.
            assertEquals(0, app.data("rooms", "{}").getJSONArray("rooms").length());
            // Another room's announcement is answered directly, on port 45455 of its sender.
            sendToPlugin("YJA\tp1\tBlack");
            assertEquals("YJA\tr1\tRed", receive(reply));
            // A known room's announcement, such as its answer to that reply, is not answered again.
            sendToPlugin("YJA\tp1\tBlack");
            // 500 ms of silence is taken as proof that no answer was sent.
            reply.setSoTimeout(500);
            try {
                fail("answered a known room: " + receive(reply));
            } catch (SocketTimeoutException expected) {
            }

            app.data("announce", "{\"stop\":true}");
            // A 1 ms timeout drains datagrams queued before the stop, so the next receive can only
            // see later broadcasts.
            lan.setSoTimeout(1);
            try {
                while (true) receive(lan); // what was sent before the stop
            } catch (SocketTimeoutException drained) {
                // After the drain, 2.5 s with nothing received counts as the announcer having
                // stopped.
                lan.setSoTimeout(2500);
            }
            try {
                fail("broadcast after stop: " + receive(lan));
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void roomsListsPeersUntilTheyGoQuiet() throws Exception {
        // Taken before sending, so the elapsed-time checks below bound the expiry from both sides.
        long sent = System.currentTimeMillis();
        sendToPlugin("YJA\tp1\tBlack");
        JSONObject room = poll("rooms", "{}", "rooms", 1).getJSONObject(0);
        assertEquals("p1", room.getString("id"));
        assertEquals("Black", room.getString("name"));
        assertEquals("127.0.0.1", room.getString("ip"));
        assertEquals(45455, room.getInt("port"));
        // lastSeen is an age in milliseconds, so a fresh room must fall between 0 and 6000.
        assertTrue(room.getLong("lastSeen") >= 0 && room.getLong("lastSeen") < 6000);

        // Dropped once unheard for over 6 s, and not before.
        while (app.data("rooms", "{}").getJSONArray("rooms").length() > 0) {
            // The room must vanish within 7 s, about a second past its 6 s limit.
            assertTrue(System.currentTimeMillis() - sent < 7000);
            Thread.sleep(50);
        }
        // Leaving earlier than 6 s would mean the room expired too soon.
        assertTrue(System.currentTimeMillis() - sent > 6000);
    }

    @Test
    public void sendDeliversTheDataToThePeer() throws Exception {
        String options = "{\"ip\":\"127.0.0.1\",\"port\":" + peer.getLocalPort() + ",\"data\":{\"move\":\"h2e2\"}}";
        assertTrue(app.data("send", options).getBoolean("ok"));
        assertEquals("YJS\t{\"move\":\"h2e2\"}", receive(peer));
        // send with neither ip nor data still reports ok.
        assertTrue(app.data("send", "{}").getBoolean("ok"));

        // With no port it goes to 45455, here the plugin's own socket.
        app.data("send", "{\"ip\":\"127.0.0.1\",\"data\":{\"move\":\"c3c4\"}}");
        JSONObject blob = poll("inbox", "{}", "blobs", 1).getJSONObject(0);
        assertEquals(45455, blob.getInt("port"));
        assertEquals("c3c4", blob.getJSONObject("data").getString("move"));
    }

    @Test
    public void inboxReturnsTheBlobsSinceTheCursor() throws Exception {
        sendToPlugin("YJS\t{\"n\":1}");
        // This blob is not JSON; the test expects it left out, so n:1 and n:2 are the first two
        // entries, in send order.
        sendToPlugin("YJS\tnot json");
        sendToPlugin("YJS\t{\"n\":2}");
        JSONArray blobs = poll("inbox", "{\"since\":0}", "blobs", 2);
        JSONObject first = blobs.getJSONObject(0);
        assertEquals("127.0.0.1", first.getString("ip"));
        assertEquals(peer.getLocalPort(), first.getInt("port"));
        assertEquals(1, first.getJSONObject("data").getInt("n"));
        assertEquals(2, blobs.getJSONObject(1).getJSONObject("data").getInt("n"));

        // Called without since, inbox still returns a cursor; passing it back as since yields only
        // blobs received later, exactly one here.
        int cursor = app.data("inbox", "{}").getInt("cursor");
        sendToPlugin("YJS\t{\"n\":3}");
        blobs = poll("inbox", "{\"since\":" + cursor + "}", "blobs", 1);
        assertEquals(1, blobs.length());
        assertEquals(3, blobs.getJSONObject(0).getJSONObject("data").getInt("n"));
    }

    @Test
    public void statusListsTheTestLanAddress() throws Exception {
        JSONObject status = app.data("status", "{}");
        assertTrue(status.getBoolean("active"));
        assertTrue(status.getJSONArray("ips").toString().contains("\"10.77.0.1\""));
    }

    @Test
    public void destroyFreesThePortAndANewStartBeginsEmpty() throws Exception {
        sendToPlugin("YJA\tp1\tBlack");
        sendToPlugin("YJS\t{\"n\":1}");
        poll("inbox", "{}", "blobs", 1);
        poll("rooms", "{}", "rooms", 1);

        app.controller.destroy();
        // Binding 45455 without reuse throws if the destroyed plugin still holds the port.
        new DatagramSocket(45455).close();

        app = new JsBridge();
        // The new instance must begin with empty inbox and rooms, so neither list carries over
        // from the destroyed one.
        assertEquals(0, app.data("inbox", "{}").getJSONArray("blobs").length());
        assertEquals(0, app.data("rooms", "{}").getJSONArray("rooms").length());
    }
}
