/*
 * Base class that runs a fresh TwitterStub for each test, on one port chosen once per JVM.
 * pointAppAtStub sends the app's network calls to that port. openSignInAndTypePin drives the web
 * sign-in that the subclasses' tests start from.
 */
package twitter.android.follow;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import stubs.TwitterStub;

/** Runs the Twitter stand-in (stubs/) for each test, with the settings that point the app at it. */
public abstract class WithTwitterStub {
    /**
     * Static, so the setup runs once on class load; URL.setURLStreamHandlerFactory may be set only
     * once per JVM and throws an Error on a second call.
     */
    static final int PORT = pointAppAtStub();
    TwitterStub stub;

    /**
     * Takes a free port for the stand-in and sends the app's calls there: twitter4j's by its setting,
     * signpost's https URLs by a URL handler, over plain HTTP, as the stand-in has no TLS.
     */
    static int pointAppAtStub() {
        // Port 0 asks the OS for a free port; the socket closes when the try block ends, so the
        // stub can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            System.setProperty("twitter4j.restBaseURL", "http://localhost:" + port + "/1.1/");
            // Returning null for other protocols keeps the JDK's own handlers. https is reopened
            // as http on localhost, and getFile() keeps both path and query.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "localhost", port, url.getFile()).openConnection();
                }
            });
            return port;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startStub() throws IOException {
        // Each test gets a new stub that rereads users.txt, so changes a test makes to follows do
        // not carry over to the next test.
        stub = new TwitterStub(Path.of("stubs/users.txt"), PORT);
    }

    @After
    public void stopStub() {
        // stop(0) frees the port at once for the next test's stub.
        stub.server.stop(0);
    }

    /** Opens FirstSetting and types in the PIN that its web page, the stand-in's authorize page, shows. */
    static FirstSetting openSignInAndTypePin() throws IOException {
        FirstSetting activity = Robolectric.setupActivity(FirstSetting.class);
        String page;
        // Robolectric's WebView loads nothing, so the URL it was asked to open is fetched
        // directly, through the https handler above.
        try (InputStream in = new URL(shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The first run of seven digits on the page is taken as the PIN, which the stub formats
        // with %07d.
        Matcher pin = Pattern.compile("\\d{7}").matcher(page);
        pin.find();
        ((EditText) activity.findViewById(R.id.editText1)).setText(pin.group());
        return activity;
    }
}
