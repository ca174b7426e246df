/*
 * DispatchServer.java: a STAND-IN for the taxi dispatch server, used to run and test the driver app
 * in this repository. It is not the real server and knows nothing of the real server: it only
 * speaks the app's wire format as the app's own code reads and writes it, with plain test data.
 *
 * Start (JDK 17, single-file source launch, from the repository root):
 *
 *     java stubs/stub/DispatchServer.java <port> <login> <password>
 *
 * It listens on 127.0.0.1:<port> (0 = any free port; the port is printed) and accepts only that
 * login and password. Every packet it receives or sends is printed with its type and fields.
 *
 * Wire format (from the app's Packet, PacketParser, BinaryUtils, SocketConnection): a packet is
 * 0x2A + u16 length + u16 type, or 0x2B + u32 length + u16 type; the length counts the whole packet,
 * header included. Then TLV fields: u16 id, u16 payload length, payload. Big-endian. Strings are
 * Java modified UTF-8 (DataOutputStream.writeUTF without its 2-byte prefix); a "str16" inside a
 * field is u16 length + those bytes. A lone 0x01 byte is a keep-alive; the app writes one 0xFF byte
 * before it closes the socket.
 *
 * What it does by itself:
 *   - after a client connects, sends type 4 (which makes the app send its logon) unless a logon
 *     arrives within 500 ms, and again every 2 s until one arrives (while setSendLogonTrigger is on);
 *   - logon (type 0 or 40): right credentials -> type 1 parameters (with a surcharge catalogue),
 *     type 3 time offset (0 until the clock command), then
 *     type 32 code 1 main menu (or, on a type 40 naming the last pushed order, that order again);
 *     but first, when a type 0 logon's resource version (f9) is not RESOURCE_VERSION, only type 15 with
 *     the test texts and that version (the app saves them and logs on again);
 *     wrong credentials -> type 19 with error code 1;
 *   - pings (type 4095) every 15 s; the parameters set the idle timeout (field 20) to 60 s and the
 *     position report interval (field 35) to 5 s (the app's type 46 positions are logged only);
 *   - order journal 50 -> 70 with the highest stage in the packet; canned messages 61 -> 62;
 *     update accepted 77 -> 78 + 79 parts; photo-inspection chunk 29 -> 18 (op 2);
 *     MMS part 33 -> 18 (op 3, with the part's number f7; none while "mms hold"); image request 14 -> 15 with a generated PNG;
 *     table request 16 for table 30 -> 17 with its two records, for table 31 -> 17 with the inspection
 *     screens' commands 156 "Take the photo" and 7 "Close"; refresh request 67 for grid 14 -> the grid again.
 *
 * Commands, one per line on standard input (also push(String) from tests):
 *   help                         list the commands
 *   menu [signal]                type 32 code 1: main menu; signal: flags field 255 (the app plays that signal)
 *   order [id]                   type 32 code 6: an accepted order (id default A-1001, A-1002, ...)
 *   orders                       type 32 code 17: a list of three orders
 *   message [text]               wire type 60: a message with an acknowledgement id (app answers 48)
 *   form                         wire type 6: input form 501 of six values (app submits type 59)
 *   list [multi|table]           type 64: list screen 12 (row command -> 65, buttons -> 58);
 *                                multi: checkable rows; table: button captions from table 30 (16/17);
 *                                alarm: the one button 21 "Alarm" (the app raises or cancels its alarm);
 *                                icons: rows ranked 1-3 (ranks 1, 2 show the table's images 21004, 21005)
 *   grid                         wire type 2: grid screen 14, two cells coloured; app asks 67 after 2 s, gets it again
 *   rows [move]                  wire type 20: a row added to the profile screen, new-order signal;
 *                                move: that row's text changed and its place set past the others (kind 2)
 *   profile                      type 32 code 22: profile screen (rows adds to it)
 *   formlist                     type 32 code 18: a one-row notice screen
 *   photoreq [kind]              type 64: photo-request screen <kind> (default 21) with the button 156 "Photo";
 *                                the app sends the photo as type 26 tagged with that kind
 *   reply [text]                 type 32 code 0 with a text (shown 5 s) and ack count 1 (app answers 34)
 *   status [text]                type 66: a text shown for 2 s
 *   popup [text]                 wire type 60 without ack id: a titled text that closes after 2 s
 *   resource                     type 15: test texts for the menu captions and other strings
 *   resource text <id> <text>    type 15: one text resource
 *   resource image <id>          type 15: one generated PNG image resource
 *   resource version <n>         type 15: resource 20007 = n (the app saves and reconnects)
 *   step <action> [id]           type 73: order step 1-6 for the order (default: last pushed order)
 *   change <price>[/<add-on>] [limit] [id]  type 13: the dispatcher changes the order (start price, note,
 *                                the add-on's price, default 50; limit = limits on)
 *   arrival [minutes]            type 51: the client's time to come out, minutes from now (default 0)
 *   notice <cmd> <text>          type 80: an order notice (cmd 2 sound, 3 hint and sound)
 *   clock <ms>                   type 3: the app's clock offset (moves the app's clock; orders follow it)
 *   alarmack [0|1]               type 25: alarm acknowledged (1, default) or reset (0)
 *   update                       type 75: update offer; on the app's 77 it sends 78 and the 79 parts
 *   update now                   types 78 + 79 parts at once
 *   inspection [id [minutes]]    type 28: start of a photo inspection with two photos (request id default
 *                                5001, the same id again resumes it; photos older than minutes, default 30, restart it)
 *   verdict [status] [text]      type 30: the server's verdict on the last inspection (status default 1, shown 10 s)
 *   mms hold|ack|auto            MMS parts (33): stop acknowledging them / acknowledge the last one held /
 *                                acknowledge each at once again (the default)
 *   ping                         type 4095 now
 *   trigger                      type 4 now: the app sends its logon
 *   pings on|off                 resume / stop the periodic pings (off: the app's idle timeout drops the link)
 *   keepalive                    a lone 0x01 byte (the app skips it)
 *   disconnect                   type 32 code 2: the server ends the session, the app goes offline
 *   kick [code]                  type 19 with an error code (default 4): logon refused / kicked
 *   drop                         close the socket without a word
 *   quit                         stop the server and exit (main only)
 *
 * API for tests (in-process; no app classes needed): new DispatchServer(port, login, password);
 * start() binds 127.0.0.1 (port 0 = ephemeral, see getPort()); push(line) runs a command as above;
 * received() / sent() are snapshots of the packets each way (Packet: type, fields, raw bytes,
 * str/u8/u16/i32/i64/f64(fieldId)); awaitPacket(type, timeoutMs) returns the oldest received packet
 * of that type not yet returned, or null; getLastOrderId(); isClientConnected(); stop().
 * Before start(): setOutput(null) silences the log, setPingIntervalMs, setSendLogonTrigger(false),
 * setUpdateFile(name, bytes), setIdleTimeoutS (the parameters' field 20), setBlockedCodes (field 21),
 * setDayNight(night, day) (fields 22 bit 0x200 and 23: the app switches its theme at those times),
 * setCallNotice(on) (field 11, 1 or 0: with 1 command 250 shows field 12's text instead of going to the server),
 * setMinTripS (fields 4 and 5: the shortest trip the driver may finish).
 */
package stub;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class DispatchServer {

    /** Idle timeout sent in the parameters (field 20, seconds; the app reads it as an unsigned byte). */
    public static final int IDLE_TIMEOUT_S = 60;
    /** Error code sent in type 19 on wrong credentials (the app maps 1/2/3-4/other to strings 179/180/181/183). */
    public static final int ERROR_BAD_CREDENTIALS = 1;
    /** Version of the resource table (resource 20007) that this stand-in serves. */
    public static final int RESOURCE_VERSION = 1;
    /** Position report interval sent in the parameters (field 35, ms): the app sends type 46 no more often. */
    public static final int POSITION_INTERVAL_MS = 5000;

    private final int requestedPort;
    private final String login;
    private final String password;
    private volatile PrintStream out = System.out;
    private volatile long pingIntervalMs = 15_000;
    private volatile int idleTimeoutS = IDLE_TIMEOUT_S;
    private volatile boolean pinging = true;
    private volatile boolean sendLogonTrigger = true;
    private volatile int[] blockedCodes = {};
    private volatile int minTripS;
    private volatile Boolean callNotice;
    private volatile int[] dayNight; // night hour, minute, day hour, minute; null = no automatic theme

    private ServerSocket serverSocket;
    private ScheduledExecutorService timer;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final List<Packet> received = new ArrayList<>(); // guarded by itself
    private final List<Packet> sent = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger connectionCount = new AtomicInteger();
    private final AtomicInteger orderCount = new AtomicInteger(1000);
    private final AtomicInteger messageAckId = new AtomicInteger(1000);
    private volatile String lastOrderId;
    private volatile Out lastOrder;
    private volatile long clockOffsetMs;
    private volatile int inspectionId = 5001;
    private volatile boolean holdMms;
    private volatile Packet heldMms;
    private volatile String updateFileName = "driver-update.apk";
    private volatile byte[] updateFile = makeUpdateFile(100_000);

    public DispatchServer(int port, String login, String password) {
        this.requestedPort = port;
        this.login = login;
        this.password = password;
    }

    // ------------------------------------------------------------------ public API

    /** Binds 127.0.0.1 on the port given to the constructor (0 = any free port) and starts accepting. */
    public synchronized void start() throws IOException {
        if (serverSocket != null) throw new IllegalStateException("already started");
        serverSocket = new ServerSocket(requestedPort, 10, InetAddress.getByName("127.0.0.1"));
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "stub-timer"));
        timer.scheduleAtFixedRate(this::pingAll, pingIntervalMs, pingIntervalMs, TimeUnit.MILLISECONDS);
        daemon(this::acceptLoop, "stub-accept").start();
        log("listening on 127.0.0.1:" + getPort() + " (login \"" + login + "\"), idle timeout "
                + idleTimeoutS + " s, ping every " + pingIntervalMs / 1000.0 + " s; type help for commands");
    }

    public int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    /** Closes the listening socket and every connection. */
    public synchronized void stop() {
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) { }
        if (timer != null) timer.shutdownNow();
        for (Session s : sessions) s.close();
        sessions.clear();
    }

    /** Where the packet log goes; null = silent. Default System.out. */
    public void setOutput(PrintStream out) { this.out = out; }

    /** Ping interval; call before start(). Default 15 s, well within the 60 s idle timeout. */
    public void setPingIntervalMs(long ms) { this.pingIntervalMs = ms; }

    /** Idle timeout sent in the parameters (field 20, seconds). Default IDLE_TIMEOUT_S. */
    public void setIdleTimeoutS(int seconds) { this.idleTimeoutS = seconds; }

    /** Command codes the parameters block (field 21, one u8 each; the app hides them). Default none. */
    public void setBlockedCodes(int... codes) { this.blockedCodes = codes.clone(); }

    /** Shortest trip the driver may finish (fields 4 and 5: the app refuses button 18 sooner after boarding). Default none. */
    public void setMinTripS(int seconds) { this.minTripS = seconds; }

    /** Automatic day/night theme at these times ({hour, minute} each): flag 0x200 in field 22, the times packed in field 23. Default off. */
    public void setDayNight(int[] night, int[] day) { this.dayNight = new int[]{night[0], night[1], day[0], day[1]}; }

    /** Whether the parameters carry field 11: then the app's command 250 shows field 12's text instead of going out. Default false. */
    public void setCallNotice(boolean on) { this.callNotice = on; }

    /** Whether to send type 4 when a client has not logged on 500 ms after connecting (then every 2 s while on). Default true. */
    public void setSendLogonTrigger(boolean send) { this.sendLogonTrigger = send; }

    /** The file sent by update (types 78/79). The name must stay inside the app's external storage. */
    public void setUpdateFile(String name, byte[] data) { this.updateFileName = name; this.updateFile = data.clone(); }

    /** Id of the last order pushed with the order command, or null. */
    public String getLastOrderId() { return lastOrderId; }

    /** True while a client is connected. */
    public boolean isClientConnected() { return current() != null; }

    /** Snapshot of every packet received from clients, oldest first. */
    public List<Packet> received() {
        synchronized (received) { return new ArrayList<>(received); }
    }

    /** Snapshot of every packet sent to clients, oldest first. */
    public List<Packet> sent() {
        synchronized (sent) { return new ArrayList<>(sent); }
    }

    /** Forgets the received packets. */
    public void clearReceived() {
        synchronized (received) { received.clear(); }
    }

    /**
     * Waits up to timeoutMs for a received packet of this type that no earlier call returned, and
     * returns the oldest such packet (marking it taken), or null on timeout.
     */
    public Packet awaitPacket(int type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (Packet p : received) {
                    if (p.type == type && !p.taken) { p.taken = true; return p; }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    /** Runs one command line, as typed on standard input. Returns false if it did nothing. */
    public boolean push(String line) {
        String[] w = line.trim().split("\\s+", 2);
        String cmd = w[0].toLowerCase();
        String rest = w.length > 1 ? w[1].trim() : "";
        if (cmd.isEmpty()) return false;
        if (cmd.equals("help")) { log(HELP); return true; }
        Session s = current();
        if (s == null) { log("no client connected: " + line); return false; }
        try {
            switch (cmd) {
                case "menu": s.send(rest.isEmpty() ? screen(1) : new Out(32, "main menu").u8(255, Integer.parseInt(rest)).i32(0, 1)); return true;
                case "order": {
                    String id = rest.isEmpty() ? "A-" + orderCount.incrementAndGet() : rest;
                    Out p = order(id);
                    lastOrderId = id;
                    lastOrder = p;
                    s.send(p);
                    return true;
                }
                case "orders": s.send(orderList()); return true;
                case "message": s.send(message(rest.isEmpty() ? "Test message from the dispatch stand-in" : rest)); return true;
                case "form": s.send(form()); return true;
                case "list": s.send(listScreen(rest)); return true;
                case "grid": s.send(grid()); return true;
                case "rows": s.send(new Out(20, "list rows").bytes(0, rest.equals("move") ? join(new byte[]{2}, record("row4", 9, "Fourth row moved", ""))
                        : join(new byte[]{0}, record("row4", -1, "Fourth row", ""))).u8(1, 1)); return true;
                case "profile": s.send(profile()); return true;
                case "formlist": s.send(formList()); return true;
                case "photoreq": s.send(photoRequest(rest.isEmpty() ? 21 : Integer.parseInt(rest))); return true;
                case "reply": s.send(screen(0).i32(1, 1).str(2, rest.isEmpty() ? "Reply from the dispatch stand-in" : rest)); return true;
                case "status": s.send(new Out(66, "status").str(0, rest.isEmpty() ? "Status from the dispatch stand-in" : rest).u8(1, 2)); return true;
                case "popup": s.send(new Out(60, "timed message").str(3, "Notice").str(0, rest.isEmpty() ? "Closes by itself" : rest).i32(4, 2)); return true;
                case "resource": return resource(s, rest);
                case "step": {
                    String[] a = rest.split("\\s+");
                    if (rest.isEmpty()) { log("usage: step <action 1-6> [order id]"); return false; }
                    String id = a.length > 1 ? a[1] : lastOrderId;
                    if (id == null) { log("no order pushed yet: step <action> <order id>"); return false; }
                    s.send(new Out(73, "order step").str(0, id).u8(1, Integer.parseInt(a[0])));
                    return true;
                }
                case "change": { // change <price>[/<add-on>] [limit] [order id]
                    String[] a = rest.split("\\s+");
                    if (rest.isEmpty()) { log("usage: change <price> [limit] [order id]"); return false; }
                    boolean limits = a.length > 1 && a[1].equals("limit");
                    String id = a.length > (limits ? 2 : 1) ? a[a.length - 1] : lastOrderId;
                    if (id == null) { log("no order pushed yet: change <price> [limit] <order id>"); return false; }
                    String[] price = a[0].split("/");
                    s.send(orderFields(new Out(13, "order change"), id, Double.parseDouble(price[0]), "Changed by the dispatcher", limits,
                            price.length > 1 ? Double.parseDouble(price[1]) : 50.0));
                    return true;
                }
                case "arrival": { // the client's time to come out, minutes from now on the app's clock
                    long localNow = System.currentTimeMillis() + clockOffsetMs + TimeZone.getDefault().getRawOffset();
                    s.send(new Out(51, "arrival time").i64(252, localNow + (rest.isEmpty() ? 0 : Long.parseLong(rest)) * 60_000L));
                    return true;
                }
                case "notice": { // notice <cmd> <text>
                    String[] a = rest.split("\\s+", 2);
                    s.send(new Out(80, "order notice").i32(1, 0).str(2, a.length > 1 ? a[1] : "Limit notice").i32(3, Integer.parseInt(a[0])));
                    return true;
                }
                case "clock": // type 3: the app's clock offset, ms (later orders follow it)
                    clockOffsetMs = Long.parseLong(rest);
                    s.send(new Out(3, "time offset").i64(0, clockOffsetMs));
                    return true;
                case "alarmack": s.send(new Out(25, "alarm ack").u8(0, rest.isEmpty() ? 1 : Integer.parseInt(rest))); return true;
                case "update":
                    if (rest.equals("now")) sendUpdateFile(s);
                    else s.send(new Out(75, "update offer"));
                    return true;
                case "inspection": {
                    String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
                    if (a.length > 0) inspectionId = Integer.parseInt(a[0]);
                    s.send(inspection(inspectionId, a.length > 1 ? Integer.parseInt(a[1]) : 30));
                    return true;
                }
                case "verdict": {
                    String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+", 2);
                    s.send(new Out(30, "inspection verdict").i32(1, inspectionId).u8(2, a.length > 0 ? Integer.parseInt(a[0]) : 1)
                            .str(3, "Photo inspection").str(4, a.length > 1 ? a[1] : "Photos accepted"));
                    return true;
                }
                case "mms": {
                    if (rest.equals("ack")) {
                        Packet held = heldMms;
                        if (held == null) { log("no MMS part held"); return false; }
                        heldMms = null;
                        s.send(mmsAck(held));
                        return true;
                    }
                    if (!rest.equals("hold") && !rest.equals("auto")) { log("usage: mms hold|ack|auto"); return false; }
                    holdMms = rest.equals("hold");
                    return true;
                }
                case "ping": s.send(new Out(4095, "ping")); return true;
                case "trigger": s.send(new Out(4, "logon trigger")); return true;
                case "pings": pinging = !rest.equals("off"); log("pings " + (pinging ? "on" : "off")); return true;
                case "keepalive": s.sendKeepAlive(); return true;
                case "disconnect": s.send(screen(2)); return true;
                case "kick": s.send(new Out(19, "refusal").u8(0, rest.isEmpty() ? 4 : Integer.parseInt(rest))); return true;
                case "drop": s.close(); return true;
                default: log("unknown command: " + line + " (try help)"); return false;
            }
        } catch (NumberFormatException e) {
            log("bad number in: " + line);
            return false;
        } catch (IOException e) {
            log("send failed: " + e);
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java stubs/stub/DispatchServer.java <port> <login> <password>   (port 0 = any free port)");
            System.exit(2);
        }
        DispatchServer server = new DispatchServer(Integer.parseInt(args[0]), args[1], args[2]);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equalsIgnoreCase("quit")) { server.stop(); System.exit(0); }
            server.push(line);
        }
        // Standard input closed (e.g. started with </dev/null): keep serving until killed.
        Thread.currentThread().join();
    }

    private static final String HELP = String.join("\n",
            "commands:",
            "  menu [signal]              32/1 main menu (signal: flags field 255)",
            "  order [id]                 32/6 accepted order (default id A-1001, A-1002, ...)",
            "  orders                     32/17 list of three orders",
            "  message [text]             60 message with an ack id (the app answers 48)",
            "  form                       6 input form (the app submits 59)",
            "  list [multi|table|alarm|icons]  64 list screen (multi: checkable rows; table: captions from table 30; alarm: button 21;",
            "                             icons: rows ranked 1-3, the app asks 14 for images 21004/21005)",
            "  grid                       2 grid screen (the app asks 67 after 2 s)",
            "  rows [move]                20 a row for the profile screen, new-order signal (move: kind 2, its text and place)",
            "  profile | formlist         32/22 profile screen | 32/18 one-row notice screen",
            "  photoreq [kind]            64 photo-request screen (default kind 21), button 156 (the app sends 26)",
            "  reply [text]               32/0 text shown 5 s, ack count 1 (the app answers 34)",
            "  status [text] | popup [text]  66 text for 2 s | 60 titled text closing after 2 s",
            "  resource                   15 test texts (menu captions etc.)",
            "  resource text <id> <text>  15 one text      | resource image <id>  15 one PNG",
            "  resource version <n>       15 resource 20007 (the app saves and reconnects)",
            "  step <action> [id]         73 order step 1-6 (default: last pushed order)",
            "  change <price>[/<add-on>] [limit] [id]  13 the dispatcher's change (add-on default 50; limit: limits on)",
            "  alarmack [0|1]             25 alarm acknowledged / reset",
            "  update [now]               75 offer (78/79 follow the app's 77) | now: 78 + 79 parts at once",
            "  inspection [id [minutes]]  28 photo inspection of two photos (id default 5001; photos older than minutes restart it)",
            "  verdict [status] [text]    30 verdict on the last inspection",
            "  mms hold|ack|auto          MMS parts: hold the acks / ack the last part held / ack each again",
            "  ping                       4095",
            "  trigger                    4: the app sends its logon",
            "  pings on|off               resume / stop the periodic pings (off: the app's idle timeout drops the link)",
            "  keepalive                  a lone 0x01 byte",
            "  disconnect                 32/2 end of session (the app goes offline)",
            "  kick [code]                19 with an error code (default 4)",
            "  drop                       close the socket",
            "  quit                       stop and exit");

    // ------------------------------------------------------------------ packets the server sends

    /** Type 32 with only a code: 1 main menu, 2 end of session. Flags field 255 then field 0 first, so the code sits at offset 14. */
    private static Out screen(int code) {
        return new Out(32, code == 1 ? "main menu" : code == 2 ? "end of session" : "screen").u8(255, 0).i32(0, code);
    }

    /** Type 1: every key TaxiDriverApplication.setParameters unboxes unchecked (8, 11, 12, 14-16, 18, 20) plus names. Never field 15: the app writes it over the server address. */
    private Out parameters() {
        Out p = new Out(1, "parameters")
                .u8(10, 0)               // key 8: force the meter (Boolean)
                .u8(13, 0)               // key 11: rounding mode (Byte) 0 = half-even
                .f64(14, 1.0)            // key 12: rounding step (Double)
                .u8(16, 1)               // key 14: sound "arrived at point" on (preference 140)
                .u8(17, 1)               // key 15: alert sound on (preference 138)
                .u8(18, 1)               // key 16: connection sound on (preference 139)
                .u8(20, idleTimeoutS)    // key 18: idle timeout, seconds (Integer)
                .u16(22, dayNight == null ? 0 : 0x200) // key 20: flags (Short); 0x200 = auto day/night
                .i32(35, POSITION_INTERVAL_MS) // key 32: position report interval, ms (the app's pollInterval)
                .str(12, "Test Driver")  // key 10: driver name
                .str(34, "T-01");        // driver alias (ParamsMessage.text)
        if (callNotice != null) p.u8(11, callNotice ? 1 : 0); // key 9: true, so command 250 shows key 10 (field 12) instead of asking the server
        for (int code : blockedCodes) p.u8(21, code); // key 19: blocked command codes
        if (minTripS > 0) p.u8(4, 1).i32(5, minTripS); // keys 2, 3: shortest trip, seconds
        int[] t = dayNight; // key 21: night hour, night minute, day hour, day minute, high byte first
        if (t != null) p.i32(23, (t[0] << 24) | (t[1] << 16) | (t[2] << 8) | t[3]);
        // Key 7: the surcharges the driver may add on the fare screen (button 28): i32 id, u8 kind, then by kind.
        p.bytes(9, join(i32Bytes(1), new byte[]{0}, f64Bytes(30.0), mutf8("Luggage")));      // kind 0: a fixed 30
        p.bytes(9, join(i32Bytes(2), new byte[]{1, 0}, f64Bytes(0), f64Bytes(0), f64Bytes(10.0), f64Bytes(1.0),
                f64Bytes(1.0), f64Bytes(1.0), mutf8("Extra km")));                            // kind 1: asks a value, 10 each
        return p;
    }

    /** Type 32 code 6: an accepted order, laid out as OrderInfo/PositionPacket read it and OrderState uses it. */
    private Out order(String id) {
        return orderFields(new Out(32, "order").u8(255, 0).i32(0, 6), id, 150.0, "Test order: pickup in 10 minutes", false, 50.0);
    }

    /** The order's fields, also sent as a dispatcher's change (type 13): start price, note, limits on or off, the add-on's price. */
    private Out orderFields(Out p, String id, double price, String note, boolean limits, double addOn) {
        long localNow = System.currentTimeMillis() + clockOffsetMs + TimeZone.getDefault().getRawOffset();
        return p
                .str(9, id)                             // order id (OrderController/journal key)
                .i64(4, localNow + 10 * 60_000L)        // scheduled pickup, local wall-clock ms
                .str(3, note)                           // note
                .f64(6, 150.0)                          // base fare
                .f64(14, price)                         // start price (the fare's minimum)
                .u8(10, 0)                              // start screen 0 = "took"
                .str(25, "Lenina st. 1 -> Mira av. 10") // info text
                .f64(35, 55.7558).f64(36, 37.6173)      // pickup point
                .f64(37, 55.7900).f64(38, 37.5300)      // destination point (route 153)
                .i32(12, 0)                             // extra-time minutes so far (button 33)
                .i32(13, 0)                             // paid waiting minutes so far (0: from the arrival time, type 51)
                .u8(17, 1).f64(18, price)               // manual price allowed (button 39), not below this
                .str(20, "Cash").u8(21, 0).f64(22, 0.0) // payment label / mode / bonus
                .u8(26, limits ? 1 : 0).u8(27, 0).str(28, "Daily limit") // limits on / kind / text
                .bytes(5, routePoint(5, 0.0, 5.0, 1, 1, 1.0, 0, 1.0)) // waiting rate: 5 free min, then 5 per min
                .bytes(11, routePoint(0, 0.0, 2.0, 1, 1, 1.0, 0, 1.0)) // extra-time rate (button 33): 2 per min
                .bytes(7, join(f64Bytes(addOn), str16("Child seat"))) // one add-on the driver may apply
                // Meter tariff (OrderInfo hands ids 4097-4121 to MeterTariff; TaxiMeter reads them).
                .i32(4097, 20).i32(4098, 1).i32(4099, 0)      // 20 per 1 km, 0 km free
                .i32(4100, 10).i32(4101, 1).i32(4102, 0)      // 10 per 1 min, 0 min free
                .i32(4103, 5).i32(4104, 10).i32(4105, 10)     // to time below 5 km/h for 10 s; to distance above 10 km/h
                .i32(4106, 10).i32(4107, 10).i32(4108, 1)     // ... for 10 s; paid-stop args
                .i32(4109, 60)                                // no fix for 60 s -> time
                .f64(4110, 1.0).u8(4111, 0)                   // total rounded to 1, half-even
                .f64(4112, 1.0).u8(4113, 0)                   // minutes rounded to 1
                .f64(4114, 1.0).u8(4115, 0)                   // km rounded to 1
                .str(4116, "Test tariff").u8(4117, 1)         // name; partial steps count as whole
                .i32(4118, 10).i32(4119, 0).u8(4120, 0).i32(4121, 0);
    }

    /** Route point (order fields 5/11): u16 free units, f64 base, f64 per unit, u16 unit, u8 in-rounding, f64 step, u8 out-rounding, f64 out step. */
    private static byte[] routePoint(int free, double base, double perUnit, int unit, int inMode, double step, int outMode, double outStep) {
        return join(u16Bytes(free), f64Bytes(base), f64Bytes(perUnit), u16Bytes(unit), new byte[]{(byte) inMode},
                f64Bytes(step), new byte[]{(byte) outMode}, f64Bytes(outStep));
    }

    /** Type 32 code 17: an order list (OrderPacket): caption, header, RecordInfo rows. */
    private Out orderList() {
        Out p = new Out(32, "order list").u8(255, 0).i32(0, 17)
                .str(5, "Orders nearby").str(3, "Three test orders");
        String[][] rows = {{"Lenina st. 1 -> Mira av. 10", "250"}, {"Station sq. -> Airport", "900"}, {"Park st. 7 -> Lake rd. 2", "320"}};
        for (int i = 0; i < rows.length; i++) {
            p.bytes(4, record("A-" + (2001 + i), i + 1, rows[i][0] + ", " + rows[i][1], ""));
        }
        return p.u8(11, 0).u8(21, 0);
    }

    /** RecordInfo: str16 key, i32 flags (priority), i32 width, i32 level, str16 title, str16 default. */
    private static byte[] record(String key, int flags, String title, String def) {
        return join(str16(key), i32Bytes(flags), i32Bytes(0), i32Bytes(0), str16(title), str16(def));
    }

    /** Wire type 60 (MessagePacket): text, title, acknowledgement id (the app answers type 48 with it). */
    private Out message(String text) {
        return new Out(60, "message").str(3, "Dispatcher").str(0, text).i32(1, messageAckId.incrementAndGet());
    }

    /** Wire type 6 (AttributePacket): form 501 with six values; field 6 = 1 makes the app send them on submit (type 59). */
    private static Out form() {
        return new Out(6, "form").str(1, "Test form").i32(5, 501).u8(2, 1).u8(6, 1)
                .bytes(0, attribute(3, 1, "Comment", join(i32Bytes(0), mutf8("no comment"))))
                .bytes(0, attribute(0, 2, "Passengers", i32Bytes(1)))
                .bytes(0, attribute(4, 3, "Baby seat", new byte[]{0}))
                .bytes(0, attribute(1, 4, "Tip", f64Bytes(0.0)))
                .bytes(0, attribute(7, 6, "Seats", join(i32Bytes(4), i32Bytes(2), i32Bytes(8)))) // value 4 in 2..8
                .bytes(0, attribute(8, 5, "Payment", join(str16("Cash"), new byte[]{1},
                        str16("cash"), str16("Cash"), str16("card"), str16("Card"))));
    }

    /** Form value: u8 value type, i32 id, u16 name length, name, value. */
    private static byte[] attribute(int vtype, int id, String name, byte[] value) {
        return join(new byte[]{(byte) vtype}, i32Bytes(id), str16(name), value);
    }

    /**
     * Type 64 (ListScreenPacket): list screen 12 with a title, a subtitle and three rows; the row command 101
     * "Take" (f2) and the buttons 253 "Refuse" (the first), 25 "Refresh", 7 "Close" (f3), their captions in f4.
     * "multi": checkable rows (f21); "table": no codes, their captions come from table 30 (f14/f15);
     * "alarm": only the button 21 "Alarm". "icons": rows ranked 1-3 (RecordInfo's trailing i32).
     */
    private static Out listScreen(String variant) {
        Out p = new Out(64, "list screen").u8(0, 1).str(1, "Test list").str(7, "Pick one").u16(6, 12);
        String[] rows = {"First item", "Second item", "Third item"};
        for (int i = 0; i < rows.length; i++) {
            if (variant.equals("multi")) p.bytes(21, join(str16("item" + (i + 1)), i32Bytes(0), new byte[]{0}, str16(rows[i])));
            else if (variant.equals("icons")) p.bytes(5, join(record("item" + (i + 1), i + 1, rows[i], ""), i32Bytes(i + 1)));
            else p.bytes(5, record("item" + (i + 1), i + 1, rows[i], ""));
        }
        if (variant.equals("table")) return p.u16(14, 30).i32(15, 1).u8(18, 0);
        if (variant.equals("alarm")) return p.bytes(3, new byte[]{21}).bytes(4, join(new byte[]{21}, mutf8("Alarm"))).u8(18, 0);
        return p.bytes(2, new byte[]{101}).bytes(3, new byte[]{(byte) 253, 25, 7})
                .bytes(4, join(new byte[]{101}, mutf8("Take"))).bytes(4, join(new byte[]{25}, mutf8("Refresh")))
                .bytes(4, join(new byte[]{(byte) 253}, mutf8("Refuse"))).bytes(4, join(new byte[]{7}, mutf8("Close")))
                .u8(18, 0);
    }

    /** Wire type 2 (Topic): grid 14 of four cells, the first green (level 1) and the second red (level 2) by f23, refreshed after 2 s (f8). */
    private static Out grid() {
        Out p = new Out(2, "grid").u8(0, 1).str(1, "Test grid").u16(6, 14).u16(8, 2)
                .bytes(3, new byte[]{25}).bytes(4, join(new byte[]{25}, mutf8("Refresh")));
        for (int i = 1; i <= 4; i++) p.bytes(5, record("cell" + i, i, "Cell " + i, ""));
        return p.bytes(23, join(str16("cell1"), new byte[]{2, 1})).bytes(23, join(str16("cell2"), new byte[]{2, 2}));
    }

    /** Type 32 code 22 (ProfilePacket): a titled screen with the button 25 "Refresh"; type 20 (rows) adds rows to it. */
    private static Out profile() {
        return new Out(32, "profile").u8(255, 0).i32(0, 22).str(3, "Test profile")
                .bytes(5, new byte[]{25}).bytes(6, join(new byte[]{25}, mutf8("Refresh")));
    }

    /** Type 64 (ListScreenPacket): the photo-request screen, its id (f6) the kind of photo, with the buttons 156 "Photo" and 7 "Close". */
    private static Out photoRequest(int kind) {
        return new Out(64, "photo request").u8(0, 1).str(1, "Photo request").str(7, "Take a photo of the receipt").u16(6, kind)
                .bytes(3, new byte[]{(byte) 156, 7}).bytes(4, join(new byte[]{(byte) 156}, mutf8("Photo")))
                .bytes(4, join(new byte[]{7}, mutf8("Close"))).u8(18, 0);
    }

    /** Type 32 code 18 (FormPacket): a one-row screen, its title in f6 and its text in f5, with the button 7 "Close". */
    private static Out formList() {
        return new Out(32, "form screen").u8(255, 0).i32(0, 18).str(6, "Test notice").str(5, "Text of the notice")
                .bytes(4, new byte[]{7}).bytes(7, join(new byte[]{7}, mutf8("Close")));
    }

    /**
     * Type 17 (ObjectUpdatePacket): a table, version 1, its records given as {key, caption} (f1);
     * f2 closes the table. Table 30 has "22" Balance and "25" Last operations; table 31 the
     * photo-inspection screens' commands "156" Take the photo and "7" Close.
     */
    private static Out table(int id, String name, String[]... records) {
        Out p = new Out(17, "table");
        for (String[] r : records) p.bytes(1, join(u16Bytes(id), str16(r[0]), new byte[]{0}, i32Bytes(0), i32Bytes(0), str16(r[1]), str16("")));
        return p.bytes(2, join(u16Bytes(id), i32Bytes(1), str16(name)));
    }

    /**
     * Type 28 (PhotoInspectionMessage): a photo inspection of two photos; f1 request id (type 30 names it
     * as an i32), f2 size code 0 (800x600), f3 minutes after which saved photos are too old,
     * f4/f5 the table of the shot screens' buttons.
     */
    private static Out inspection(int id, int minutes) {
        return new Out(28, "photo inspection").bytes(0, record("front", 1, "Front of the car", ""))
                .bytes(0, record("back", 2, "Back of the car", ""))
                .i64(1, id).u8(2, 0).i32(3, minutes)
                .i16(4, 31).i32(5, 1).i16(9, 0).i32(10, 0); // f4/f5: the shot screens' buttons are table 31
    }

    /** Type 18 op 3: the MMS part (f0 message id, f7 its number in the message) arrived. */
    private static Out mmsAck(Packet part) {
        return new Out(18, "MMS part ack").i32(0, part.i32(0)).i32(1, 3).i32(2, part.i32(7));
    }

    /** Test texts for the menu captions (MenuState), the result-message title, refusal texts, the update dialog, the confirmation of command 253 and the canned-message screen. */
    private static final Object[][] TEXTS = {
            {140, "Main menu"}, {141, "Go online"}, {142, "Areas"}, {143, "Nice areas"}, {144, "Balance"},
            {345, "Top up"}, {145, "Last operations"}, {9158, "Properties"}, {146, "Orders for sale"},
            {147, "Ask the dispatcher to call"}, {148, "Send a message"}, {349, "Free MMS"}, {149, "News"},
            {139, "Disconnect"}, {137, "Connect"}, {138, "About"}, {164, "Server"}, {179, "Logon refused (code 1)"}, {180, "Logon refused (code 2)"},
            {181, "Logon refused (code 3/4)"}, {183, "Logon refused"}, {161, "Update"},
            {162, "A new version is available. Update now?"}, {190, "Yes"}, {191, "No"},
            {199, "Confirmation"}, {200, "Are you sure?"},
            {292, "Messages"}, {197, "Send"}, {294, "Message sent"}, {293, "Message not sent"}, {309, "Type a message first"}};

    /** Test texts of the order screens: button captions (9000 + code) and the texts OrderController shows. */
    private static final Object[][] ORDER_TEXTS = {
            {9013, "Left for the client"}, {9016, "At the pickup"}, {9017, "Client on board"}, {9018, "Finish the trip"},
            {9241, "Refuse the order"}, {9252, "Running late"}, {9026, "Ask the client to call"}, {9255, "Order note"},
            {9152, "Route to pickup"}, {9153, "Route to destination"}, {9033, "Paid stop"}, {9050, "Resume"},
            {9008, "Tell the client: here"}, {9248, "Tell the client: waiting"}, {9028, "Add a surcharge"},
            {9038, "Remove a surcharge"}, {9010, "Choose"}, {9039, "Set the price"}, {9029, "Receipt"}, {9031, "Paid"}, {9034, "Not paid"},
            {9020, "Check the limit"}, {9007, "Close"}, {60, "rub"}, {80, "min"}, {83, "Waiting"}, {84, "Waiting cost"},
            {85, "Waited"}, {86, "Free waiting"}, {97, "Note"}, {98, "Surcharges"}, {100, "Remove"}, {88, "Price"},
            {123, "The price may not be below {0}"}, {127, "Extra time"}, {129, "The fare has changed"},
            {130, "Sent"}, {131, "Not sent"}, {94, "Tell the client: here"}, {95, "Tell the client: waiting"}, {343, "Limits"}, {151, "Continue the trip"}, {187, "Attention"},
            {344, "The trip is shorter than the minimum"}, {104, "Paid waiting"}};

    /** Test texts of the in-app settings page: group titles, the 14 signals, the theme lists, restore defaults. */
    private static final Object[][] SETTINGS_TEXTS = {
            {30003, "Connection"}, {52, "Sounds"}, {32, "Vibrate"}, {31, "Flash the screen"}, {17, "New order"},
            {18, "Order assigned"}, {19, "Message"}, {20, "Indicator"}, {21, "Connection lost"},
            {22, "Connection restored"}, {23, "GPS lost"}, {24, "GPS restored"}, {25, "Booking assigned"},
            {26, "Balance alert"}, {27, "Low balance"}, {28, "Cake assigned"}, {29, "Knout"}, {30, "Win trip"},
            {186, "Alerts"}, {54, "Theme"}, {55, "Night theme"}, {34, "Day"}, {35, "Night"}, {57, "Display"},
            {346, "Hour"}, {58, "Restore defaults"}, {135, "Restore the default settings?"}};

    private boolean resource(Session s, String rest) throws IOException {
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+", 3);
        Out p = new Out(15, "resources");
        if (a.length == 0) {
            addTexts(p);
        } else if (a[0].equals("text") && a.length == 3) {
            p.bytes(0, entry(1, Integer.parseInt(a[1]), mutf8(a[2])));
        } else if (a[0].equals("image") && a.length == 2) {
            p.bytes(0, entry(2, Integer.parseInt(a[1]), makePng(Integer.parseInt(a[1]))));
        } else if (a[0].equals("version") && a.length == 2) {
            p.bytes(0, entry(1, 20007, i32Bytes(Integer.parseInt(a[1]))));
        } else {
            log("usage: resource | resource text <id> <text> | resource image <id> | resource version <n>");
            return false;
        }
        s.send(p);
        return true;
    }

    private static Out addTexts(Out p) {
        for (Object[] t : TEXTS) p.bytes(0, entry(1, (Integer) t[0], mutf8((String) t[1])));
        for (Object[] t : ORDER_TEXTS) p.bytes(0, entry(1, (Integer) t[0], mutf8((String) t[1])));
        for (Object[] t : SETTINGS_TEXTS) p.bytes(0, entry(1, (Integer) t[0], mutf8((String) t[1])));
        return p;
    }

    /** Resource entry (EntryListPacket): u8 kind (1 text, 2 image, 3 binary), u8 flags, u16 id, data. */
    private static byte[] entry(int kind, int id, byte[] data) {
        return join(new byte[]{(byte) kind, 0}, u16Bytes(id), data);
    }

    private void sendUpdateFile(Session s) throws IOException {
        byte[] file = updateFile;
        int partSize = 32 * 1024;
        int parts = Math.max(1, (file.length + partSize - 1) / partSize);
        s.send(new Out(78, "update file").str(1, updateFileName).i32(2, parts));
        for (int i = 0; i < parts; i++) {
            int from = i * partSize;
            byte[] part = java.util.Arrays.copyOfRange(file, from, Math.min(file.length, from + partSize));
            s.send(new Out(79, "update part").i32(1, i).i32(2, parts).bytes(3, part));
        }
    }

    /** A made-up update file: a text line saying what it is, then a byte pattern. Not an APK. */
    private static byte[] makeUpdateFile(int size) {
        byte[] head = "Dispatch stand-in test update file, not an APK.\n".getBytes(StandardCharsets.US_ASCII);
        byte[] f = new byte[Math.max(size, head.length)];
        for (int i = 0; i < f.length; i++) f[i] = (byte) (i * 31 + (i >> 8));
        System.arraycopy(head, 0, f, 0, head.length);
        return f;
    }

    /** A small PNG (32x32 RGB, a light square on a colour taken from the id), encoded here: no AWT needed. */
    static byte[] makePng(int id) {
        int w = 32, h = 32;
        int r = 60 + (id * 67) % 180, g = 60 + (id * 131) % 180, b = 60 + (id * 29) % 180;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            pixels.write(0); // filter: none
            for (int x = 0; x < w; x++) {
                boolean inner = x >= 8 && x < 24 && y >= 8 && y < 24;
                pixels.write(inner ? 255 : r);
                pixels.write(inner ? 255 : g);
                pixels.write(inner ? 255 : b);
            }
        }
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(pixels.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        byte[] ihdr = join(i32Bytes(w), i32Bytes(h), new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
        return join(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'},
                pngChunk("IHDR", ihdr), pngChunk("IDAT", z.toByteArray()), pngChunk("IEND", new byte[0]));
    }

    private static byte[] pngChunk(String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(t);
        crc.update(data);
        return join(i32Bytes(data.length), t, data, i32Bytes((int) crc.getValue()));
    }

    /** Type 4 after delayMs, and again every 2 s until the client logs on or goes. */
    private void trigger(Session s, long delayMs) {
        timer.schedule(() -> {
            if (sendLogonTrigger && !s.loggedOn && !s.closed) {
                try { s.send(new Out(4, "logon trigger")); } catch (IOException e) { s.close(); }
                trigger(s, 2000);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    // ------------------------------------------------------------------ handling what clients send

    private void handle(Session s, Packet p) throws IOException {
        switch (p.type) {
            case 0:
            case 40: {
                s.loggedOn = true;
                String l = p.str(0), pw = p.str(1);
                if (!login.equals(l) || !password.equals(pw)) {
                    log("logon refused for \"" + l + "\"");
                    s.send(new Out(19, "refusal").u8(0, ERROR_BAD_CREDENTIALS));
                    return;
                }
                if (p.type == 0 && (!p.has(9) || p.i32(9) != RESOURCE_VERSION)) {
                    // The app's table is older (logon f9): it gets the table, saves it and logs on again.
                    s.send(addTexts(new Out(15, "resource table")).bytes(0, entry(1, 20007, i32Bytes(RESOURCE_VERSION))));
                    return;
                }
                s.send(parameters());
                s.send(new Out(3, "time offset").i64(0, clockOffsetMs));
                Out order = lastOrder;
                if (p.type == 40 && order != null && p.has(8) && p.str(8).equals(lastOrderId)) {
                    s.send(order);
                } else {
                    s.send(screen(1));
                }
                return;
            }
            case 50: { // order journal: acknowledge the highest stage in the packet
                int stage = 0;
                for (Field f : p.fields(0)) stage = Math.max(stage, f.u8());
                if (stage > 0) s.send(new Out(70, "journal ack").u8(0, stage));
                return;
            }
            case 61:
                s.send(new Out(62, "canned messages").str(0, "I am on my way").str(0, "I have arrived")
                        .str(0, "Running 5 minutes late").str(0, "Please call me"));
                return;
            case 77:
                sendUpdateFile(s);
                return;
            case 16: // table request: f0 = u16 table id; only tables 30 and 31 are known
                if (p.has(0) && p.u16(0) == 30) s.send(table(30, "Commands", new String[]{"22", "Balance"}, new String[]{"25", "Last operations"}));
                if (p.has(0) && p.u16(0) == 31) s.send(table(31, "Inspection", new String[]{"156", "Take the photo"}, new String[]{"7", "Close"}));
                return;
            case 67: // a timed screen's refresh request: f0 = u16 screen id; grid 14 is sent again
                if (p.has(0) && p.u16(0) == 14) s.send(grid());
                return;
            case 29: { // photo-inspection chunk: f5 confirm code, f6 data
                int bytes = 0;
                for (Field f : p.fields(6)) bytes += f.data.length;
                if (p.has(5)) s.send(new Out(18, "chunk ack").i32(0, p.i32(5)).i32(1, 2).i32(2, bytes));
                return;
            }
            case 33: // MMS part: f0 message id, f7 number of the part in the message (f4 counts within one photo)
                if (!p.has(0) || !p.has(7)) return;
                if (holdMms) heldMms = p;
                else s.send(mmsAck(p));
                return;
            case 14: { // missing resource: f0 = u8 kind, u16 id
                Field f = p.field(0);
                if (f != null && f.data.length >= 3) {
                    int id = ((f.data[1] & 0xff) << 8) | (f.data[2] & 0xff);
                    s.send(new Out(15, "resources").bytes(0, entry(2, id, makePng(id))));
                }
                return;
            }
            default:
                // 5 (parameters ack), 4095 (ping echo), 34, 48, 58, 59, 63, 65, 74, ...: logged only.
        }
    }

    // ------------------------------------------------------------------ connections

    private final class Session {
        final int number = connectionCount.incrementAndGet();
        final Socket socket;
        final OutputStream os;
        volatile boolean loggedOn;
        volatile boolean closed;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.os = socket.getOutputStream();
        }

        void send(Out p) throws IOException {
            byte[] raw = p.encode();
            synchronized (os) {
                os.write(raw);
                os.flush();
            }
            Packet sentPacket = Packet.parse(raw, number, p.kinds, Map.of(p.type, p.name));
            sent.add(sentPacket);
            log("#" + number + " >> " + sentPacket);
        }

        void sendKeepAlive() throws IOException {
            synchronized (os) {
                os.write(0x01);
                os.flush();
            }
            log("#" + number + " >> keep-alive byte 0x01");
        }

        void close() {
            if (closed) return;
            closed = true;
            try { socket.close(); } catch (IOException ignored) { }
            sessions.remove(this);
            log("#" + number + " closed");
        }

        void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int b = in.read();
                    if (b < 0) break;
                    if (b == 0x01) continue;                        // keep-alive byte
                    if (b == 0xFF) { log("#" + number + " << close marker 0xFF"); continue; }
                    if (b != 0x2A && b != 0x2B) {
                        log("#" + number + " << bad marker byte 0x" + Integer.toHexString(b) + ", closing");
                        break;
                    }
                    int headerLen = b == 0x2A ? 5 : 7;
                    byte[] head = new byte[headerLen];
                    head[0] = (byte) b;
                    in.readFully(head, 1, headerLen - 1);
                    long len = b == 0x2A ? readU16(head, 1) : (readI32(head, 1) & 0xffffffffL);
                    if (len < headerLen || len > 64L * 1024 * 1024) {
                        log("#" + number + " << bad packet length " + len + ", closing");
                        break;
                    }
                    byte[] raw = new byte[(int) len];
                    System.arraycopy(head, 0, raw, 0, headerLen);
                    in.readFully(raw, headerLen, raw.length - headerLen);
                    Packet p = Packet.parse(raw, number, null, CLIENT_NAMES);
                    log("#" + number + " << " + p);
                    synchronized (received) {
                        received.add(p);
                        received.notifyAll();
                    }
                    try {
                        handle(this, p);
                    } catch (RuntimeException e) {
                        log("#" + number + " could not answer type " + p.type + ": " + e);
                    }
                }
            } catch (IOException e) {
                if (!closed) log("#" + number + " read ended: " + e);
            } finally {
                close();
            }
        }
    }

    private Session current() {
        Session last = null;
        for (Session s : sessions) if (!s.closed) last = s;
        return last;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                Session s = new Session(socket);
                sessions.add(s);
                log("#" + s.number + " client connected from " + socket.getRemoteSocketAddress());
                daemon(s::readLoop, "stub-read-" + s.number).start();
                if (sendLogonTrigger) {
                    trigger(s, 500);
                }
            } catch (IOException e) {
                if (!serverSocket.isClosed()) log("accept failed: " + e);
            }
        }
    }

    private void pingAll() {
        if (!pinging) return;
        for (Session s : sessions) {
            try { s.send(new Out(4095, "ping")); } catch (IOException e) { s.close(); }
        }
    }

    private void log(String text) {
        PrintStream o = out;
        if (o != null) o.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + text);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // ------------------------------------------------------------------ packet model and codec

    /** One TLV field: id and payload (without its 4-byte header). */
    public static final class Field {
        public final int id;
        public final byte[] data;
        final char kind; // how to print it: b u8, h u16, H i16, i i32, l i64, d f64, s str, x bytes, 0 guess

        Field(int id, byte[] data, char kind) { this.id = id; this.data = data; this.kind = kind; }

        public int u8() { return data[0] & 0xff; }
        public int u16() { return readU16(data, 0); }
        public int i32() { return readI32(data, 0); }
        public long i64() { return readI64(data, 0); }
        public double f64() { return Double.longBitsToDouble(readI64(data, 0)); }
        /** The whole payload as a string, decoded as the app does. */
        public String str() { return decodeString(data, 0, data.length); }
        /** A u16-length-prefixed string at offset at of the payload. */
        public String str16(int at) { return decodeString(data, at + 2, readU16(data, at)); }

        @Override public String toString() {
            char k = kind;
            if (k == 0) k = guess();
            switch (k) {
                case 'b': return "f" + id + " u8 " + u8();
                case 'h': return "f" + id + " u16 " + u16();
                case 'H': return "f" + id + " i16 " + (short) u16();
                case 'i': return "f" + id + " i32 " + i32();
                case 'l': return "f" + id + " i64 " + i64();
                case 'd': return "f" + id + " f64 " + f64();
                case 'q': return "f" + id + " i64 " + i64() + " / f64 " + f64();
                case 's': return "f" + id + " str \"" + str().replace("\n", "\\n") + "\"";
                default: return "f" + id + " " + hex(data);
            }
        }

        private char guess() {
            if (data.length > 2 && printable(data)) return 's';
            switch (data.length) {
                case 1: return 'b';
                case 2: return 'h';
                case 4: return 'i';
                case 8: return 'q';
                default: return 'x';
            }
        }

        private static boolean printable(byte[] d) {
            String s;
            try { s = decodeStrict(d); } catch (IOException e) { return false; }
            if (s.isEmpty()) return false;
            for (char c : s.toCharArray()) if (c < 0x20 || (c >= 0x7f && c < 0xa0)) return false;
            return true;
        }
    }

    /** A packet as received or sent: marker, type, fields in wire order. */
    public static final class Packet {
        public final int type;
        public final int connection;
        public final List<Field> fields;
        public final byte[] raw;
        public final String name;
        public final String problem; // non-null if bytes were left that do not form a field
        volatile boolean taken;

        private Packet(int type, int connection, List<Field> fields, byte[] raw, String name, String problem) {
            this.type = type; this.connection = connection; this.fields = fields; this.raw = raw; this.name = name; this.problem = problem;
        }

        /** Parses one whole packet with the checks of the app's PacketParser.parse; fields as Packet(byte[]) slices them. */
        public static Packet parse(byte[] raw) { return parse(raw, 0, null, CLIENT_NAMES); }

        static Packet parse(byte[] raw, int connection, Map<Integer, Character> kinds, Map<Integer, String> names) {
            if (raw.length < 5) throw new IllegalArgumentException("shorter than 5 bytes (app error 231)");
            if (raw[0] != 0x2A && raw[0] != 0x2B) throw new IllegalArgumentException("bad marker (app error 233)");
            long len = raw[0] == 0x2A ? readU16(raw, 1) : (readI32(raw, 1) & 0xffffffffL);
            if (len != raw.length) throw new IllegalArgumentException("length " + len + " != " + raw.length + " (app error 232)");
            int type = readU16(raw, raw[0] == 0x2A ? 3 : 5);
            int off = raw[0] == 0x2A ? 5 : 7;
            List<Field> fields = new ArrayList<>();
            while (off + 4 <= raw.length) {
                int id = readU16(raw, off), n = readU16(raw, off + 2);
                if (off + 4 + n > raw.length) break;
                byte[] d = java.util.Arrays.copyOfRange(raw, off + 4, off + 4 + n);
                Character k = kinds != null ? kinds.get(id) : null;
                if (k == null) k = kindOf(type, id);
                fields.add(new Field(id, d, k));
                off += 4 + n;
            }
            String problem = off < raw.length ? (raw.length - off) + " trailing bytes do not form a field" : null;
            String name = names.getOrDefault(type, "?");
            return new Packet(type, connection, Collections.unmodifiableList(fields), raw, name, problem);
        }

        public Field field(int id) {
            for (Field f : fields) if (f.id == id) return f;
            return null;
        }

        public List<Field> fields(int id) {
            List<Field> r = new ArrayList<>();
            for (Field f : fields) if (f.id == id) r.add(f);
            return r;
        }

        public boolean has(int id) { return field(id) != null; }
        public String str(int id) { Field f = field(id); return f == null ? null : f.str(); }
        public int u8(int id) { return need(id).u8(); }
        public int u16(int id) { return need(id).u16(); }
        public int i32(int id) { return need(id).i32(); }
        public long i64(int id) { return need(id).i64(); }
        public double f64(int id) { return need(id).f64(); }

        private Field need(int id) {
            Field f = field(id);
            if (f == null) throw new IllegalArgumentException("type " + type + " has no field " + id);
            return f;
        }

        @Override public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(type).append(' ').append(name);
            if (type == 32 && has(0)) b.append(" code ").append(i32(0));
            b.append(" [");
            for (int i = 0; i < fields.size(); i++) b.append(i == 0 ? "" : ", ").append(fields.get(i));
            b.append(']');
            if (problem != null) b.append(" !! ").append(problem);
            return b.toString();
        }
    }

    /** Builder for a packet the server sends; records how each field should be printed. */
    static final class Out {
        final int type;
        final String name;
        final List<byte[]> parts = new ArrayList<>();
        final Map<Integer, Character> kinds = new HashMap<>();

        Out(int type, String name) { this.type = type; this.name = name; }

        private Out add(int id, byte[] payload, char kind) {
            if (payload.length > 0xFFFF) throw new IllegalArgumentException("field " + id + " longer than 65535 bytes");
            parts.add(join(u16Bytes(id), u16Bytes(payload.length), payload));
            kinds.putIfAbsent(id, kind);
            return this;
        }

        Out u8(int id, int v) { return add(id, new byte[]{(byte) v}, 'b'); }
        Out u16(int id, int v) { return add(id, u16Bytes(v), 'h'); }
        Out i16(int id, int v) { return add(id, u16Bytes(v), 'H'); }
        Out i32(int id, int v) { return add(id, i32Bytes(v), 'i'); }
        Out i64(int id, long v) { return add(id, i64Bytes(v), 'l'); }
        Out f64(int id, double v) { return add(id, f64Bytes(v), 'd'); }
        Out str(int id, String v) { return add(id, mutf8(v), 's'); }
        Out bytes(int id, byte[] v) { return add(id, v, 'x'); }

        /** 0x2A header unless the packet needs more than 65535 bytes, then 0x2B. */
        byte[] encode() {
            int body = 0;
            for (byte[] p : parts) body += p.length;
            boolean longForm = body + 5 > 0xFFFF;
            int total = body + (longForm ? 7 : 5);
            ByteArrayOutputStream b = new ByteArrayOutputStream(total);
            b.write(longForm ? 0x2B : 0x2A);
            b.writeBytes(longForm ? i32Bytes(total) : u16Bytes(total));
            b.writeBytes(u16Bytes(type));
            for (byte[] p : parts) b.writeBytes(p);
            return b.toByteArray();
        }
    }

    /** Names of the types clients send. */
    static final Map<Integer, String> CLIENT_NAMES = names(
            0, "logon", 40, "re-logon", 5, "parameters ack", 4095, "ping echo", 34, "count ack", 48, "message ack",
            58, "command", 59, "form submit", 65, "list submit", 50, "order journal", 74, "order step reply",
            39, "diagnostic text", 63, "driver message", 61, "canned messages request", 77, "update accepted",
            16, "table request", 14, "resource request", 26, "photo", 29, "inspection chunk", 33, "MMS part",
            67, "index", 81, "limit step", 46, "position");

    /** Names of the types the server sends. */
    static final Map<Integer, String> SERVER_NAMES = names(
            1, "parameters", 3, "time offset", 4, "logon trigger", 6, "form", 15, "resources", 18, "ack", 19, "refusal",
            25, "alarm ack", 28, "photo inspection", 32, "screen", 60, "message", 62, "canned messages", 64, "list screen",
            70, "journal ack", 2, "grid", 17, "table", 20, "list rows", 66, "status", 73, "order step", 75, "update offer", 78, "update file", 79, "update part", 4095, "ping");

    /** Field layouts of what clients send, from the app's packet classes ("id:kind ..."), for printing. */
    private static final Map<Integer, String> CLIENT_FIELDS = new HashMap<>();
    static {
        CLIENT_FIELDS.put(0, "0:s 1:s 2:i 3:l 5:s 6:b 9:i 11:b 12:b 13:b 14:x");
        CLIENT_FIELDS.put(40, "0:s 1:s 2:i 3:b 5:s 6:b 7:i 8:s");
        CLIENT_FIELDS.put(34, "0:i"); CLIENT_FIELDS.put(48, "0:i"); CLIENT_FIELDS.put(58, "0:b 1:i");
        CLIENT_FIELDS.put(59, "4:i 100:i"); CLIENT_FIELDS.put(65, "0:s 1:h 2:b");
        CLIENT_FIELDS.put(50, "0:b 1:x 2:s 3:x 4:d 5:d 6:i 7:b 8:b 9:d 10:b 11:i 12:i 16:d 17:d 18:d 19:d 20:i 21:i");
        CLIENT_FIELDS.put(74, "0:b 1:s 2:b"); CLIENT_FIELDS.put(39, "0:b 1:s 2:s 3:s"); CLIENT_FIELDS.put(63, "0:s");
        CLIENT_FIELDS.put(16, "0:h 1:x"); CLIENT_FIELDS.put(14, "0:x"); CLIENT_FIELDS.put(26, "1:i 2:x 3:i");
        CLIENT_FIELDS.put(29, "1:l 2:i 3:i 4:i 5:i 6:x"); CLIENT_FIELDS.put(33, "0:i 1:i 2:i 3:i 4:i 5:b 6:x 7:i");
        CLIENT_FIELDS.put(67, "0:h"); CLIENT_FIELDS.put(81, "0:i"); CLIENT_FIELDS.put(46, "0:i 1:d 2:d 3:d");
        CLIENT_FIELDS.put(-1, "249:s 251:i 252:l 253:d 254:d 255:b"); // trailer of every client packet
    }

    private static char kindOf(int type, int id) {
        for (String spec : new String[]{CLIENT_FIELDS.get(type), CLIENT_FIELDS.get(-1)}) {
            if (spec == null) continue;
            for (String item : spec.split(" ")) {
                int c = item.indexOf(':');
                if (Integer.parseInt(item.substring(0, c)) == id) return item.charAt(c + 1);
            }
        }
        return 0;
    }

    private static Map<Integer, String> names(Object... kv) {
        Map<Integer, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((Integer) kv[i], (String) kv[i + 1]);
        return Collections.unmodifiableMap(m);
    }

    // ------------------------------------------------------------------ byte helpers

    /** The app's string encoding: DataOutputStream.writeUTF (modified UTF-8) without the 2-byte length. */
    static byte[] mutf8(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bos).writeUTF(s);
        } catch (IOException e) {
            throw new IllegalArgumentException("string longer than 65535 encoded bytes", e);
        }
        byte[] b = bos.toByteArray();
        return java.util.Arrays.copyOfRange(b, 2, b.length);
    }

    static byte[] str16(String s) {
        byte[] b = mutf8(s);
        return join(u16Bytes(b.length), b);
    }

    /** Decodes as BinaryUtils.readUtfString: trailing 0x00 bytes dropped, DataInputStream.readUTF, else the platform charset. */
    static String decodeString(byte[] d, int off, int len) {
        if (off < 0 || len < 0 || off + len > d.length) return null;
        while (len > 0 && d[off + len - 1] == 0) len--;
        try {
            return decodeStrict(java.util.Arrays.copyOfRange(d, off, off + len));
        } catch (IOException e) {
            return new String(d, off, len);
        }
    }

    private static String decodeStrict(byte[] d) throws IOException {
        int len = d.length;
        while (len > 0 && d[len - 1] == 0) len--;
        byte[] b = new byte[len + 2];
        b[0] = (byte) (len >> 8);
        b[1] = (byte) len;
        System.arraycopy(d, 0, b, 2, len);
        return new DataInputStream(new ByteArrayInputStream(b)).readUTF();
    }

    static int readU16(byte[] d, int o) { return ((d[o] & 0xff) << 8) | (d[o + 1] & 0xff); }
    static int readI32(byte[] d, int o) { return (readU16(d, o) << 16) | readU16(d, o + 2); }
    static long readI64(byte[] d, int o) { return ((long) readI32(d, o) << 32) | (readI32(d, o + 4) & 0xffffffffL); }

    static byte[] u16Bytes(int v) { return new byte[]{(byte) (v >> 8), (byte) v}; }
    static byte[] i32Bytes(int v) { return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }
    static byte[] i64Bytes(long v) { return join(i32Bytes((int) (v >> 32)), i32Bytes((int) v)); }
    static byte[] f64Bytes(double v) { return i64Bytes(Double.doubleToLongBits(v)); }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.writeBytes(p);
        return b.toByteArray();
    }

    static String hex(byte[] d) {
        StringBuilder b = new StringBuilder("bytes(" + d.length + ")");
        for (int i = 0; i < Math.min(d.length, 40); i++) b.append(i == 0 ? " " : "").append(String.format("%02X", d[i]));
        if (d.length > 40) b.append("...");
        return b.toString();
    }
}
