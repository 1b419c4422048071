package io.lanretix.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.lanretix.R;
import io.lanretix.activities.MainActivity;
import io.lanretix.activities.SearchActivity;
import io.lanretix.utils.Utils;
import standin.Recorder;

/**
 * Starts the app in its host, Robolectric, as Android would: the launcher MainActivity cycles the
 * Bluetooth adapter and opens the search screen, whose search runs against the recorder stand-in
 * (stubs/device); then it prints what the search screen shows. Run it with the README's start
 * command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        Recorder.watchAdapter();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = null;
        for (int waited = 0; next == null && waited < 6000; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            next = shadowOf(main).getNextStartedActivity();
        }
        System.out.println("MainActivity opened: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));

        new Recorder("LANRETIX Pro A1", "00:11:22:33:44:01", -45, true).advertise();
        new Recorder("LANRETIX Go B2", "00:11:22:33:44:02", -85, false).advertise();
        Recorder.advertiseOther("Heart Rate Belt", "00:11:22:33:44:99", -60);

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Utils.MAX_PROGRESS_BAR_SEARCH_TIME + 2));

        System.out.println("Search screen status: " + ((TextView) search.findViewById(R.id.searching_text_view)).getText());
        ListView list = search.findViewById(R.id.lanretix_devices_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  row " + i + ": " + ((TextView) row.findViewById(R.id.device_name)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.device_settings1)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.device_settings2)).getText());
        }
    }
}
