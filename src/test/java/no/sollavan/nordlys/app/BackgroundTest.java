package no.sollavan.nordlys.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.Start;
import no.sollavan.nordlys.core.BootConfig;
import no.sollavan.nordlys.core.BootPreset;
import no.sollavan.nordlys.core.BuiltInRecipes;
import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.NordlichtLangsam;
import no.sollavan.nordlys.core.SetupLampDefaults;
import no.sollavan.nordlys.ui.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;

/** The app's own background work: refresh on start, boot check, crash log and prompt, ANR, watchdog. */
public class BackgroundTest extends StandInCase {

    /**
     * LampBoot.timerInTests is static and one test sets it, so it is reset after each test.
     */
    @After public void timerOff() { LampBoot.timerInTests = false; }

    /** The next start of the process: NordlysApp starts again and builds a new Controller. */
    void nextStart() throws Exception {
        // The static state is cleared before onCreate, and Controller.get afterwards, so ctl is
        // the instance built for the new start.
        Start.newProcess();
        ((NordlysApp) ctl.app).onCreate();
        ctl = Controller.get(ctl.app);
    }

    /** What another client (the lamp's own web page) posts to the lamp. */
    void lampPost(String path, String json) throws Exception {
        // setDoOutput makes this a POST, and anything but 200 fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + stand.host() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    /** The texts under v, one a line; click clicks the view showing text. */
    static String texts(View v, String click) {
        // The whole text must equal click, and a null click never matches. The click happens
        // during the walk, and the view's text is still collected.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(click)) v.performClick();
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i), click));
        return sb.toString();
    }

    @Test public void startAndReturnReadWhatTheLampShowsNow() throws Exception {
        // Set before the activity exists, so 42 can only come from the refresh on start.
        lampPost("/json/state", "{\"bri\":42}");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> ctl.memory.get(lamp.id).bri == 42);
        lampPost("/json/state", "{\"bri\":77}");
        // The activity is kept, so a change to 77 can only come from the refresh in onResume.
        home.pause().resume(); // back to the screen without a restart: onResume refreshes
        await(() -> ctl.memory.get(lamp.id).bri == 77);
    }

    @Test public void bootCheckTurnsColourGammaOnAndRestoresTheBootDefault() throws Exception {
        ctl.setBootNordlichtBlocking(true);
        // After setBootNordlichtBlocking, the boot check is expected to restore this playlist id
        // as the boot default.
        int playlist = NordlichtLangsam.existingPlaylistId(stand.presets());
        // Meanwhile the lamp was set back elsewhere: no boot default, colour gamma off.
        lampPost("/json/cfg", "{\"def\":{\"ps\":0},\"light\":{\"gc\":{\"col\":1}}}");
        // The check runs on the new Controller, so it can rely only on what the lamp and the
        // stored prefs hold.
        nextStart();
        ctl.bootCheckInBackground(0);
        awaitLamp(() -> SetupLampDefaults.colorGammaOn(stand.cfg())
                && BootConfig.bootPresetId(stand.cfg()) == playlist);
        await(() -> ctl.prefs.gammaChecked(lamp.id));
    }

    @Test public void aBootSceneLeftPendingIsSavedAtTheNextBootCheck() throws Exception {
        // The recipe is remembered as the boot scene; the process ends before its timer fires.
        assertTrue(ctl.applyRecipeBlocking(BuiltInRecipes.find("haukland"), one, false));
        // The pending scene is kept in prefs as JSON, and its seg is the reference for what gets
        // saved later. An existing id of 0 means there is no boot preset yet.
        JSONObject seg = new JSONObject(ctl.prefs.bootPending(lamp.id)).getJSONObject("seg");
        assertEquals(0, BootPreset.existingId(stand.presets()));
        nextStart();
        // Enabled only for this test; timerOff turns it off again.
        LampBoot.timerInTests = true;
        ctl.bootCheckInBackground(0);
        awaitLamp(() -> BootPreset.existingId(stand.presets()) > 0
                && BootConfig.bootPresetId(stand.cfg()) == BootPreset.existingId(stand.presets()));
        JSONObject saved = stand.presets().getJSONObject(String.valueOf(BootPreset.existingId(stand.presets())));
        // The saved preset must carry the pending scene's effect and colours.
        assertEquals(seg.getInt("fx"), saved.getJSONObject("seg").getInt("fx"));
        assertEquals(seg.getJSONArray("col").toString(), saved.getJSONObject("seg").getJSONArray("col").toString());
        // The pending entry is cleared once the scene is saved.
        await(() -> ctl.prefs.bootPending(lamp.id) == null);
    }

    @Test public void aCrashAndAnAnrOfTheLastRunShowInThePromptOnce() throws Exception {
        // Calls the installed default handler as an uncaught crash on this thread would; the
        // assertions below expect it to have written crash.last.txt.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("lamp loop broke"));
        String crash = new String(Files.readAllBytes(new File(ctl.app.getFilesDir(), "crash.last.txt").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(crash, crash.startsWith("Nordlys 1.0.0 (86)\n") && crash.contains("lamp loop broke"));

        ShadowActivityManager am = Shadow.extract(ctl.app.getSystemService(ActivityManager.class));
        // The record goes into Robolectric's ActivityManager, and its trace holds two thread
        // blocks that the prompt is expected to show.
        am.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(System.currentTimeMillis())
                .setProcessName("example.nordlys").setDescription("Input dispatching timed out")
                .setTraceInputStream(new ByteArrayInputStream(("\"main\" prio=5 tid=1 Blocked\n"
                        + "  at no.sollavan.nordlys.ui.MainActivity.update\n\n\"nordlys-io-1\" prio=5 tid=9\n"
                        + "  at java.net.Socket.connect\n\n").getBytes(StandardCharsets.UTF_8))).build());
        nextStart();
        // The new start writes anr.last.txt in the background, so the test waits for it.
        await(() -> new File(ctl.app.getFilesDir(), "anr.last.txt").isFile());

        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        String shown = texts(prompt.getWindow().getDecorView(), null);
        assertTrue(shown, shown.contains(ctl.app.getString(R.string.crash_report_title))
                && shown.contains("lamp loop broke") && shown.contains("Input dispatching timed out")
                && shown.contains("MainActivity.update") && shown.contains("nordlys-io-1"));
        // Clicking copy must put exactly CrashLog.lastFatal() on the clipboard.
        texts(prompt.getWindow().getDecorView(), ctl.app.getString(R.string.crash_log_copy));
        ClipboardManager cb = ctl.app.getSystemService(ClipboardManager.class);
        assertEquals(CrashLog.lastFatal(), cb.getPrimaryClip().getItemAt(0).getText().toString());
        texts(prompt.getWindow().getDecorView(), ctl.app.getString(R.string.action_close));
        // Dismissing the dialog marks the logs shown, so hasUnshown turns false.
        await(() -> !prompt.isShowing() && !CrashLog.hasUnshown()); // marked shown on dismiss

        nextStart();
        Robolectric.buildActivity(MainActivity.class).setup();
        // After another start no new dialog is created, so the latest dialog is still the same
        // object.
        assertSame(prompt, ShadowDialog.getLatestDialog()); // shown once, not again
    }

    @Test public void theWatchdogReportsWhereTheMainThreadHangs() throws Exception {
        // The wait below gives up after ten seconds, and the watchdog is stopped either way.
        MainWatchdog dog = MainWatchdog.start();
        // This test runs on the main looper's thread: while it sleeps, the watchdog's beat can't run.
        long end = System.currentTimeMillis() + 10_000;
        while (CrashLog.lastBlock() == null && System.currentTimeMillis() < end) Thread.sleep(100);
        dog.stop();
        String block = CrashLog.lastBlock();
        assertNotNull(block);
        assertTrue(block, block.contains("Main-Thread seit")
                && block.contains("theWatchdogReportsWhereTheMainThreadHangs")); // the hanging frame
        // The block report is also part of the full log that CrashLog.last() returns.
        assertTrue(CrashLog.last().contains(block));
    }
}
