/*
 * Test harness that stands in for Android's service lifecycle under Robolectric. Services are
 * created lazily and cached by class name, so a binder registered with bindable and later start
 * intents reach the same instance, while bound remembers bind intents so runStartedServices can
 * skip them. runUntil alternates delivering queued start intents and idling the main looper while
 * it polls a condition, and listen collects local broadcasts for tests to inspect. A Host must be
 * built before anything registers receivers, because its constructor resets the broadcast manager.
 * Server is a separate loopback HTTP responder with canned answers per path.
 */
package com.elrerex.donwilliamsbestsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part in tests: creates each service the app starts or binds, once,
 * hands it the started intents, and runs the main looper while background work finishes.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so each service class gets one instance for the Host's lifetime.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> bound = new ArrayList<>();
    /**
     * Incremented before each delivery, so onStartCommand sees 1, 2, 3 and so on across all
     * services of this Host.
     */
    private int startId;

    Host() {
        // LocalBroadcastManager's instance outlives a test, and with it the receivers of its
        // services: each test starts with a new one.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // With the static instance cleared, the next getInstance builds a new manager with no
            // receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // create() runs onCreate only; start intents are delivered later by
            // runStartedServices, in queue order.
            service = Robolectric.buildService(type, new Intent(app, type)).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    /**
     * Lets bindService connect to the service, as the system would.
     */
    void bindable(Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        bound.add(intent);
        // The binder comes from the cached instance, so call this before the app binds for its
        // connection to receive that service's onBind result.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    void runStartedServices() {
        Intent intent;
        // getNextStartedService removes the intent it returns, so each is delivered once, and
        // services started during this loop are picked up in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isBinding(intent)) {
                continue;
            }
            try {
                // The target class is read from the intent's component, so every start intent must
                // name its service class explicitly.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Robolectric lists bindService intents among the started ones; the system starts none.
     */
    private boolean isBinding(Intent intent) {
        for (Intent binding : bound) {
            // filterEquals compares action, data, type, class and categories but not extras, so a
            // start intent that differs from a bind intent only in extras is still skipped.
            if (binding.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs started services and the main looper until done holds, for ten seconds at most.
     */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            // Idling runs work posted to the main thread, such as local broadcasts sent from
            // background threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // The short sleep lets background threads progress before the next pass.
            Thread.sleep(10);
        }
    }

    /**
     * Keeps each local broadcast with one of the actions, in the order received.
     */
    List<Intent> listen(String... actions) {
        // The returned list stays live: later broadcasts keep appending to it.
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter's categories must include all of an intent's, so adding this one also admits
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        // A copy is iterated so broadcasts arriving meanwhile can't disturb the loop.
        for (Intent intent : new ArrayList<>(intents)) {
            // Keeps the text after the last dot, so "x.y.PLAYLIST_SAVED" gives "PLAYLIST_SAVED";
            // an action without a dot gives -1 + 1 = 0 and stays whole.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /**
     * An HTTP server on 127.0.0.1 answering each path with the status, content type and body given.
     */
    static final class Server {
        /**
         * Each answer holds status, content type and body; the map is concurrent because the
         * server thread reads it while the test thread writes.
         */
        private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
        private final HttpServer server;

        Server() throws IOException {
            // Port 0 lets the system pick a free port, which url reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                Object[] answer = answers.get(exchange.getRequestURI().getPath());
                byte[] body = answer == null ? new byte[0] : (byte[]) answer[2];
                if (answer != null) {
                    exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
                }
                // A length of -1 sends no body, so an unknown path gets a bare 404 with no
                // Content-Type.
                exchange.sendResponseHeaders(answer == null ? 404 : (Integer) answer[0], body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }

        String answer(String path, int status, String contentType, byte[] body) {
            answers.put(path, new Object[]{status, contentType, body});
            // Returns the full URL, ready to hand to the code under test.
            return url(path);
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        void stop() {
            server.stop(0);
        }
    }
}
