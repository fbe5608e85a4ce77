/*
 * BoardStandIn: a stand-in for the controller board, a device we cannot have. It lets the
 * program's connection code (connection.SerialKernel) run here. It does not execute any blocks:
 * it only keeps what it is sent and answers the board protocol from that state.
 *
 *   java stubs/BoardStandIn.java [port=2323] [boardAddr=1] [fw=7.0.0]
 *       serves TCP on 127.0.0.1:port, one client at a time (choose Ethernet, 127.0.0.1 and the
 *       same port in the project properties);
 *   java stubs/BoardStandIn.java /dev/pts/N [boardAddr=1] [fw=7.0.0]
 *       serves a serial line, e.g. one end of "socat -d -d pty,raw,echo=0 pty,raw,echo=0"
 *       (the program opens the other end).
 *
 * Frames are "<AAA BODY >CCCCC\r\n" both ways: AAA the board address (%03d), CCCCC the checksum
 * (%05d of a 16-bit sum seeded with 1 over the characters between '<' and '>'). A frame with a
 * wrong checksum gets "ERROR checksum"; a frame for another address gets no answer. The state is
 * kept across reconnects and RESET.
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

public class BoardStandIn {
    int addr, newAddr;
    final String fw;
    boolean running = false;
    String hash = "0";
    int blocks = 0;
    long clockOffsetSec = 0;
    final Map<Integer, String> regs = new HashMap<>();
    final Map<Integer, String> eeprom = new HashMap<>();
    final Map<String, String[]> ports = new HashMap<>();
    final Map<Integer, Map<String, String>> timers = new TreeMap<>();
    final String mac;

    BoardStandIn(int addr, String fw) {
        this.addr = this.newAddr = addr;
        this.fw = fw;
        this.mac = String.format("02:00:00:00:00:%02X", addr & 0xFF);
    }

    public static void main(String[] args) throws IOException {
        String where = args.length > 0 ? args[0] : "2323";
        BoardStandIn board = new BoardStandIn(args.length > 1 ? Integer.parseInt(args[1]) : 1,
                args.length > 2 ? args[2] : "7.0.0");
        if (where.matches("\\d+")) {
            try (ServerSocket server = new ServerSocket(Integer.parseInt(where), 1, InetAddress.getByName("127.0.0.1"))) {
                System.out.println("Board stand-in on 127.0.0.1:" + server.getLocalPort() + ", address " + board.addr);
                while (true) {
                    try (Socket s = server.accept()) {
                        board.serve(s.getInputStream(), s.getOutputStream());
                    } catch (IOException ex) {
                        System.out.println("Client gone: " + ex);
                    }
                }
            }
        }
        System.out.println("Board stand-in on " + where + ", address " + board.addr);
        board.serve(new FileInputStream(where), new FileOutputStream(where));
    }

    void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0) {
            if (b != '\n') {
                line.append((char) b);
                continue;
            }
            String reply = handle(line.toString());
            line.setLength(0);
            if (reply != null) {
                out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        }
    }

    static short checksum(String s) {
        short crc = 1;
        for (char c : s.toCharArray())
            crc += c;
        return crc;
    }

    String frame(String body) {
        String inner = String.format("%03d %s ", addr, body);
        return "<" + inner + ">" + String.format("%05d", checksum(inner)) + "\r\n";
    }

    /** The framed answer to one received line, or null when the board stays silent. */
    synchronized String handle(String line) {
        int start = line.indexOf('<'), end = line.indexOf('>', start + 1);
        if (start < 0 || end < 0)
            return null;
        String inner = line.substring(start + 1, end);
        String sum = line.substring(end + 1, Math.min(line.length(), end + 6)).trim();
        try {
            if ((short) Integer.parseInt(sum) != checksum(inner))
                return frame("ERROR checksum");
        } catch (NumberFormatException ex) {
            return frame("ERROR checksum");
        }
        String[] t = inner.trim().split("\\s+");
        try {
            if (t.length < 2 || Integer.parseInt(t[0]) != addr)
                return null;
        } catch (NumberFormatException ex) {
            return null;
        }
        List<String> bodies;
        try {
            bodies = execute(Arrays.copyOfRange(t, 1, t.length));
        } catch (RuntimeException ex) {   // missing or malformed arguments
            bodies = NONE;
        }
        if (bodies.isEmpty())
            bodies = List.of("ERROR unknown " + from(t, 1));
        StringBuilder reply = new StringBuilder();
        for (String body : bodies)
            reply.append(frame(body));
        addr = newAddr;
        return reply.toString();
    }

    static final List<String> OK = List.of("OK"), NONE = List.of();

    static String from(String[] c, int i) {
        return String.join(" ", Arrays.copyOfRange(c, Math.min(i, c.length), c.length));
    }

    /** The reply bodies to one command (tokens after the address); none means "unknown". */
    List<String> execute(String[] c) {
        switch (c[0]) {
            case "RT":
                if (c[1].equals("?"))
                    return List.of("RT " + LocalDateTime.now().plusSeconds(clockOffsetSec)
                            .format(DateTimeFormatter.ofPattern("HH:mm dd/MM/yy")));
                int y = Integer.parseInt(c[3]);     // RT d m y h mi
                LocalDateTime set = LocalDateTime.of(y < 100 ? 2000 + y : y, Integer.parseInt(c[2]),
                        Integer.parseInt(c[1]), Integer.parseInt(c[4]), Integer.parseInt(c[5]));
                clockOffsetSec = Duration.between(LocalDateTime.now().withSecond(0).withNano(0), set).getSeconds();
                return OK;
            case "BL":
                return c[1].equals("tmr") ? executeTimer(Integer.parseInt(c[2]), c) : executeBlock(c);
            case "PT":
                switch (c[1]) {
                    case "addr": newAddr = Integer.parseInt(c[2]); return OK;   // taken after this OK is framed
                    case "set": ports.put(c[2], Arrays.copyOfRange(c, 3, c.length)); return OK;
                    case "get":   // stored: proto speedIdx bits parity stop; default 115200 8N1, protocol 2
                        String[] p = ports.getOrDefault(c[2], new String[] {"2", "4", "3", "2", "0"});
                        return List.of("PT " + c[2] + " " + (Integer.parseInt(p[1]) + 1) + " " + p[0] + " "
                                + p[2] + " " + p[3] + " " + p[4] + " 250");
                    default: return NONE;
                }
            case "WB":
                return c[1].equals("get") ? List.of("WB 127.0.0.1 255.0.0.0 127.0.0.1 " + mac) : NONE;
            case "EW":
                eeprom.put(Integer.parseInt(c[1]), c[2]);
                return OK;
            case "CL": case "RESET": case "Hum": case "Temp":
                return OK;
            default:
                return NONE;
        }
    }

    List<String> executeBlock(String[] c) {
        switch (c[1]) {
            case "?": return List.of("BLK fw " + fw + " " + blocks);
            case "get":
                int a = Integer.parseInt(c[2]);
                return List.of(a == 0 ? "BL 0 " + (running ? 1 : 0) + " " + blocks + " " + hash + " " + (isMob() ? 1 : 0)
                        : "BL " + a + " " + regs.getOrDefault(a, "0"));
            case "set":
                if (Integer.parseInt(c[2]) == 0) hash = c[3]; else regs.put(Integer.parseInt(c[2]), from(c, 3));
                return OK;
            case "add": blocks++; return OK;
            case "rem":
                if (!c[2].equals("all")) return NONE;
                blocks = 0;
                regs.clear();
                return OK;
            case "start": case "stop": running = c[1].equals("start"); return OK;
            case "save": return OK;
            default: return NONE;
        }
    }

    List<String> executeTimer(int n, String[] c) {
        Map<String, String> tmr = timers.get(n);
        switch (c[3]) {
            case "add": timers.put(n, new TreeMap<>()); return OK;
            case "rem": if (n == 0) timers.clear(); else timers.remove(n); return OK;
            case "set":   // set lbl|lev values, or set day d k zones (the zones are kept without their count)
                if (c[4].equals("day")) tmr.put("day " + c[5], from(c, 7)); else tmr.put(c[4], from(c, 5));
                return OK;
            case "sav": return tmr == null ? NONE : OK;
            case "get":
                List<String> out = new ArrayList<>();
                out.add("BL tmr " + n + " lev " + tmr.getOrDefault("lev", ""));
                for (Map.Entry<String, String> e : tmr.entrySet())
                    if (e.getKey().startsWith("day "))
                        out.add("BL tmr " + n + " " + e.getKey() + " " + e.getValue());
                return out;
            default: return NONE;
        }
    }

    boolean isMob() {
        return ("170".equals(eeprom.get(0)) && "102".equals(eeprom.get(1)))
                || ("170".equals(eeprom.get(36)) && "102".equals(eeprom.get(37)));
    }
}
