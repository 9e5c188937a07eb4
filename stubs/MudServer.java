/*
 * Stand-in for the game's server, for trying the app on this machine: a plain MUD with four rooms.
 * Run: java stubs/MudServer.java [port]   (listens on 127.0.0.1, port 1863 by default)
 * It speaks GBK, lines end in \r\n. After a banner it takes a name and a password (any non-blank
 * one), then exit words move between rooms, look shows the room, quit closes the connection and
 * anything else answers 什么？.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class MudServer {
    private static final Charset GBK = Charset.forName("GBK");
    private static final String ESC = "\u001B";
    private static final String RESET = ESC + "[0m";

    private static final String[] TITLES = {"广场", "客栈", "钟楼", "地窖"};
    private static final String[] DESCRIPTIONS = {
            "    青石铺成的广场，四周人来人往，十分热闹。",
            "    一间小客栈，伙计正忙着招呼客人，楼梯通向西边的钟楼。",
            "    高高的钟楼上挂着一口铜钟，俯瞰整个小镇。",
            "    阴暗潮湿的地窖里堆满了酒坛。"};
    /** Each room's exits, in the order they are told: exit word, then the room it leads to. */
    private static final Object[][] EXITS = {
            {"north", 1, "northeast", 2, "down", 3},
            {"south", 0, "enter", 3, "westup", 2},
            {"southwest", 0, "eastdown", 1},
            {"up", 0, "out", 1}};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1863;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("MudServer listening on 127.0.0.1:" + port);
            while (true) {
                final Socket socket = server.accept();
                new Thread(() -> play(socket)).start();
            }
        }
    }

    private static void play(Socket socket) {
        try (Socket s = socket) {
            OutputStream out = s.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), GBK));
            write(out, ESC + "[33mBest view with 800 * 600" + RESET + "\r\n");
            write(out, "Can use port 5555,2000,2002,2003,2004 telnet this Game\r\n");
            write(out, ESC + "[32m欢迎来到小镇泥潭！" + RESET + "\r\n请输入你的名字：\r\n");
            String name = nonBlankLine(in);
            write(out, "请输入密码：\r\n");
            if (name == null || nonBlankLine(in) == null) {
                return;
            }
            write(out, ESC + "[33m欢迎你，" + name + "！" + RESET + "\r\n");
            int room = 0;
            showRoom(out, room);
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.trim();
                Map<String, Integer> exits = exits(room);
                if (command.isEmpty()) {
                    continue;
                } else if (exits.containsKey(command)) {
                    room = exits.get(command);
                    showRoom(out, room);
                } else if (command.equals("look")) {
                    showRoom(out, room);
                } else if (command.equals("quit")) {
                    write(out, "再见，" + name + "！\r\n");
                    return;
                } else {
                    write(out, "什么？\r\n");
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String nonBlankLine(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null && line.trim().isEmpty()) {
        }
        return line == null ? null : line.trim();
    }

    private static Map<String, Integer> exits(int room) {
        Map<String, Integer> exits = new LinkedHashMap<>();
        for (int i = 0; i < EXITS[room].length; i += 2) {
            exits.put((String) EXITS[room][i], (Integer) EXITS[room][i + 1]);
        }
        return exits;
    }

    /** The title's colour switches to the description's at the end of one write; the next goes on in it. */
    private static void showRoom(OutputStream out, int room) throws IOException {
        write(out, ESC + "[36m" + TITLES[room] + "\r\n" + ESC + "[37m");
        write(out, DESCRIPTIONS[room] + RESET + "\r\n");
        String[] words = exits(room).keySet().toArray(new String[0]);
        String told = words[words.length - 1];
        if (words.length > 1) {
            told = String.join("、", Arrays.copyOf(words, words.length - 1)) + " 和 " + told;
        }
        write(out, "这里明显的出口是 " + ESC + "[33m" + told + RESET + "。\r\n");
    }

    /** One write, then a pause, so that the client reads it as a fragment of its own. */
    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(GBK));
        out.flush();
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
