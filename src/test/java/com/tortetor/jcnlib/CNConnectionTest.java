/*
 * Checks CNConnection against the loopback ZoneServer. The listeners write every state, and every
 * line as its type plus fields joined with |, into one list. waitFor polls that list for about
 * three seconds. The tests cover the order of login events, refusal of a name already in use in
 * any case, colons kept in the last field, and the name and number lookups of MessageType and
 * Ship.
 */
package com.tortetor.jcnlib;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.*;

import stubs.ZoneServer;

public class CNConnectionTest {
    private final ZoneServer zone = new ZoneServer(5400);
    private final List<Object> heard = new CopyOnWriteArrayList<>();

    public CNConnectionTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        zone.close();
    }

    private CNConnection login(String name) throws Exception {
        CNConnection c = new CNConnection();
        c.addLineListener((conn, type, f) -> heard.add(type + "=" + String.join("|", f)));
        c.addStateListener((conn, s) -> heard.add(s));
        // The listeners are added before connect, so CONNECTING, the first state change, is
        // recorded.
        c.connect("localhost", 5400, "test", name, "pw");
        c.send("GO:");
        return c;
    }

    private void waitFor(Object item) throws Exception {
        for (int i = 0; i < 300 && !heard.contains(item); i++) {
            Thread.sleep(10);
        }
        assertTrue(heard.contains(item));
    }

    @Test
    public void logsInOnceAName() throws Exception {
        login("Ann");
        waitFor(CNConnection.State.LOGGEDIN);
        // States and lines share one list, so this also checks that line listeners get LOGINOK
        // before LOGGEDIN is set.
        assertEquals(List.of(CNConnection.State.CONNECTING, CNConnection.State.CONNECTED, "LOGINOK=LOGINOK|Ann",
                CNConnection.State.LOGGEDIN), heard.subList(0, 4));
        // Names are compared without case, so ann is refused; the zone then closes the socket,
        // which ends in DISCONNECTED.
        CNConnection second = login("ann");
        waitFor("LOGINBAD=LOGINBAD|Name is already in use");
        waitFor(CNConnection.State.DISCONNECTED);
        assertEquals(CNConnection.State.DISCONNECTED, second.getState());
    }

    @Test
    public void lastFieldKeepsItsColons() throws Exception {
        login("Ann");
        CNConnection bob = login("Bob");
        waitFor("ENTERING=ENTERING|Bob|8|8025");
        bob.send("SEND:PUB:a:b");
        waitFor("MSG=MSG|PUB|Bob|a:b");
        // Command answers come back as MSG:ARENA with three fields, so "x:y" stays whole in the
        // last one.
        bob.send("SEND:CMD:x:y");
        waitFor("MSG=MSG|ARENA|Unknown command: x:y");
    }

    @Test
    public void translatesTypesAndShips() {
        assertEquals(MessageType.MSG, MessageType.translate("MSG"));
        assertEquals(MessageType.UNKNOWN, MessageType.translate("msg"));
        assertEquals(Ship.SPECTATOR, Ship.translate(8));
        assertEquals(Ship.UNKNOWN, Ship.translate(9));
        assertEquals(Ship.SHARK, Ship.translate("shark"));
        assertEquals(Ship.UNKNOWN, Ship.translate("boat"));
        for (Ship s : Ship.values()) {
            assertEquals(s, Ship.translate(s.cardinal()));
        }
    }
}
