/*
 * Runs ApiHelper's GET call against a local HTTP server that each test starts on a free loopback
 * port, and checks what the result handler receives. The handler writes its status code, result,
 * error and calling thread into the shared outcome array. await then polls the thread slot while
 * idling Robolectric's main looper, so that anything the call posts there can run. The tests check
 * three things: a named JSON member is parsed into the requested array type, a 400 body becomes
 * the error's message, and the handler runs on the main thread.
 */
package de.elvivio.http.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import de.elvivio.http.ApiErrorResponse;
import de.elvivio.http.HttpClient;
import de.elvivio.http.HttpRequest;
import de.elvivio.http.JsonApiError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiHelperTest {

    /**
     * Element type for the "list" member; its field a receives the 7 sent by /ok.
     */
    public static class Item {
        int a;
    }

    /**
     * Error shape handed to JsonApiError.getMessage, whose message field is filled from the error
     * body's "message" key, as the second test asserts.
     */
    public static class Failure implements ApiErrorResponse {
        String message;

        @Override
        public String getErrorMessage() {
            return message;
        }
    }

    private HttpServer server;
    /**
     * Slots: 0 status code, 1 result, 2 error, 3 the thread that ran the handler; a non-null slot
     * 3 marks the call as answered.
     */
    private final Object[] outcome = new Object[4];

    private final ApiHelper api = new ApiHelper() {
        @Override
        protected HttpClient getHttpClient() {
            // Connect and read timeouts are given in milliseconds, ten seconds each.
            HttpClient client = new HttpClient(RuntimeEnvironment.getApplication());
            client.setConnectTimeout(10000);
            client.setReadTimeout(10000);
            return client;
        }

        // Adds nothing to the request.
        @Override
        protected void prepareAPIRequest(HttpRequest request) {
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which await reads back from getAddress(); a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> reply(exchange, 200, "{\"list\":[{\"a\":7}]}"));
        server.createContext("/fail", exchange -> reply(exchange, 400, "{\"message\":\"kaputt\"}"));
        server.start();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length sent is the UTF-8 byte count, not the string length; closing the body stream
        // in the try block ends the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private <T> void await(String path, Class<T> type) throws InterruptedException {
        // The member name "list" is passed only when Item[] is requested, and null otherwise.
        api.doAPIGetCall(new HttpRequest("http://127.0.0.1:" + server.getAddress().getPort() + path), type == Item[].class ? "list" : null, type, (code, result, error) -> {
            outcome[0] = code;
            outcome[1] = result;
            outcome[2] = error;
            outcome[3] = Thread.currentThread();
        });
        // Up to 500 rounds of 10 ms, about five seconds, ending early once slot 3 is set; each
        // round idles the main looper so a handler posted there runs.
        for (int i = 0; i < 500 && outcome[3] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void memberOfJsonBodyReachesHandlerOnMainThread() throws Exception {
        await("/ok", Item[].class);
        assertEquals(200, outcome[0]);
        assertEquals(7, ((Item[]) outcome[1])[0].a);
        assertNull(outcome[2]);
        assertSame(Looper.getMainLooper().getThread(), outcome[3]);
    }

    @Test
    public void errorBodyIsTheErrorsMessage() throws Exception {
        // Void.class with a null member name, since the call is expected to fail.
        await("/fail", Void.class);
        assertEquals(400, outcome[0]);
        assertNull(outcome[1]);
        assertEquals("{\"message\":\"kaputt\"}", ((JsonApiError) outcome[2]).getMessage());
        // The static getMessage reads the error body through Failure; for an exception that is not
        // a JsonApiError it gives null, as the next line shows.
        assertEquals("kaputt", JsonApiError.getMessage((Throwable) outcome[2], Failure.class));
        assertNull(JsonApiError.getMessage(new java.io.IOException("Connection refused"), Failure.class));
        assertSame(Looper.getMainLooper().getThread(), outcome[3]);
    }
}
