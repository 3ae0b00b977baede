/*
 * Runs the app as a JUnit test so that Robolectric hosts it: it starts the media server on its
 * fixed port if that port is free, prepares the device through Host.device(), launches the screen
 * named by the "screen" system property (Activity000 by default) and lets the main looper run for
 * 100 ms. It then walks the view tree and prints every visible text and web page, and draws the
 * decor view into target/screen.png.
 */
package net.mivorio.dev341420.app419979;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Starts the stand-in media server and the app on the home screen, or on the screen named by
 * -Dscreen=ClassName, prints the texts it shows and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // This returns false when something already listens on the port, and that server is then
        // used without a message.
        if (mediaserver.MediaServer.startOnDataPort()) {
            System.out.println("media server: http://127.0.0.1:" + mediaserver.MediaServer.DATA_PORT + "/");
        }
        Host.device();
        String screen = System.getProperty("screen", "Activity000");
        // The property must be a simple class name in this package; a missing class or a class
        // that is not an Activity fails the run.
        Class<? extends Activity> screenClass = Class.forName(
                Start.class.getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Activity activity = Host.launch(screenClass, null).get();
        // A frame passes, so views filled by the last broadcasts are laid out before the picture.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));

        System.out.println("== " + screen + " ==");
        print(activity.getWindow().getDecorView());

        View decor = activity.getWindow().getDecorView();
        // The size comes from Robolectric's layout; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // This is relative to the working directory, so target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }

    /**
     * Prints depth first, in child order.
     */
    private static void print(View view) throws Exception {
        // isShown() is false when the view or any of its ancestors is hidden, so a hidden subtree
        // is skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("[page " + url + "]");
            String asset = "file:///android_asset/";
            if (url != null && url.startsWith(asset)) {
                try (InputStream in = view.getContext().getAssets().open(url.substring(asset.length()));
                        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                    // The head block is removed first, across lines because of (?s), and then
                    // every remaining tag; "<p>Hi</p>" becomes "Hi", and blank lines are dropped.
                    for (String line : scanner.next().replaceAll("(?s)<head>.*</head>|<[^>]*>", "").split("\n")) {
                        if (line.trim().length() > 0) {
                            System.out.println("  " + line.trim());
                        }
                    }
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
