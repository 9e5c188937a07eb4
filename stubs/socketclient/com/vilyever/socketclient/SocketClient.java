/*
 * Stand-in for the socket library's SocketClient, which no registry here serves. It keeps one TCP
 * connection: connect() opens it on a background thread, each chunk read is handed on as one
 * SocketResponsePacket, send(String) writes a line ending in "\r\n", disconnect() closes it.
 * Delegate calls arrive on the main looper. It sends no heartbeat and has no reply timeout, which
 * this project switches off.
 */
package com.vilyever.socketclient;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketClient {
    public enum State {
        Disconnected, Connecting, Connected
    }

    public interface SocketDelegate {
        void onConnected(SocketClient client);

        void onDisconnected(SocketClient client);

        void onResponse(SocketClient client, @NonNull SocketResponsePacket responsePacket);
    }

    private final String remoteIP;
    private final int remotePort;
    private String charsetName = "UTF-8";
    private volatile State state = State.Disconnected;
    private volatile Socket socket;
    private final List<SocketDelegate> delegates = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    public SocketClient(String remoteIP, int remotePort) {
        this.remoteIP = remoteIP;
        this.remotePort = remotePort;
    }

    public void setRemoteNoReplyAliveTimeout(long timeout) {
    }

    public void setHeartBeatInterval(long interval) {
    }

    public void disableHeartBeat() {
    }

    public void disableRemoteNoReplyAliveTimeout() {
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public void registerSocketDelegate(SocketDelegate delegate) {
        delegates.add(delegate);
    }

    public State getState() {
        return state;
    }

    public void connect() {
        if (state != State.Disconnected) {
            return;
        }
        state = State.Connecting;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket s = new Socket();
                socket = s;
                try {
                    s.connect(new InetSocketAddress(remoteIP, remotePort));
                    Reader in = new InputStreamReader(s.getInputStream(), charsetName);
                    state = State.Connected;
                    post(null);
                    char[] buffer = new char[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        post(new SocketResponsePacket(new String(buffer, 0, n)));
                    }
                } catch (IOException e) {
                    // a failed connect or a broken connection ends as a closed one
                }
                try {
                    s.close();
                } catch (IOException ignored) {
                }
                socket = null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        state = State.Disconnected;
                        for (SocketDelegate delegate : delegates) {
                            delegate.onDisconnected(SocketClient.this);
                        }
                    }
                });
            }
        }).start();
    }

    /** Hands a packet, or with null the connection, to the delegates on the main looper. */
    private void post(final SocketResponsePacket packet) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SocketDelegate delegate : delegates) {
                    if (packet == null) {
                        delegate.onConnected(SocketClient.this);
                    } else {
                        delegate.onResponse(SocketClient.this, packet);
                    }
                }
            }
        });
    }

    /** Closes the connection, also one still connecting; the delegates hear of it as usual. */
    public void disconnect() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void send(final String message) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                Socket s = socket;
                if (s == null) {
                    return;
                }
                try {
                    s.getOutputStream().write((message + "\r\n").getBytes(charsetName));
                    s.getOutputStream().flush();
                } catch (IOException e) {
                    // the reading thread sees the broken connection and reports it
                }
            }
        });
    }
}
