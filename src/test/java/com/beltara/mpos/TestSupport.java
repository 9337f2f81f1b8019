/*
 * Collects the helpers the Robolectric tests share: the reader's system properties, polling loops
 * that advance the main looper while real threads run, look-ups of shown dialogs and views, and
 * the stored switch URL. Switch starts a SwitchServer on a free port and puts a JDK HttpServer in
 * front of it. That server forwards every request unchanged and records the operation, request and
 * answer, so tests can read back the JSON. The properties are JVM-wide and must be removed with
 * clearProperties after each test.
 */
package com.beltara.mpos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import switchstub.SwitchServer;

/**
 * The reader stand-in's system properties, waits for reader threads and AsyncTasks, dialog and
 * view look-ups, and the switch stand-in behind a recorder of its exchanges.
 */
final class TestSupport {

    /**
     * These are the tracks of the card most tests present; SwitchTest expects track 2 to be sent
     * without its ";" and "?".
     */
    static final String TRACK1 = "%B4111111111111111^PEREZ/JUAN^30121010000000000000?";
    static final String TRACK2 = ";4111111111111111=30121010000000000000?";
    static final String RESULT_TITLE = "Resultado de la Transacción";

    /**
     * clearProperties removes every name listed here, including the two HTTP proxy properties.
     */
    private static final String[] READER_PROPERTIES = {"reader.connected", "reader.serial", "reader.battery.level",
            "reader.battery.voltage", "reader.card", "reader.card.track1", "reader.card.track2", "http.proxyHost", "http.proxyPort"};

    private TestSupport() {
    }

    /** A connected reader holding the given card ("swipe" or "chip") with these tracks. */
    static void presentCard(String kind, String track1, String track2) {
        // Presenting a card also marks the reader as connected. A test that wants no reader sets
        // "reader.connected" to false instead.
        System.setProperty("reader.connected", "true");
        System.setProperty("reader.card", kind);
        System.setProperty("reader.card.track1", track1);
        System.setProperty("reader.card.track2", track2);
    }

    static void clearProperties() {
        for (String property : READER_PROPERTIES) {
            System.clearProperty(property);
        }
    }

    /** Runs the main looper, 10 ms of its clock at a time, until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        // The limit is 20 s of wall clock. Each round advances the looper 10 ms of its own clock,
        // checks the condition, then sleeps 10 ms of real time so reader threads and AsyncTask
        // workers can run. A condition that is already true still costs one idle round.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        // fail throws an AssertionError naming what was awaited.
        fail("Timed out waiting for " + what);
    }

    /** Lets background work finish for a while when nothing is expected to show. */
    static void settle() {
        // Unlike await, this always runs the full 1.5 s, because there is no condition to stop on.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The last shown alert dialog with this title, or null. */
    static AlertDialog dialog(String title) {
        // Walks every dialog shown so far, in order, and keeps the last match, so the newest
        // dialog with this title wins even if it is already dismissed. Dialogs without a title are
        // skipped.
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                CharSequence shown = ((ShadowAlertDialog) shadowOf(dialog)).getTitle();
                if (shown != null && title.equals(shown.toString())) {
                    found = (AlertDialog) dialog;
                }
            }
        }
        return found;
    }

    static AlertDialog awaitDialog(String title) {
        // The dialog must also be showing, so a dismissed earlier one with the same title keeps
        // the wait going. The look-up is repeated on return because a newer dialog may have
        // appeared.
        await("dialog " + title, () -> dialog(title) != null && dialog(title).isShowing());
        return dialog(title);
    }

    static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into "null" instead of throwing, so the contains
        // assertions fail with a readable text.
        return String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getMessage());
    }

    /** The first view under root whose text is exactly this. */
    static View withText(View root, String text) {
        // The match is exact, with no trimming. The search is depth-first, checks the root before
        // its children and returns null when nothing matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void pointSwitchAt(String url) {
        // commit writes synchronously, so a screen built right after this reads the new URL.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("SwitchWebServicesURL", url).commit();
    }

    /**
     * The switch stand-in on a free port behind a recorder that keeps each operation's request and
     * answer.
     */
    static final class Switch implements AutoCloseable {
        /**
         * Handler threads of the HttpServer append to this list while the test thread reads it in
         * last, hence the copy-on-write list.
         */
        final List<String[]> exchanges = new CopyOnWriteArrayList<>();
        private final SwitchServer server;
        private final HttpServer recorder;

        Switch() throws IOException {
            // With port 0 the server takes a free port, which getPort reports for forwarding.
            server = new SwitchServer(0);
            server.start();
            // The recorder listens on loopback on its own free port; a backlog of 0 leaves the
            // system default.
            recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            recorder.createContext("/", exchange -> {
                // The X-Operation header names the operation. It is passed on unchanged and is
                // what last matches on.
                String operation = exchange.getRequestHeaders().getFirst("X-Operation");
                String request = read(exchange.getRequestBody());
                // The request is forwarded to the SwitchServer as a POST with the same body and
                // operation.
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/").openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("X-Operation", operation);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.getBytes(StandardCharsets.UTF_8));
                }
                String answer = read(connection.getInputStream());
                // An exchange is recorded only once the answer has been read, so last never
                // returns a request without its answer.
                exchanges.add(new String[]{operation, request, answer});
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                // The answer is returned with status 200 and its exact byte length.
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            recorder.start();
        }

        int port() {
            return recorder.getAddress().getPort();
        }

        String url() {
            // This is the full URL with the service path, as the settings screen stores it; port()
            // alone serves tests that store only a host and a port.
            return "http://127.0.0.1:" + port() + "/ExpandITGW/WebMessageProcessor?wsdl";
        }

        /** The request and answer of the last exchange of this operation, or null. */
        String[] last(String operation) {
            // Returns {operation, request, answer} of the newest match.
            String[] found = null;
            for (String[] exchange : exchanges) {
                if (operation.equals(exchange[0])) {
                    found = exchange;
                }
            }
            return found;
        }

        @Override
        public void close() {
            // The recorder is stopped first, with no delay, so no request can be forwarded to a
            // server that has stopped.
            recorder.stop(0);
            server.stop();
        }

        private static String read(InputStream in) throws IOException {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
