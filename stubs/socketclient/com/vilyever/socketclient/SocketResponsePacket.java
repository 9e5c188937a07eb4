/*
 * Stand-in for the socket library's SocketResponsePacket, which no registry here serves: one chunk
 * of text read from the connection, decoded with the client's charset.
 */
package com.vilyever.socketclient;

public class SocketResponsePacket {
    private final String message;

    public SocketResponsePacket(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
