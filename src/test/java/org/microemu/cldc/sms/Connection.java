/*
 * Every send is stored as one "address text" string in a shared list, and each message counts as a
 * single segment. Receiving is unsupported, and the listener and close do nothing. A paid open
 * builds a new connection holding the full name as its address, and that name then heads each sent
 * entry.
 */
package org.microemu.cldc.sms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Tests only: takes the place of the served SMS connection, which opens nothing. Unpaid (the
 * default) it opens nothing either; a test sets {@link #paid} to play a send that goes through,
 * and reads what was sent as "address text" in {@link #sent}.
 */
public class Connection implements MessageConnection, ClosedConnection {
    /**
     * volatile so a value set on the test thread is seen by whichever thread opens the connection.
     */
    public static volatile boolean paid;
    /**
     * Synchronized because sends may be added from the MIDlet's threads while tests read and clear
     * the list.
     */
    public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    private String address;

    public javax.microedition.io.Connection open(String name) {
        if (!paid) {
            return null;
        }
        // A name that is only the prefix, as with an empty friend number, throws instead of
        // opening.
        if (name.length() <= "sms://".length()) {
            throw new IllegalArgumentException("no address: " + name);
        }
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, final String to) {
        return new TextMessage() {
            private String text;
            private String address = to;

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }

            public String getAddress() {
                return address;
            }

            public void setAddress(String address) {
                this.address = address;
            }

            public Date getTimestamp() {
                return null;
            }
        };
    }

    public int numberOfSegments(Message message) {
        // Any text counts as one segment, whatever its length.
        return 1;
    }

    public Message receive() {
        throw new UnsupportedOperationException();
    }

    public void send(Message message) {
        // The address and payload joined by one space form the exact string the tests compare.
        sent.add(message.getAddress() + " " + ((TextMessage) message).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
