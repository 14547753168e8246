/*
 * Runs a UDP service on port 45455 that lets devices on one network find each other's rooms and
 * exchange JSON messages. All sockets, threads and tables are static, so every plugin instance
 * shares them. load binds the socket and starts a receiver thread and an announcer thread.
 * announce sets the room the announcer broadcasts every 1.5 seconds, and the receiver records
 * peers' announcements in ROOMS and their JSON payloads in BLOBS under LOCK. rooms and inbox read
 * those tables, send transmits a payload, and handleOnDestroy stops the threads and clears both
 * tables.
 */
package com.prinero.xiangqi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@CapacitorPlugin(name = "YiJianLan")
public class YiJianLanPlugin extends Plugin {
    private static final String TAG = "YiJianLan";
    /**
     * Announcement datagram layout is this prefix, then the room id, a tab and the room name; the
     * receiver needs at least three tab-separated fields.
     */
    private static final String ANNOUNCE_PREFIX = "YJA\t";
    /**
     * Message datagram layout is this prefix followed by the text of one JSON object.
     */
    private static final String BLOB_PREFIX = "YJS\t";
    private static final int LAN_PORT = 45455;
    private static final long ANNOUNCE_INTERVAL_MS = 1500L;
    /**
     * Four announce intervals: a room unheard for longer than 6000 ms is dropped by rooms() or
     * when a new room is added.
     */
    private static final long ROOM_TTL_MS = 6000L;
    /**
     * When the inbox reaches this size, rememberBlob discards the oldest half before appending.
     */
    private static final int MAX_BLOBS = 2000;

    /**
     * The socket and loop threads are static, so a second plugin instance reuses the running
     * service rather than binding the port again.
     */
    private static DatagramSocket socket;
    private static Thread receiver;
    private static Thread announcer;
    private static WifiManager.MulticastLock multicastLock;
    /**
     * Both loops poll this flag; it is volatile so that stopService's write is seen by the
     * threads.
     */
    private static volatile boolean running = false;
    /**
     * Null or empty means this device is not announcing. The receiver also compares incoming ids
     * with it to skip its own broadcasts.
     */
    private static volatile String announceId = null;
    private static volatile String announceName = "";

    /**
     * Guards both BLOBS and ROOMS; every read and write of them happens inside synchronized
     * (LOCK).
     */
    private static final Object LOCK = new Object();
    private static final List<Blob> BLOBS = new ArrayList<>();
    /**
     * Keyed by room id; insertion order makes rooms() list rooms in the order they were first
     * heard.
     */
    private static final Map<String, Room> ROOMS = new LinkedHashMap<>();

    /**
     * port is always set to LAN_PORT, and seenAt is the wall-clock time of the last announcement.
     */
    private static final class Room {
        String id;
        String name;
        String ip;
        int port;
        long seenAt;
    }

    /**
     * ip and port are the sender's source address, and data is the parsed payload.
     */
    private static final class Blob {
        String ip;
        int port;
        JSObject data;
    }

    @Override
    public void load() {
        // Does nothing if the service is already running from an earlier instance.
        startService(getContext());
    }

    @Override
    protected void handleOnDestroy() {
        stopService();
    }

    @PluginMethod
    public void announce(PluginCall call) {
        Boolean stop = call.getBoolean("stop");
        // Clearing announceId stops broadcasts from the announcer's next pass and makes
        // replyAnnounce stay silent.
        if (stop != null && stop) {
            announceId = null;
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
            return;
        }
        JSObject room = call.getObject("room");
        if (room == null) {
            call.reject("room is required");
            return;
        }
        announceName = room.optString("name", "");
        // A missing id yields an empty string, which both announceLoop and replyAnnounce treat
        // like stopping.
        announceId = room.optString("id", "");
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void rooms(PluginCall call) {
        JSArray out = new JSArray();
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            Iterator<Map.Entry<String, Room>> it = ROOMS.entrySet().iterator();
            while (it.hasNext()) {
                Room room = it.next().getValue();
                // Expired rooms are pruned while listing; lastSeen is the number of milliseconds
                // since that room was last heard.
                if (now - room.seenAt > ROOM_TTL_MS) {
                    it.remove();
                    continue;
                }
                JSObject obj = new JSObject();
                obj.put("id", room.id);
                obj.put("name", room.name);
                obj.put("ip", room.ip);
                obj.put("port", room.port);
                obj.put("lastSeen", now - room.seenAt);
                out.put(obj);
            }
        }
        JSObject ret = new JSObject();
        ret.put("rooms", out);
        call.resolve(ret);
    }

    @PluginMethod
    public void send(PluginCall call) {
        String ip = call.getString("ip");
        Integer port = call.getInt("port");
        JSObject data = call.getObject("data");
        // Reads the socket once so a concurrent stopService cannot null it between the check and
        // the send.
        DatagramSocket current = socket;
        // A missing ip or data, or a stopped service, skips sending, yet the call still resolves
        // with ok, so ok says nothing about delivery.
        if (ip != null && data != null && current != null) {
            byte[] payload = (BLOB_PREFIX + data.toString()).getBytes(StandardCharsets.UTF_8);
            try {
                DatagramPacket packet = new DatagramPacket(
                        payload,
                        payload.length,
                        InetAddress.getByName(ip),
                        port != null && port > 0 ? port : LAN_PORT
                );
                current.send(packet);
            } catch (Exception e) {
                Log.w(TAG, "send failed: " + e.getMessage());
            }
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void inbox(PluginCall call) {
        Integer since = call.getInt("since");
        // Example: with 5 blobs stored, since=3 returns indices 3 and 4 with cursor 5. since=9 is
        // clamped to 5 and returns none, and a negative since is treated as 0.
        int start = since == null ? 0 : Math.max(0, since);
        JSArray out = new JSArray();
        int cursor;
        synchronized (LOCK) {
            // The returned cursor is the list size, so passing it back as since fetches only blobs
            // that arrived after this call.
            cursor = BLOBS.size();
            if (start > cursor) start = cursor;
            for (int i = start; i < cursor; i++) {
                Blob blob = BLOBS.get(i);
                JSObject item = new JSObject();
                item.put("ip", blob.ip);
                item.put("port", blob.port);
                item.put("data", blob.data);
                out.put(item);
            }
        }
        JSObject ret = new JSObject();
        ret.put("cursor", cursor);
        ret.put("blobs", out);
        call.resolve(ret);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("ok", true);
        // Fixed identification values that let a caller check the protocol and the port in use.
        ret.put("proto", 1);
        ret.put("name", "YiJian");
        ret.put("platform", "android");
        ret.put("udp", LAN_PORT);
        ret.put("active", running);
        ret.put("ips", localAddresses());
        call.resolve(ret);
    }

    private static JSArray localAddresses() {
        JSArray out = new JSArray();
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) continue;
                for (InterfaceAddress address : network.getInterfaceAddresses()) {
                    InetAddress inet = address.getAddress();
                    if (inet == null) continue;
                    // A 4-byte address keeps only IPv4, which matches the IPv4-only broadcasts
                    // used for discovery.
                    if (inet.getAddress().length != 4 || inet.isLoopbackAddress()) continue;
                    out.put(inet.getHostAddress());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "local address scan failed: " + e.getMessage());
        }
        return out;
    }

    /**
     * Synchronized with stopService so a start and a stop cannot interleave.
     */
    private static synchronized void startService(Context context) {
        if (running) return;
        DatagramSocket nextSocket = null;
        try {
            // Created unbound so that address reuse can be set before bind. Broadcast permission
            // is needed for announceLoop's sends to broadcast addresses.
            nextSocket = new DatagramSocket(null);
            nextSocket.setReuseAddress(true);
            nextSocket.setBroadcast(true);
            nextSocket.bind(new InetSocketAddress("0.0.0.0", LAN_PORT));
            // The socket and running are set before the threads start, because both loops exit at
            // once if either is unset.
            socket = nextSocket;
            running = true;
            // Lets the device deliver Wi-Fi multicast packets to this app; failure is only logged
            // and does not stop the service.
            acquireMulticastLock(context);
            receiver = new Thread(YiJianLanPlugin::receiveLoop, "yijian-lan-rx");
            receiver.setDaemon(true);
            receiver.start();
            announcer = new Thread(YiJianLanPlugin::announceLoop, "yijian-lan-tx");
            announcer.setDaemon(true);
            announcer.start();
            Log.i(TAG, "listening on udp " + LAN_PORT);
        } catch (Exception e) {
            Log.w(TAG, "lan unavailable: " + e.getMessage());
            // The new socket is closed whether or not its bind succeeded.
            socket = null;
            running = false;
            if (nextSocket != null) nextSocket.close();
        }
    }

    private static synchronized void stopService() {
        // Clearing running before closing the socket makes the receiver's blocked receive throw
        // and then return instead of retrying.
        running = false;
        announceId = null;
        DatagramSocket closing = socket;
        socket = null;
        if (closing != null) closing.close();
        if (multicastLock != null) {
            try {
                if (multicastLock.isHeld()) multicastLock.release();
            } catch (Exception e) {
                Log.w(TAG, "multicast lock release failed: " + e.getMessage());
            }
            multicastLock = null;
        }
        // Discards every room and message, so inbox cursors held by callers refer to an empty list
        // afterwards.
        synchronized (LOCK) {
            ROOMS.clear();
            BLOBS.clear();
        }
    }

    private static void acquireMulticastLock(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) return;
            multicastLock = wifi.createMulticastLock("yijian-lan");
            // Without reference counting, the single release in stopService fully releases the
            // lock.
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
        } catch (Exception e) {
            Log.w(TAG, "multicast lock unavailable: " + e.getMessage());
        }
    }

    private static void receiveLoop() {
        // The buffer is reused for each packet because its text is decoded before the next
        // receive. Bytes beyond 8192 in a datagram are discarded.
        byte[] buf = new byte[8192];
        while (running) {
            DatagramSocket current = socket;
            if (current == null) return;
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                current.receive(packet);
            } catch (Exception e) {
                // While the service is running, a failed receive is skipped and the loop waits for
                // the next packet.
                if (!running || socket == null) return;
                continue;
            }
            String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
            String ip = packet.getAddress().getHostAddress();
            int port = packet.getPort();
            if (text.startsWith(ANNOUNCE_PREFIX)) {
                // A limit of -1 keeps trailing empty fields, so "YJA\tabc\t" splits into three
                // parts with an empty name.
                String[] parts = text.split("\t", -1);
                // Ignore our own announcements
                if (parts.length >= 3 && !parts[1].equals(announceId)) {
                    // Answering directly lets a new peer learn this room without waiting for the
                    // next broadcast; a known room is not answered, so two announcers do not trade
                    // replies without end.
                    if (rememberRoom(parts[1], parts[2], ip)) replyAnnounce(packet.getAddress());
                }
            } else if (text.startsWith(BLOB_PREFIX)) {
                // The text after the prefix is parsed as JSON; text that is not valid JSON is
                // dropped silently.
                rememberBlob(ip, port, text.substring(BLOB_PREFIX.length()));
            }
        }
    }

    /**
     * Returns whether the room was new.
     */
    private static boolean rememberRoom(String id, String name, String ip) {
        // Announcements with an empty id are ignored and never answered.
        if (id == null || id.isEmpty()) return false;
        synchronized (LOCK) {
            Room room = ROOMS.get(id);
            boolean added = room == null;
            if (added) {
                // Pruning only when a room is added keeps the map limited to rooms heard within
                // the TTL, without a scan on every repeat announcement.
                pruneExpiredRooms(System.currentTimeMillis());
                room = new Room();
                room.id = id;
                ROOMS.put(id, room);
            }
            room.name = name;
            room.ip = ip;
            // The sender's source port is ignored; peers are always addressed at LAN_PORT.
            room.port = LAN_PORT;
            room.seenAt = System.currentTimeMillis();
            return added;
        }
    }

    private static void pruneExpiredRooms(long now) {
        Iterator<Map.Entry<String, Room>> it = ROOMS.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue().seenAt > ROOM_TTL_MS) it.remove();
        }
    }

    private static void rememberBlob(String ip, int port, String json) {
        if (json == null || json.isEmpty()) return;
        JSObject data;
        try {
            data = new JSObject(json);
        } catch (Exception ignored) {
            return;
        }
        synchronized (LOCK) {
            // When full, drop the oldest half
            if (BLOBS.size() >= MAX_BLOBS) {
                // Example: at 2000 blobs, indices 0 to 999 are removed and the new blob lands at
                // index 1000, so every remaining index drops by 1000.
                BLOBS.subList(0, MAX_BLOBS / 2).clear();
            }
            Blob blob = new Blob();
            blob.ip = ip;
            blob.port = port;
            blob.data = data;
            BLOBS.add(blob);
        }
    }

    private static void replyAnnounce(InetAddress target) {
        DatagramSocket current = socket;
        String id = announceId;
        // Replies only while this device is announcing a room of its own.
        if (current == null || id == null || id.isEmpty()) return;
        byte[] payload = (ANNOUNCE_PREFIX + id + "\t" + announceName).getBytes(StandardCharsets.UTF_8);
        try {
            current.send(new DatagramPacket(payload, payload.length, target, LAN_PORT));
        } catch (Exception e) {
            Log.w(TAG, "reply announce failed: " + e.getMessage());
        }
    }

    private static void announceLoop() {
        while (running) {
            String id = announceId;
            DatagramSocket current = socket;
            if (current != null && id != null && !id.isEmpty()) {
                byte[] payload = (ANNOUNCE_PREFIX + id + "\t" + announceName).getBytes(StandardCharsets.UTF_8);
                // Sends one copy to each IPv4 broadcast address; a failure on one address does not
                // stop the others.
                for (InetAddress target : broadcastAddresses()) {
                    try {
                        current.send(new DatagramPacket(payload, payload.length, target, LAN_PORT));
                    } catch (Exception ignored) {
                    }
                }
            }
            try {
                // After stopService the loop ends at its next check, at most one interval later;
                // an interrupt ends it at once.
                Thread.sleep(ANNOUNCE_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static List<InetAddress> broadcastAddresses() {
        List<InetAddress> out = new ArrayList<>();
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) continue;
                for (InterfaceAddress address : network.getInterfaceAddresses()) {
                    InetAddress broadcast = address.getBroadcast();
                    if (broadcast == null) continue;
                    if (broadcast.getAddress().length == 4) out.add(broadcast);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "broadcast scan failed: " + e.getMessage());
        }
        // With no interface broadcast address found, the limited broadcast address is used so
        // announcements still go out.
        if (out.isEmpty()) {
            try {
                out.add(InetAddress.getByName("255.255.255.255"));
            } catch (Exception e) {
                Log.w(TAG, "limited broadcast unavailable: " + e.getMessage());
            }
        }
        return out;
    }
}
