/*
 * Parses a JSON object message, copies every field into a new object with its integer id raised by
 * 11, and relays that to the channel's other sessions; for example, id 5 goes out as 16.
 */
package com.lanvebex.lean_live;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.websocket.Session;

public class MessageHandler {
    public static void handleMessage (SessionHandler sessionHandler,final Session session, final String jsonMessage) {
        try (JsonReader reader = Json.createReader(new StringReader(jsonMessage))) {
            JsonObject jsonMessageObject = reader.readObject();

            JsonObjectBuilder monMessage = Json.createObjectBuilder();
            jsonMessageObject.forEach(monMessage::add);
            monMessage.add("id",jsonMessageObject.getInt("id") + 11);

            Transmission.emit(sessionHandler,session,monMessage.build().toString());
        }
        catch (Exception ex) {
            // Input that is not an object or lacks an integer id is only logged, and nothing is
            // sent.
            ex.printStackTrace();
        }
    }
}
