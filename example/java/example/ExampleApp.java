package example;

import android.app.Application;

import com.aliyun.da.render.AdClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The example host's application: sets the library up, and lets it show the open ad at warm
 * start.
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AdClient client = AdClient.getInstance();
        client.init(this, "example");
        client.setDeviceInfo("ExampleVendor", "example-device", "PHONE");
        // The start page shows the open ad itself, so the warm start skips it.
        Map<String, String> pages = new HashMap<String, String>();
        pages.put("ExampleActivity", AdClient.SPLASH_CODE);
        client.setOpenInfo("splash", pages);
        // The client's callback watches every activity of the app, and it is what shows the open
        // ad at warm start.
        registerActivityLifecycleCallbacks(client.lifecycleCallback);
    }
}
