/*
 * Sends a text message to the sessions of one channel: broadcast reaches every member, and emit
 * reaches all but the sender.
 */
package com.lanvebex.lean_live;

import javax.websocket.Session;

public class Transmission {
    public static void broadcast (SessionHandler sessionHandler, String message) {
        for (Session session : sessionHandler.getSessions()) {
            try {
                // Locking on the session keeps concurrent senders from overlapping on its basic
                // remote; a failed send is printed and the loop moves on.
                synchronized (session) { session.getBasicRemote ().sendText (message); }
            } catch (Exception ex) {
                ex.printStackTrace ();
            }
        }
    }

    public static void emit (SessionHandler sessionHandler, Session emitter, String message) {
        for (Session session : sessionHandler.getSessions()) {
            if ( ! session.equals(emitter))
                try {
                    synchronized (session) { session.getBasicRemote ().sendText (message); }
                } catch (Exception ex) {
                    ex.printStackTrace ();
                }
        }
    }
}
