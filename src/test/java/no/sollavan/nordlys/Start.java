package no.sollavan.nordlys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.sollavan.nordlys.app.Controller;
import no.sollavan.nordlys.app.Firmware;
import no.sollavan.nordlys.core.NsdDiscovery;
import no.sollavan.nordlys.ui.BaseActivity;
import no.sollavan.nordlys.ui.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

import standin.LampStandIn;
import standin.ReleaseServer;

/**
 * The start: runs the app under Robolectric, its host here, the way the launcher does (NordlysApp,
 * then MainActivity or the activity named), against a lamp stand-in and a release-server stand-in
 * on this machine. It plays the host's part only: it launches the activities the app starts,
 * answers the app's mDNS search with the stand-in lamp, brings up the Wi-Fi network the app asks
 * for (the lamp's access point) and clicks the texts it is given. Then it
 * saves the screen as target/start.png (and an open dialog as target/start-dialog.png) and prints
 * the texts on it. Surefire runs it only when named:
 *
 *   mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
 *       [-Dstart.activity=SearchActivity] [-Dstart.extras=key=value,...] [-Dstart.mdns=false] \
 *       [-Dstart.click="Text,=typed text,Other text"] [-Dstart.qualifiers=night]
 *
 * start.click clicks the views that show these texts (or that they describe), in order; an item "=text" types the text
 * into the first empty field instead ({lamp} stands for the stand-in lamp's address).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Start.LoopbackNetwork.class)
public class Start {
    /**
     * The phone's networks on this machine: a connection over any of them opens on the machine's
     * own stack (Robolectric's Network can't open one; the lamp stand-ins listen on loopback).
     */
    @Implements(Network.class)
    public static class LoopbackNetwork extends ShadowNetwork {
        @Implementation protected URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }
    }

    private final Set<Object> answered = new HashSet<>();
    LampStandIn lamp;
    Activity shown;

    public Start() throws ReflectiveOperationException {
        newProcess();
    }

    /** A new process: the Controller that an earlier run's app kept is dropped, and no crash prompt is up. */
    public static void newProcess() throws ReflectiveOperationException {
        java.lang.reflect.Field f = Controller.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        f = BaseActivity.class.getDeclaredField("crashPromptUp");
        f.setAccessible(true);
        f.set(null, false);
    }

    @Test public void run() throws Exception {
        RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers", "w411dp-h891dp-xhdpi"));
        try (LampStandIn l = LampStandIn.start(Integer.getInteger("start.port", 0), "Nordlys",
                "aabbccddeeff");
             ReleaseServer releases = ReleaseServer.start(0, "0.15.3", "ESP32", "ESP8266")) {
            lamp = l;
            SetupActivity.apHost = lamp.host();
            Firmware.LATEST_URL = releases.url();
            System.out.println("lamp stand-in at " + lamp.host() + ", releases at " + releases.url());
            Intent start = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                    "no.sollavan.nordlys.ui." + System.getProperty("start.activity", "MainActivity"));
            for (String kv : System.getProperty("start.extras", "").split(",")) {
                if (kv.contains("=")) extra(start, kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            }
            launch(start);
            click(System.getProperty("start.click", "").split(","));
            save(shown.getWindow().getDecorView(), "target/start.png");
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) save(d.getWindow().getDecorView(), "target/start-dialog.png");
        }
    }

    /** Clicks the views showing these texts in order; "=text" types into the first empty field. */
    void click(String... texts) throws Exception {
        for (String text : texts) {
            if (text.isEmpty()) continue;
            if (text.startsWith("=")) {
                type(topRoot(), text.substring(1).replace("{lamp}", lamp.host()));
                continue;
            }
            View v = find(topRoot(), text.trim());
            System.out.println(v == null ? "no view shows \"" + text + "\"" : "click \"" + text + "\"");
            if (v != null) v.performClick();
            settle();
        }
    }

    private static void extra(Intent i, String key, String value) {
        if (value.matches("-?\\d+")) i.putExtra(key, Integer.parseInt(value));
        else if (value.equals("true") || value.equals("false")) i.putExtra(key, Boolean.parseBoolean(value));
        else i.putExtra(key, value);
    }

    @SuppressWarnings("unchecked")
    void launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName());
        shown = Robolectric.buildActivity(cls, intent).setup().get();
        System.out.println("== " + cls.getSimpleName());
        settle();
    }

    /** Lets the app's workers and the main looper run, and plays the host meanwhile. */
    void settle() throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            if (!"false".equals(System.getProperty("start.mdns"))) answerMdns();
            joinWifi();
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                launch(next);
                return;
            }
        }
    }

    /** The phone's mDNS: every search for the lamps' service type finds the stand-in lamp. */
    private void answerMdns() throws Exception {
        NsdManager nsd = RuntimeEnvironment.getApplication().getSystemService(NsdManager.class);
        List<NsdManager.DiscoveryListener> searches = shadowOf(nsd).getDiscoveryListeners(NsdDiscovery.SERVICE_TYPE);
        for (NsdManager.DiscoveryListener dl : searches == null ? List.<NsdManager.DiscoveryListener>of() : searches) {
            if (!answered.add(dl)) continue;
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName("Nordlys");
            found.setServiceType(NsdDiscovery.SERVICE_TYPE);
            dl.onServiceFound(found);
            NsdServiceInfo resolved = new NsdServiceInfo();
            resolved.setServiceName("Nordlys");
            resolved.setHost(InetAddress.getLoopbackAddress());
            resolved.setPort(Integer.parseInt(lamp.host().substring(lamp.host().indexOf(':') + 1)));
            for (NsdManager.ResolveListener rl : shadowOf(nsd).getResolveListeners(found)) {
                rl.onServiceResolved(resolved);
            }
        }
    }

    /** The phone's Wi-Fi: a network the app asks for (the lamp's access point) comes up. */
    private void joinWifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (answered.add(cb)) cb.onAvailable(ShadowNetwork.newInstance(100 + answered.size()));
        }
    }

    View topRoot() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : shown.getWindow().getDecorView();
    }

    /** Types into the first empty text field on the screen. */
    static boolean type(View v, String text) {
        if (v instanceof EditText && v.isShown() && ((EditText) v).getText().length() == 0) {
            ((EditText) v).setText(text);
            System.out.println("type \"" + text + "\"");
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (type(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The view that shows the text (or is described by it), or its nearest clickable parent. */
    static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())
                || v.getContentDescription() != null && text.contentEquals(v.getContentDescription())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.isClickable()) return p;
            }
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static void save(View root, String file) throws Exception {
        int w = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        int h = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, w, root.getMeasuredHeight());
        Bitmap bmp = Bitmap.createBitmap(w, Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
        print(root);
    }

    static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
