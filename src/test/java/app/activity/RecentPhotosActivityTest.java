package app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

import app.curve.EventBus;
import app.storage.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class RecentPhotosActivityTest {
    @Test
    public void listsTheSavedStateAndOpensIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (FileOutputStream out = new FileOutputStream(StorageUtils.getDataDir(context, "store", "0") + ".b")) {
            out.write(1);
        }
        Object screen = new Object();
        EventBus.getInstance().register(screen);
        EventBus.getInstance().onStore(context, 0, 10, 20, false);
        EventBus.getInstance().unregister(screen);

        RecentPhotosActivity activity = Robolectric.buildActivity(RecentPhotosActivity.class).setup().get();
        RecyclerView list = StartScreen.find(activity.getWindow().getDecorView(), RecyclerView.class);
        // The list is read in the background, behind a progress dialog.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        list.layout(0, 0, 320, 400);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("recent", started.getData().getScheme());
    }
}
