/*
 * Groups WebSocket connections into channels keyed by the {session} path segment, held in a static
 * map shared by every endpoint instance, with each channel owning a SessionHandler created on
 * first use. Opening a connection adds it to its channel and broadcasts a JSON join notice.
 * Closing it or an error removes it and notifies the rest. Each text message is relayed to the
 * channel's other members. Every handler resolves its channel through getSessionHandler, so a
 * channel exists as soon as any event names it.
 */
package com.lanvebex.lean_live;

import com.lanvebex.lean_rest_services.services.LoggerService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.enterprise.context.ApplicationScoped;
import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

@ApplicationScoped
@ServerEndpoint(value = "/3dlean/live/{session}",subprotocols={"inside","outside"})
public class DEL3DLeanLive {
       // Maps a channel id to its handler; the map is static so every endpoint instance sees the
       // same channels.
       private static final ConcurrentMap<String, SessionHandler> sessions = new ConcurrentHashMap<String, SessionHandler>();
       private final String logName = "3DLeanLive";

      @OnOpen
      public void onOpen  (@PathParam("session") String sessionId, Session session, EndpointConfig config) {
            LoggerService.log("Session#" + session.getId() + " opens",logName);
            dumpSessions();
            // Raises both message buffer limits to 5 * 1048576 = 5242880 bytes for this
            // connection.
            session.setMaxBinaryMessageBufferSize(5 * 1048576); // 5MB
            session.setMaxTextMessageBufferSize(5 * 1048576);   // 5MB

            LoggerService.log("Adding session",logName);
            SessionHandler sessionHandler = getSessionHandler(sessionId);

            JsonObjectBuilder monMessage = Json.createObjectBuilder();
            JsonArrayBuilder  usersConnected = Json.createArrayBuilder();
            // The id list is built before the new session is added, so it names only the peers
            // already present; the new id goes in userConnection.
            for (Session cnx : sessionHandler.getSessions()) {
                usersConnected.add(cnx.getId());
            }
            monMessage.add("userConnection",session.getId());
            monMessage.add("usersConnected",usersConnected);

            sessionHandler.add(session);
            LoggerService.log("Session added",logName);
            dumpSessions();

            // The notice is sent after the add, so the joining client also receives it along with
            // the peer list.
            Transmission.broadcast(sessionHandler,monMessage.build().toString());
      }

      @OnClose
      public void onClose (@PathParam("session") String sessionId, Session session, CloseReason reason) {
          LoggerService.log("Session#" + session.getId() + " closed : " + reason.getReasonPhrase(),logName);
          dumpSessions();
          LoggerService.log("Removing session",logName);
          SessionHandler sessionHandler = getSessionHandler(sessionId);

          JsonObjectBuilder monMessage = Json.createObjectBuilder();
          monMessage.add("userDisconnection",session.getId());

          // The session is removed before broadcasting, so only the remaining members hear of the
          // departure.
          sessionHandler.remove(session);
          LoggerService.log("Session removed",logName);
          dumpSessions();
          Transmission.broadcast(sessionHandler,monMessage.build().toString());
      }

      @OnError
      public void onError (@PathParam("session") String sessionId,Session session, Throwable error) {
        LoggerService.log("Session#" + session.getId() + " Connection error : " + error.getMessage(),logName);
        dumpSessions();
        LoggerService.log("Removing session",logName);
        SessionHandler sessionHandler = getSessionHandler(sessionId);

          sessionHandler.remove(session);
          error.printStackTrace();
          LoggerService.log("Session removed",logName);
          dumpSessions();
          // Unlike the open and close notices, this one is plain text, not JSON.
          Transmission.broadcast(sessionHandler,"Error on session#" + session.getId() + " : " + error.getMessage());
      }

      // Relays the message to every other session of the same channel
      @OnMessage
      public void onMessage (@PathParam("session") String sessionId, String message, Session session) {
        Transmission.emit(getSessionHandler(sessionId),session,message);
      }

    private void dumpSessions(){
        for (String key : sessions.keySet()) {
            for (Session cnx : sessions.get(key).getSessions()) {
                LoggerService.log(key + " -> " + cnx.getId(), logName);
            }
        }
    }

    // Returns the channel for the id, creating it if absent. Existing channels are served by a
    // lock-free read. Only on a miss does it lock on the interned id string, so all callers with
    // equal ids share one monitor, and it re-checks before creating and storing a new handler.
    private SessionHandler getSessionHandler(String sessionId){
        SessionHandler sessionHandler = sessions.get(sessionId);
        if (sessionHandler != null) {
            return sessionHandler;
        }
        synchronized (sessionId.intern()){
            sessionHandler = sessions.get(sessionId);
            if (sessionHandler != null) {
                return sessionHandler;
            }
            SessionHandler result = new SessionHandler();
            sessions.putIfAbsent(sessionId,result);
            return result;
        }
    }
}
