/*
 * Serves the ads file and its files from an AdServer on port 18765, builds the start page twice
 * under Robolectric, and prints what each launch got. Each launch waits for the feed callback,
 * then drains the activity starts the application recorded: an intent with a component is the
 * screen opened directly, one without is the first feed's tap. The tap is fed to ForwardActivity
 * to print where it leads. After the first launch it waits for the open ad to be stored, so the
 * second launch can show it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.aliyun.da.render.AdClient;
import com.aliyun.da.render.activity.ForwardActivity;
import com.aliyun.da.render.rest.FeedsAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * Runs the example host under Robolectric against the stand-in ad server, launching its start
 * page twice, and prints what the host got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Idles the main looper and sleeps 20 ms between checks, for at most 500 tries, then returns
     * the condition's last value. Idling is what lets main-thread posts, such as the feed
     * callback, run under Robolectric.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void runTheExampleHost() throws Exception {
        AdServer server = new AdServer(18765, new File("stubs/server/ads.json"), new File("stubs/server/files"));
        try {
            for (int launch = 1; launch <= 2; launch++) {
                ExampleActivity page = Robolectric.buildActivity(ExampleActivity.class).setup().get();
                waitFor(() -> page.feeds != null || page.feedsError != null);
                Intent opened = null;
                Intent tap = null;
                // Pops each recorded start until none is left, so a later start of the same kind
                // replaces an earlier one.
                for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    if (next.getComponent() != null) {
                        opened = next;
                    } else {
                        tap = next;
                    }
                }
                print("launch " + launch + ": open ad shown: " + page.openAdShown
                        + (opened == null ? "" : ", opened " + opened.getComponent().getClassName()));
                if (page.feeds == null) {
                    print("launch " + launch + ": no feeds: " + page.feedsError);
                    continue;
                }
                for (FeedsAd feed : page.feeds) {
                    print("launch " + launch + ": feed: " + feed.title);
                }
                // Creating ForwardActivity with the tap intent lets its own next start be read
                // from its shadow.
                Activity forward = Robolectric.buildActivity(ForwardActivity.class, tap).create().get();
                Intent target = shadowOf(forward).getNextStartedActivity();
                print("launch " + launch + ": the first feed's click led to " + target.getComponent().getClassName()
                        + " on " + target.getStringExtra("url"));
                if (launch == 1) {
                    print("open ad preloaded for the next launch: " + waitFor(() -> AdClient.getInstance().hasOpenAd()));
                }
            }
        } finally {
            server.stop();
        }
    }
}
