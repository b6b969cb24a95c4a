/*
 * Serves a 40×30 PNG from a loopback HttpServer that counts its hits, and loads it with a
 * BitmapLoader that has its own MemoryCache. The test checks the decoded size, that the bitmap is
 * kept in that memory cache, and that ImageCache writes a copy to disk. It then stops the server
 * and loads again with a second loader whose memory cache is empty, so the bitmap can only come
 * from the disk copy. The single-element arrays carry the listener's result out of the anonymous
 * class, and listener() resets the done flag for each load.
 */
package com.lanvotec.util.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.lanvotec.Waits;
import com.lanvotec.imagecache.ImageCache;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** An http image is loaded by BitmapLoader, kept in its memory cache and written to ImageCache. */
@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {
    /**
     * Final arrays let the anonymous listener write its result where the test's lambdas can read
     * it.
     */
    private final Bitmap[] loaded = new Bitmap[1];
    private final boolean[] done = new boolean[1];

    private ImageLoadListener listener() {
        // Reset for every new listener, so the second load waits for its own callback and not the
        // first one's.
        done[0] = false;
        return new ImageLoadListener() {
            public void onStart() {
            }

            public void onLoaded(Bitmap bitmap) {
                loaded[0] = bitmap;
                done[0] = true;
            }
        };
    }

    @Test
    public void loadsFromNetworkThenMemoryThenDisk() throws Exception {
        // Set before the cache root, and the test below expects a file to appear in the disk
        // cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ImageCache.setCacheRoot("elmetia/images");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An all-black 40×30 image encoded by ImageIO; its size is checked against the decoded
        // Bitmap.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] image = png.toByteArray();
        // Counts requests to /a.png; exactly one is expected, because the second load must not go
        // to the network.
        final AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/a.png", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, image.length);
            OutputStream os = exchange.getResponseBody();
            os.write(image);
            os.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
        try {
            BitmapLoader loader = new BitmapLoader();
            // Each loader gets its own MemoryCache, so the second loader starts with nothing
            // cached.
            loader.setMemoryCache(new MemoryCache(4, 4));
            loader.load(url, listener());
            Waits.until(() -> done[0]);
            assertNotNull(loaded[0]);
            assertEquals(40, loaded[0].getWidth());
            assertEquals(30, loaded[0].getHeight());
            assertSame(loaded[0], loader.getCached(url));
            // The test does not assume the disk write is done when the listener fires; it polls
            // until a non-empty cached path is given.
            Waits.until(() -> ImageCache.getCachedImagePath(url).length() > 0);
            assertTrue(new File(ImageCache.getCachedImagePath(url)).length() > 0);
        } finally {
            // Stopped in finally, so the second load below has no server to reach.
            server.stop(0);
        }
        assertEquals(1, hits.get());

        // With the server gone, a loader with an empty memory cache reads the disk cache.
        BitmapLoader second = new BitmapLoader();
        second.setMemoryCache(new MemoryCache(4, 4));
        // The new loader's memory cache must not hold the URL yet.
        assertFalse(second.getCached(url) != null);
        second.load(url, listener());
        Waits.until(() -> done[0]);
        assertNotNull(loaded[0]);
        // The bitmap read from disk must also be placed in the second loader's memory cache.
        assertSame(loaded[0], second.getCached(url));
    }
}
