/*
 * Checks ImageUrlTask against a one-route local HTTP server that serves a small PNG. load runs the
 * task on the test thread, then idles the main looper until the target has received something or
 * about five seconds have passed. The target asserts that it is called on the main looper. The
 * test expects one delivery per load, the delivered Bitmap stored in BitmapMemoryCache under a key
 * made from the task's class name and the URL, and a single null delivery for an empty URL.
 */
package de.elvivio.image;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import de.elvivio.widget.BitmapMemoryCache;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageUrlTaskTest {

    /**
     * Collects every bitmap the target receives, nulls included; it is cleared between the two
     * loads.
     */
    private final List<Bitmap> delivered = new ArrayList<>();

    private void load(String url) throws InterruptedException {
        new ImageUrlTask(new SimpleImageTarget() {
            @Override
            public void handleImageBitmap(Bitmap bitmap) {
                // Fails the test if delivery happens off the main looper.
                assertSame(getMainLooper(), Looper.myLooper());
                delivered.add(bitmap);
            }
        }, url).run();
        // 500 rounds of 10 ms; idling lets the delivery posted to the main looper run.
        for (int i = 0; i < 500 && delivered.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsOnceIntoTheMemoryCacheAndDeliversOnTheMainThread() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×3 RGB image encoded as PNG in memory; png.size() supplies the response's content
        // length.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/logo.png";
            load(url);
            assertEquals(1, delivered.size());
            assertNotNull(delivered.get(0));
            // assertSame requires the very object that was delivered, stored under the key
            // "de.elvivio.image.ImageUrlTask/" followed by the full URL.
            assertSame(delivered.get(0), BitmapMemoryCache.getInstance().get("de.elvivio.image.ImageUrlTask/" + url));
        } finally {
            server.stop(0);
        }
        // A missing URL still gets its one (null) answer.
        delivered.clear();
        // An empty string as the URL; the server has already stopped, so this load cannot reach
        // it.
        load("");
        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));
    }
}
