/*
 * Tests the WebSocket channel endpoint by starting an embedded Jetty server on a free port,
 * connecting real clients to /3dlean/live/<channel>, and checking the JSON join and leave notices,
 * relayed texts and error reports that channel members receive. Client queues each text it
 * receives, so a test reads messages in arrival order. Each test uses its own channel names, so
 * tests sharing the one server per class don't see each other's traffic. The last test calls
 * MessageHandler.handleMessage directly, with proxy sessions that record what is sent to them.
 */
package com.lanvebex.lean_live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DEL3DLeanLiveTest {
    private static Server server;

    /**
     * Registers itself as the whole-text handler when the session opens, so received holds every
     * text frame in order.
     */
    public static class Client extends Endpoint implements javax.websocket.MessageHandler.Whole<String> {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Session session;

        @Override
        public void onOpen (Session session, EndpointConfig config) {
            this.session = session;
            session.addMessageHandler(this);
        }

        @Override
        public void onMessage (String message) {
            received.add(message);
        }

        /**
         * Waits up to five seconds and returns null on timeout.
         */
        String next() throws InterruptedException {
            return received.poll(5, TimeUnit.SECONDS);
        }

        /**
         * Parses the next message as a join notice and returns its userConnection field, the id
         * the server gave that connection.
         */
        String joinId() throws InterruptedException {
            return Json.createReader(new StringReader(next())).readObject().getString("userConnection");
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the OS pick a free port, which connect reads back from the first connector.
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        server.setHandler(context);
        // Registers DEL3DLeanLive with the server's WebSocket container before the server starts.
        WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> container.addEndpoint(DEL3DLeanLive.class));
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static Client connect (String channel) throws Exception {
        Client client = new Client();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        ContainerProvider.getWebSocketContainer().connectToServer(client, ClientEndpointConfig.Builder.create().build(), new URI("ws://localhost:" + port + "/3dlean/live/" + channel));
        return client;
    }

    @Test
    public void joinTellsNewcomerAndMembersOfItsChannel() throws Exception {
        // Each connection first receives its own join notice, so the ids are read before the
        // newcomer arrives.
        Client member = connect("join");
        String memberId = member.joinId();
        Client other = connect("joinOther");
        other.next();
        Client newcomer = connect("join");
        String newcomerId = newcomer.joinId();
        // usersConnected lists only memberId, not the newcomer itself.
        assertEquals("{\"userConnection\":\"" + newcomerId + "\",\"usersConnected\":[\"" + memberId + "\"]}", member.next());
        // A client on a different channel must get nothing within 300 ms.
        assertNull(other.received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void relayReachesOnlyTheOtherMembersOfTheChannel() throws Exception {
        Client sender = connect("relay");
        sender.next();
        Client member = connect("relay");
        member.next();
        // The sender also receives member's join notice, which must be drained before the relay
        // checks.
        sender.next();
        Client other = connect("relayOther");
        other.next();
        sender.session.getBasicRemote().sendText("hello");
        assertEquals("hello", member.next());
        member.session.getBasicRemote().sendText("back");
        assertEquals("back", sender.next());
        assertNull(other.received.poll(300, TimeUnit.MILLISECONDS));
        // third joins so the test can count what the channel relays while two members send at
        // once.
        Client third = connect("relay");
        third.next();
        // Async sends from both members interleave, which tests the relay under overlapping
        // traffic.
        for (int i = 0; i < 2000; i++) {
            sender.session.getAsyncRemote().sendText("s" + i);
            member.session.getAsyncRemote().sendText("m" + i);
        }
        // 2000 texts from sender plus 2000 from member makes 4000; only arrival is checked, not
        // order.
        for (int i = 0; i < 4000; i++) {
            assertNotNull(third.next());
        }
    }

    @Test
    public void leaveTellsTheMembersLeft() throws Exception {
        Client member = connect("leave");
        String memberId = member.joinId();
        Client leaving = connect("leave");
        String leavingId = leaving.joinId();
        // Drains the join notice that member got when leaving joined.
        member.next();
        leaving.session.close();
        assertEquals("{\"userDisconnection\":\"" + leavingId + "\"}", member.next());
        // A fresh joiner's usersConnected holds only memberId, which shows the closed session was
        // removed.
        assertTrue(connect("leave").next().endsWith("\"usersConnected\":[\"" + memberId + "\"]}"));
    }

    @Test
    public void errorRemovesTheSenderAndTellsTheMembersLeft() throws Exception {
        Client member = connect("error");
        member.next();
        Client sender = connect("error");
        String senderId = sender.joinId();
        member.next();
        // 5 * 1048576 + 1 = 5,242,881 characters; the test expects this text to make the server
        // report an error on the sender's session.
        char[] text = new char[5 * 1048576 + 1];
        Arrays.fill(text, 'x');
        // The connection may close before the whole text is sent, so an IOException here is
        // expected and ignored.
        try {
            sender.session.getBasicRemote().sendText(new String(text));
        }
        catch (IOException closedBeforeTheEnd) {
        }
        String message = member.next();
        // Passing message as the assertion text shows what actually arrived if the prefix does not
        // match.
        assertTrue(message, message.startsWith("Error on session#" + senderId + " : "));
    }

    private static Session recorder (List<String> sent) {
        // The proxy is also its own RemoteEndpoint.Basic: getBasicRemote returns the proxy and
        // sendText records the text. Identity equals and hashCode let each proxy sit in
        // SessionHandler's set; other calls return null.
        return (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {Session.class, RemoteEndpoint.Basic.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getBasicRemote": return proxy;
                case "sendText": sent.add((String) args[0]); return null;
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return null;
            }
        });
    }

    @Test
    public void handleMessageRaisesIdForTheOthersAndDropsOtherTexts() {
        List<String> senderSent = new ArrayList<>(), firstSent = new ArrayList<>(), secondSent = new ArrayList<>();
        SessionHandler sessionHandler = new SessionHandler();
        Session sender = recorder(senderSent);
        sessionHandler.add(sender);
        sessionHandler.add(recorder(firstSent));
        sessionHandler.add(recorder(secondSent));
        MessageHandler.handleMessage(sessionHandler, sender, "{\"id\":1,\"x\":\"y\"}");
        MessageHandler.handleMessage(sessionHandler, sender, "not json");
        MessageHandler.handleMessage(sessionHandler, sender, "{\"x\":\"y\"}");
        assertEquals(Arrays.asList("{\"id\":12,\"x\":\"y\"}"), firstSent);
        // Both other sessions must receive the same single message.
        assertEquals(firstSent, secondSent);
        assertTrue(senderSent.isEmpty());
    }
}
