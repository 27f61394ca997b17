/*
 * Keeps a thread-safe set of WebSocket sessions that callers add to and remove from. getSessions
 * returns the live set itself, not a copy.
 */
package com.lanvebex.lean_live;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

// The sessions of one channel
public class SessionHandler {
    /**
     * A concurrent key set, so adds, removes and iteration can overlap across threads.
     */
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

    public Set<Session> getSessions() {
        return sessions;
    }

    public void add (Session session) {
        sessions.add(session);
    }

    public void remove (Session session) {
        sessions.remove(session);
    }
}
