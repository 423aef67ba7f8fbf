/*
 * The start command's host (README: "Start the app"): on Robolectric, standing in for the device,
 * it starts the account and Branch stand-ins, launches StartActivity as the launcher does, waits
 * until the screen settles, prints the screen reached and writes it to target/screen.png.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;

import cst.equatorial.activities.StartActivity;

import java.io.File;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        boolean local = "127.0.0.1".equals(URI.create(System.getProperty("equatorial.base.url")).getHost());
        AccountServer server = local ? AccountServer.start() : null;
        BranchLinkService.install();

        Device device = new Device();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
        device.launch(StartActivity.class, launcher);
        // Settled: no StartActivity on top any more, and nothing new for two seconds.
        Activity[] seen = {null};
        long[] since = {System.currentTimeMillis()};
        device.waitFor(() -> {
            if (device.top() != seen[0]) {
                seen[0] = device.top();
                since[0] = System.currentTimeMillis();
            }
            return !(seen[0] instanceof StartActivity) && System.currentTimeMillis() - since[0] > 2000;
        }, 60000);

        Activity screen = device.top();
        File png = new File("target/screen.png");
        Device.screenshot(screen, png);
        System.out.println("Screen reached: " + Device.describe(screen) + "PNG: " + png.getAbsolutePath());
        if (server != null) server.stop();
    }
}
