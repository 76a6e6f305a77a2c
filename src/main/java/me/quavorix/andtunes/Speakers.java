/*
 * Browses DNS-SD for AirPlay and Cast services, resolves each one found, and hands the listener
 * the whole sorted set after every change. NsdManager callbacks arrive off the main thread and are
 * re-posted to the main Handler. So found, toResolve, running and resolving are only touched on
 * the main thread, which is also where start() and stop() are called. Found services queue up and
 * resolve one at a time. A resolved one is stored by key and published, and a lost one is removed
 * and published.
 */
package me.quavorix.andtunes;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

// Streaming speaker discovery over Android NSD (Bonjour): browses the network for
// AirPlay devices (_raop._tcp, the AirPlay audio service) and Google Cast devices
// (_googlecast._tcp), listed together as they appear and go.
final class Speakers {
    // One entry per service found. `port` is what the streaming layer connects to;
    // `txt` carries the service's TXT fields (fn holds a Cast speaker's friendly
    // name). `note` is the reason an entry can't be chosen — nothing for an open
    // speaker, "needs a password" for a locked AirPlay one (its _raop TXT
    // advertises pw=true) — in which case the row shows it and tapping does nothing.
    static final class Speaker {
        /**
         * For discovered entries, id is kind, "/" and the raw service name, the same key found
         * uses. host is the numeric address string of the resolved InetAddress.
         */
        final String kind, id, name, host;
        final int port;
        final Map<String, String> txt;
        final String note; // why it can't be chosen ("" if it can)
        Speaker(String kind, String id, String name, String host, int port, HashMap<String, String> txt, String note) {
            this.kind = kind; this.id = id; this.name = name; this.host = host;
            this.port = port; this.txt = txt; this.note = note;
        }
    }

    interface Listener {
        // Current set of discovered services — fully replaced on each change.
        void onSpeakers(ArrayList<Speaker> speakers);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final NsdManager nsd;
    private final Listener listener;

    // Keyed "kind/serviceName" and sorted by name on publish, so a service
    // resolved more than once appears once.
    private final LinkedHashMap<String, Speaker> found = new LinkedHashMap<>();
    // NsdManager resolves one service at a time, so found services queue up here
    // and resolve in turn — posted to the main thread to stay race-free.
    private final ArrayDeque<NsdServiceInfo> toResolve = new ArrayDeque<>();
    // running: browsing between start() and stop(); resolving: a resolve is in flight.
    private boolean running, resolving;

    /**
     * One DiscoveryListener per browsed type, kept so stop() can hand those same instances back to
     * stopServiceDiscovery.
     */
    private final ArrayList<NsdManager.DiscoveryListener> browsers = new ArrayList<>();
    /**
     * TXT values arrive as byte arrays and are decoded as UTF-8. A key with no value maps to ""
     * rather than null, so later comparisons never see null.
     */
    private void add(NsdServiceInfo info) {
        if (info.getHost() == null) return; // unresolved
        String type = info.getServiceType() != null
            && info.getServiceType().contains("googlecast") ? "_googlecast._tcp" : "_raop._tcp";
        HashMap<String, String> txt = new HashMap<>();
        for (Map.Entry<String, byte[]> e : info.getAttributes().entrySet())
            txt.put(e.getKey(), e.getValue() == null ? "" : new String(e.getValue(), StandardCharsets.UTF_8));
        String svc = info.getServiceName();
        String name;
        String note = "";
        if ("_googlecast._tcp".equals(type)) {
            // The friendly name of a Cast device is in TXT; fall back to the service name.
            name = txt.containsKey("fn") ? txt.get("fn") : svc;
        } else {
            // AirPlay names are "deviceID@Friendly Name"; keep just the friendly part.
            int at = svc.indexOf('@');
            // Example: "A1B2C3@Living Room" gives "Living Room"; a name without '@' is used whole.
            name = at >= 0 ? svc.substring(at + 1) : svc;
            // _raop TXT pw=true means the speaker wants a password: say so on the
            // row and refuse the tap.
            if ("true".equalsIgnoreCase(txt.get("pw"))) note = "needs a password";
        }
        // A service resolved again lands on the same key, so its host, port and TXT are replaced
        // rather than duplicated.
        found.put(type + "/" + svc, new Speaker(type, type + "/" + svc, name,
            info.getHost().getHostAddress(), info.getPort(), txt, note));
        publish();
    }

    private void publish() {
        // The values are copied so the listener holds its own list. The sort is case-insensitive,
        // so "bedroom" comes before "Kitchen".
        ArrayList<Speaker> list = new ArrayList<>(found.values());
        list.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
        listener.onSpeakers(list);
    }

    /**
     * Lost services arrive unresolved, so the key is rebuilt with the same mapping add() uses. Any
     * type not mentioning googlecast counts as AirPlay.
     */
    private static String typeOf(NsdServiceInfo info) {
        String t = info.getServiceType();
        return t != null && t.contains("googlecast") ? "_googlecast._tcp" : "_raop._tcp";
    }

    // Drain the resolve queue, one at a time.
    private void resolveNext() {
        // Each callback clears resolving and calls back here, which keeps exactly one resolve in
        // flight. After stop() the queue is no longer drained. A failed resolve is dropped, not
        // retried.
        if (resolving || !running || toResolve.isEmpty()) return;
        resolving = true;
        final NsdServiceInfo svc = toResolve.poll();
        nsd.resolveService(svc, new NsdManager.ResolveListener() {
            public final void onResolveFailed(NsdServiceInfo info, int code) {
                main.post(() -> {
                    resolving = false;
                    resolveNext();
                });
            }
            public final void onServiceResolved(NsdServiceInfo resolved) {
                main.post(() -> {
                    resolving = false;
                    add(resolved);
                    resolveNext();
                });
            }
        });
    }

    // start() begins browsing both service types; stop() cancels — both idempotent
    // and run from the activity's resume/pause.
    Speakers(Context context, Listener listener) {
        this.nsd = context.getSystemService(NsdManager.class);
        this.listener = listener;
    }

    final void start() {
        if (running) return;
        running = true;
        for (final String type : new String[] { "_raop._tcp", "_googlecast._tcp" }) {
            NsdManager.DiscoveryListener d = new NsdManager.DiscoveryListener() {
                public final void onDiscoveryStarted(String serviceType) {}
                public final void onDiscoveryStopped(String serviceType) {}
                // Start and stop failures are ignored, so a type whose discovery fails simply
                // never reports services.
                public final void onStartDiscoveryFailed(String serviceType, int errorCode) {}
                public final void onStopDiscoveryFailed(String serviceType, int errorCode) {}
                public final void onServiceFound(NsdServiceInfo info) {
                    main.post(() -> {
                        toResolve.add(info);
                        resolveNext();
                    });
                }
                public final void onServiceLost(NsdServiceInfo info) {
                    main.post(() -> {
                        // Nothing is published when the service was never resolved or has already
                        // been removed.
                        if (found.remove(typeOf(info) + "/" + info.getServiceName()) != null) publish();
                    });
                }
            };
            browsers.add(d);
            nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, d);
        }
    }

    final void stop() {
        if (!running) return;
        running = false;
        for (Iterator<NsdManager.DiscoveryListener> it = browsers.iterator(); it.hasNext(); ) {
            NsdManager.DiscoveryListener l = it.next();
            // stopServiceDiscovery throws IllegalArgumentException for a listener that isn't
            // registered, such as one whose discovery failed to start. Catching it lets every
            // listener still be visited.
            try { nsd.stopServiceDiscovery(l); } catch (IllegalArgumentException ignore) {}
        }
        browsers.clear();
        // found is kept, so speakers from the previous browse stay listed after a restart until
        // they are reported lost.
        toResolve.clear();
    }
}
