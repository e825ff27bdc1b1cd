package com.tortetor.jcnlib;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A text chat connection to a Continuum zone.
 *
 */
public class CNConnection {

    public enum State {
        DISCONNECTED, CONNECTING, CONNECTED, LOGGEDIN
    }

    /**
     * Listener for each line from the zone: its type and fields, the type first; the last field
     * keeps its colons.
     */
    public interface LineListener {
        void handleLine(CNConnection conn, MessageType type, String[] fields);
    }

    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<LineListener> lineListeners = new CopyOnWriteArrayList<>();
    private volatile State state = State.DISCONNECTED;
    private Socket socket;
    private Writer out;

    public void addStateListener(StateListener l) {
        stateListeners.add(l);
    }

    public void addLineListener(LineListener l) {
        lineListeners.add(l);
    }

    public State getState() {
        return state;
    }

    /**
     * Connects to a zone, logs in and reads the zone's lines on a thread of its own.
     *
     * @throws IOException if the zone can't be reached.
     */
    public void connect(String host, int port, String client, String name, String password)
            throws IOException {
        setState(State.CONNECTING);
        Socket s = new Socket();

        try {
            s.connect(new InetSocketAddress(host, port), JCNLib.CONNECTION_TIMEOUT);
            s.setSoTimeout(JCNLib.CONNECTION_TIMEOUT);
            socket = s;
            out = new OutputStreamWriter(s.getOutputStream(), "US-ASCII");
        } catch (IOException e) {
            s.close();
            setState(State.DISCONNECTED);
            throw e;
        }

        setState(State.CONNECTED);
        send("LOGIN:1;" + client + ":" + name + ":" + password);
        new Thread(() -> read(s)).start();
    }

    /**
     * Sends one line, without its end, to the zone.
     */
    public synchronized void send(String line) {
        try {
            out.write(line + "\n");
            out.flush();
        } catch (IOException e) {
            error(e);
        }
    }

    /**
     * Closes the connection; the listeners hear DISCONNECTED.
     */
    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            error(e);
        }
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
            String line;

            while ((line = in.readLine()) != null) {
                if (!line.isEmpty()) {
                    MessageType type = MessageType.translate(line.split(":", 2)[0]);
                    String[] fields = line.split(":", fieldCount(type, line));

                    for (LineListener l : lineListeners) {
                        l.handleLine(this, type, fields);
                    }

                    if (type == MessageType.LOGINOK) {
                        setState(State.LOGGEDIN);
                    }
                }
            }
        } catch (IOException e) {
            error(e);
        } finally {
            disconnect();
            setState(State.DISCONNECTED);
        }
    }

    /**
     * Returns how many fields a line of this type has, its type included.
     */
    private static int fieldCount(MessageType type, String line) {
        switch (type) {
        case MSG:
            return line.matches("MSG:(ARENA|CMD|SYSOP):.*") ? 3 : 4;
        case INARENA:
            return 3;
        case PLAYER:
        case ENTERING:
        case SHIPFREQCHANGE:
            return 4;
        default:
            return 2;
        }
    }

    private void setState(State s) {
        state = s;

        for (StateListener l : stateListeners) {
            l.handleStateChange(this, s);
        }
    }

    private static void error(Exception e) {
        if (JCNLib.SHOW_ERRORS) {
            e.printStackTrace();
        }
    }
}
