/*
 * Connects to a text game server, buffers the fragmented text it receives, and turns it into
 * coloured Spanned rows for a MudView. Each packet is appended to messages and restarts a 100 ms
 * timer. When the timer fires, extractInstruct passes the newest fragment containing "出口" to the
 * view. handleMessage then carries open ANSI colours across fragments, converts them to HTML with
 * Jansi, rewrites the markup into font tags for Html.fromHtml, and hands the rows to the view. On
 * disconnect it retries every 250 ms while the view is running, and asks for an error dialog after
 * five failed retries.
 */
package com.qcloud.hymud.socket;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.qcloud.hymud.view.MudView;
import com.vilyever.socketclient.SocketClient;
import com.vilyever.socketclient.SocketResponsePacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.fusesource.jansi.AnsiOutputStream;
import org.fusesource.jansi.HtmlAnsiOutputStream;

public class MudSocketClient extends SocketClient {
    private static final String ESC = "\u001B";
    private static final String EXIT = "";
    private static final String RESET = ESC + "[0m";

    /**
     * The sixteen normal and bold foreground colour sequences; isEndReset, isContainsColor and
     * getEndColor search fragments for these to find which colour is still open at a fragment's
     * end.
     */
    private String[] colors = new String[]{ESC + "[30m", ESC + "[31m", ESC + "[32m", ESC + "[33m",
            ESC + "[34m", ESC + "[35m", ESC + "[36m", ESC + "[37m", ESC + "[1;30m", ESC + "[1;31m",
            ESC + "[1;32m", ESC + "[1;33m", ESC + "[1;34m", ESC + "[1;35m", ESC + "[1;36m", ESC + "[1;37m"};

    /**
     * Counts consecutive reconnect attempts; it goes back to zero on a successful connect and when
     * the error dialog is shown.
     */
    private int mConnectCount = 0;

    private MudView mView;

    /**
     * Fragments received since the last flush; onResponse appends to it and handleMessage clears
     * it.
     */
    private ArrayList<String> messages = new ArrayList<>();

    /**
     * Debounces processing: every packet cancels all pending work on this handler and reposts
     * mTurningTask, so a burst of fragments is handled together once 100 ms pass with no new data.
     */
    private Handler mTimeHandler = new Handler();

    private Runnable mTurningTask = new Runnable() {
        @Override
        public void run() {
            // This must run before handleMessage, because handleMessage clears the list it
            // searches.
            extractInstruct(messages);//提起指令
            handleMessage(messages);//处理网络返回数据
        }
    };

    //延时连接的Handler
    private Handler mDelayedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A delayed reconnect fires only while the view is still running, so nothing
            // reconnects after it is destroyed.
            if (mView.isRunning()) {
                connect();
            }
        }
    };

    //连接成功后，输入账号/密码的Handler
    private Handler mLoginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each login step is echoed to the view as one row: the user name, then a masked
            // placeholder for the password. It is posted through this handler so the view is
            // updated on the handler's thread, not the login thread.
            ArrayList<CharSequence> list = new ArrayList<>();
            list.add(msg.obj.toString());
            mView.addContents(list);
        }
    };

    public MudSocketClient(@NonNull String remoteIP, int remotePort, MudView mudView) {
        super(remoteIP, remotePort);
        initSocketClient();
        this.mView = mudView;
    }

    private void initSocketClient() {
        setRemoteNoReplyAliveTimeout(-1);//不需要自动回应
        setHeartBeatInterval(-1);//不需要发送心跳
        setCharsetName("GBK");
        disableHeartBeat();
        disableRemoteNoReplyAliveTimeout();
        registerSocketDelegate(new SocketClient.SocketDelegate() {
            @Override
            public void onConnected(SocketClient client) {
                // Resetting the counter here means a later drop gets the full set of retries
                // again.
                mConnectCount = 0;
                send("");
                if (mView.isRunning()) {
                    mView.showLoginDialog();
                }
            }

            @Override
            public void onDisconnected(SocketClient client) {
                Log.e("Server", "timeout");
                Log.e("Server", "timeoutData:" + client.getCharsetName());
                // Disconnects with a count of 0 through 4 schedule a reconnect 250 ms later and
                // increment it. The sixth consecutive disconnect finds 5, resets it to zero and
                // shows the error dialog instead.
                if (client.getState() == SocketClient.State.Disconnected) {
                    if (mConnectCount == 5) {
                        mConnectCount = 0;
                        if (mView.isRunning()) {
                            mView.showConnectErrorDialog();
                        }
                    } else {//尝试再次连接
                        mDelayedHandler.sendMessageDelayed(Message.obtain(), 250);
                        mConnectCount++;
                    }
                }

            }

            @Override
            public void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket) {
                messages.add(responsePacket.getMessage());//响应数据每次都是碎片化数据，因此需要后期整理
                Log.e("responsePacket", responsePacket.getMessage());
                mTimeHandler.removeCallbacksAndMessages(null);
                mTimeHandler.postDelayed(mTurningTask, 100);//移除上一个Runnable 每次收到数据后延时100ms处理
            }
        });
        connect();
    }

    //提起指令
    private void extractInstruct(ArrayList<String> messages) {
        // Scans from the newest fragment backwards, so the most recent match wins; the view gets
        // the text from "出口" to the end of that fragment.
        int size = messages.size();
        for (int i = size - 1; i >= 0; i--) {
            String str = messages.get(i);
            int index = str.indexOf("出口");
            if (index >= 0) {
                mView.setInstruct(str.substring(index));
                break;
            }
        }
    }

    /**
     * Each fragment becomes its own row. All rows from one flush reach the view in a single
     * addContents call, and the buffer is cleared afterwards.
     */
    private void handleMessage(ArrayList<String> messages) {
        ArrayList<CharSequence> list = new ArrayList<>();
        //整理数据，防止因数据片段化，cmd指令不断开的情况
        ArrayList<String> messageList = neatenMessage(messages);
        for (String message : messageList) {
            String htmlString = ansiString2Html(message);
            if (htmlString != null) {
                // Every pair of consecutive spaces is removed: four spaces vanish entirely, and
                // three become one.
                htmlString = htmlString.replace("  ", "");
                String amended = amendString(htmlString);
                Log.e("htmlString", amended);
                Spanned spanned = Html.fromHtml(amended);
                // Fragments that render to no text, such as pure escape codes or filtered banner
                // lines, are dropped so they add no blank rows.
                if (spanned.length() > 0) {
                    list.add(spanned);
                }
            }
        }
        mView.addContents(list);
        messages.clear();
    }

    /**
     * A fragment that does not begin with ESC gets the colour still open at the end of the
     * previous fragment prepended. For example, "ESC[31mHP:" has no reset after its red code, so
     * the next fragment "100" becomes "ESC[31m100". A fragment whose last reset follows its last
     * colour clears the carried colour, and one with neither leaves it unchanged. Null fragments
     * are skipped.
     */
    private ArrayList<String> neatenMessage(ArrayList<String> messages) {
        ArrayList<String> tempMessages = new ArrayList<>();
        String colorSign = "";
        int size = messages.size();
        for (int i = 0; i < size; i++) {
            String str = messages.get(i);
            if (str != null) {
                if (str.startsWith(ESC)) {
                    tempMessages.add(str);
                } else {
                    tempMessages.add(colorSign + str);
                }
                if (isEndReset(str)) {
                    colorSign = "";
                } else if (isContainsColor(str)) {
                    String color = getEndColor(str);
                    if (color.length() > 0) {
                        colorSign = color;
                    }
                }
            }
        }
        return tempMessages;
    }

    /**
     * True only when the last reset appears after the last of the colour sequences, meaning the
     * fragment ends uncoloured. A fragment with no reset at all is false.
     */
    private boolean isEndReset(String str) {
        if (str.contains(RESET)) {
            int resetIndex = str.lastIndexOf(RESET);
            int colorIndex = -1;
            for (String color : colors) {
                int index = str.lastIndexOf(color);
                if (index != -1 && index > colorIndex) {
                    colorIndex = index;
                }
            }
            if (resetIndex > colorIndex) {
                return true;
            }
        }
        return false;
    }

    private boolean isContainsColor(String str) {
        for (String color : colors) {
            if (str.contains(color)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the colour sequence whose last occurrence sits furthest right, or returns an empty
     * string when none occurs. neatenMessage calls it only after isContainsColor has returned
     * true.
     */
    private String getEndColor(String str) {
        String color = "";
        int maxIndex = -1;
        for (String candidate : colors) {
            int index = str.lastIndexOf(candidate);
            if (index != -1 && index > maxIndex) {
                maxIndex = index;
                color = candidate;
            }
        }
        return color;
    }

    /**
     * Null or empty input, and lines containing either of the two fixed banner texts, yield an
     * empty string. Other text is written as bytes through Jansi's HtmlAnsiOutputStream, which
     * turns escape sequences into HTML spans. The bytes go out and come back in the platform
     * default charset, and an IOException also yields the empty result.
     */
    private String ansiString2Html(String str) {
        String s = "";
        if (str != null && str.length() > 0
                && !str.contains("mBest view with 800 * 600")
                && !str.contains("Can use port 5555,2000,2002,2003,2004 telnet this Game")
                ) {

            Log.i("Server", str);
            ByteArrayOutputStream buff = new ByteArrayOutputStream();
            AnsiOutputStream out = new HtmlAnsiOutputStream(buff);
            try {
                out.write(str.getBytes());
                out.flush();
                out.close();
                s = new String(buff.toByteArray());
            } catch (IOException e) {
                return s;
            }
        }

        return s;
    }

    /**
     * The replacements run in order, so a span such as <span style="color: red;"> becomes <font
     * color="red;">, then <font color="red">, then <font color="#FF5555">. Html.fromHtml
     * understands the resulting font colour tags.
     */
    private String amendString(String str) {
        //将终端格式转换为标准Html格式
        str = str.replace("span", "font").
                replace("style=\"color: ", "color=\"").

                replace(";\">", "\">").
                replace("white", "#FFFFFF").
                replace("black", "#808080").
                replace("red", "#FF5555").
                replace("green", "#55FF55").
                replace("yellow", "#FFFF55").
                replace("blue", "#5599FF").
                replace("magenta", "#FF55FF").
                replace("cyan", "#55FFFF").
                replace("", "").
                replace("", "");
        return "" + analysisHtml(str) + "";
    }

    /**
     * Splitting on angle brackets alternates text pieces and tag pieces. Every piece without
     * "font" is copied, followed by a closing tag unless it is the last piece. An opening tag is
     * kept only when the next piece is not a tag, and source closing tags are dropped. So "HP
     * <font color="#FF5555">100</font>" becomes "HP </font><font color="#FF5555">100</font>".
     */
    private String analysisHtml(String html) {
        StringBuilder builder = new StringBuilder();
        String[] strings = html.split("[<>]");
        for (int i = 0; i < strings.length; i++) {
            String tag = strings[i];
            if (!tag.contains("font")) {
                builder.append(tag);
                if (i != strings.length - 1) {
                    builder.append("</font>");
                }
            } else if (!tag.equals("/font") && i + 1 < strings.length && !strings[i + 1].contains("font")) {
                builder.append("<").append(tag).append(">");
            }
        }

        return builder.toString();
    }

    /**
     * Runs on a new thread so the 250 ms pause between sending the user name and the password does
     * not block the caller. Both echoes reach the view through mLoginHandler.
     */
    public void login(final String userName, final String pwd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(userName);
                Message m1 = Message.obtain();
                m1.obj = userName;
                mLoginHandler.sendMessage(m1);

                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Message m2 = Message.obtain();
                m2.obj = "******";
                mLoginHandler.sendMessage(m2);

                send(pwd);

            }
        }).start();
    }

}
