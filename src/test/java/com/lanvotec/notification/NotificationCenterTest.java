/*
 * Registers one Observer under two names, then checks what NotificationCenter delivers. A post to
 * a registered name reaches it as the same NotificationData object, while other names are ignored.
 * A post from another thread arrives once the main looper is idled. After removeObserver, nothing
 * arrives under either name. The assertion straight after the first posts expects delivery on the
 * posting thread before postNotification returns.
 */
package com.lanvotec.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanvotec.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    @Test
    public void deliversByNameUntilRemoved() throws Exception {
        final List<NotificationData> got = new ArrayList<NotificationData>();
        Observer observer = (o, data) -> got.add((NotificationData) data);
        NotificationCenter.addObserver(observer, "test.a");
        NotificationCenter.addObserver(observer, "test.b");

        NotificationData data = new NotificationData("test.a");
        data.payload = "p";
        NotificationCenter.postNotification(data);
        // This name has no observer, so the count must stay at 1.
        NotificationCenter.postNotification("test.other");
        assertEquals(1, got.size());
        assertSame(data, got.get(0));

        // Posted off the main thread, it arrives on the main looper.
        Thread t = new Thread(() -> NotificationCenter.postNotification("test.b"));
        t.start();
        t.join();
        // The count reaches 2 only while the main looper is idled, after the background thread has
        // already ended.
        Waits.until(() -> got.size() == 2);
        assertEquals("test.b", got.get(1).name);

        // One call with only the observer must end its delivery for both names: the count stays at
        // 2 after the posts below.
        NotificationCenter.removeObserver(observer);
        NotificationCenter.postNotification("test.a");
        NotificationCenter.postNotification("test.b");
        assertEquals(2, got.size());
    }
}
