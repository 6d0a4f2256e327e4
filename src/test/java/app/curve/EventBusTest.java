package app.curve;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;

import app.storage.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void store(long id) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (FileOutputStream out = new FileOutputStream(StorageUtils.getDataDir(context, "store", Long.toString(id)) + ".b")) {
            out.write((int) id);
        }
    }

    @Test
    public void keepsTheLatestStateOfEachImageUpToTheMaximum() throws Exception {
        EventBus bus = EventBus.getInstance();
        Object screen = new Object();
        store(0);
        store(3);
        bus.register(screen);
        bus.onStore(context, 0, 10, 20, false);
        bus.onStore(context, 3, 12, 20, false);
        ArrayList list = bus.listPhotos(context);
        assertEquals(1, list.size());
        EventBus.PhotoItem first = (EventBus.PhotoItem) list.get(0);
        assertEquals(12, first.width);
        assertEquals("recent", first.uri.getScheme());

        // The next image (its first save) starts a new entry, listed first.
        Thread.sleep(5);
        bus.onStore(context, 0, 30, 40, false);
        list = bus.listPhotos(context);
        assertEquals(2, list.size());
        assertEquals(30, ((EventBus.PhotoItem) list.get(0)).width);

        bus.applyRecentMax(1);
        assertEquals(1, bus.listPhotos(context).size());
        bus.deletePhotos(context, bus.listPhotos(context));
        assertEquals(0, bus.listPhotos(context).size());
        bus.unregister(screen);
    }
}
