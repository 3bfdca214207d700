/*
 * Runs a wizard that adds a lamp to the app, either as numbered manual guide pages or as an in-app
 * chain. The in-app chain takes the home Wi-Fi name and password, joins the lamp's access point
 * through an ApLink and checks for WLED over that link. It then posts the Wi-Fi config, reboots
 * the lamp, finds it on the home network by MAC and saves it. The field step decides what
 * renderNow draws, and every move goes through go, which rebuilds the whole body. Background work
 * runs on ctl.io and comes back through runOnUiThread; each continuation captures the generation
 * counter run and drops itself once run has changed or the activity is finishing.
 */
package no.sollavan.nordlys.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.AndroidApLink;
import no.sollavan.nordlys.app.ApLink;
import no.sollavan.nordlys.app.HomeSearch;
import no.sollavan.nordlys.app.LampFinder;
import no.sollavan.nordlys.app.SetupClips;
import no.sollavan.nordlys.app.SetupFlow;
import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.WifiSetup;
import no.sollavan.nordlys.core.WledClient;
import no.sollavan.nordlys.core.WledException;
import no.sollavan.nordlys.core.WledInfo;

import org.json.JSONObject;

/** Ny enhet: veiviser med animert illustrasjon. */
public final class SetupActivity extends BaseActivity {

    /**
     * Boolean intent extra; when true, onCreate opens the manual guide at GUIDE_AP instead of the
     * step SetupFlow.first picks for this SDK.
     */
    public static final String EXTRA_START_GUIDE = "setup_start_guide";

    // Test-seams.
    public static ApLink.Factory linkFactory;
    /**
     * Host every WledClient from apClient talks to; being a mutable static, a replacement applies
     * to all later checks and sends.
     */
    public static String apHost = "4.3.2.1";
    /**
     * When non-null, sdk() returns this instead of Build.VERSION.SDK_INT, which decides the first
     * step, the back order and whether the in-app chain is offered at all.
     */
    public static Integer sdkOverride;
    /** null = bruk telefonens faktiske WiFi-navn (jf. {@link #currentHomeSsid}). */
    public static Supplier<String> homeSsidProvider;
    /** Test-seam: bytt ut {@link HomeSearch} (nettverksoppdagelsen). */
    public static LampFinder.SearchFactory searchFactory;

    /**
     * Request code for the location prompt; onRequestPermissionsResult reacts only to this code.
     */
    private static final int REQ_LOCATION = 56;

    /**
     * Placeholder start value; onCreate always overwrites it before the first render.
     */
    private SetupFlow.Step step = SetupFlow.Step.CHOOSE;
    private LinearLayout body;
    private SetupClipView clip;

    private final List<String> networks = new ArrayList<>();
    /**
     * Last validated network name; it stays after clearSecrets, so the search text can show it and
     * a later credentials screen can prefill it.
     */
    private String chosenSsid = "";
    /**
     * Validated name and password waiting to be sent; an empty pendingSsid makes connect and
     * connectToLamp route back to CREDENTIALS instead of starting a link.
     */
    private String pendingSsid = "";
    private String pendingPsk = "";
    /**
     * The only ApLink this activity holds; releaseLink frees it before any new one is created and
     * whenever a screen leaves the AP.
     */
    private ApLink link;
    /**
     * Bumped by cancelRunning, checkAgain and onDestroy; callbacks compare the value they captured
     * against it and return early when they differ.
     */
    private int run;               // generasjon; asynk fortsettelser sjekker den
    /**
     * Progress reported through ApLink.Callback.attempt; while attemptOf is 0, renderCheck leaves
     * out the attempt line.
     */
    private int attemptN;
    private int attemptOf;
    private boolean apConnected;   // koblet til lampens AP
    private boolean existingMode;  // kobler til eksisterende, ikke provisjoner
    private boolean bootFailed;    // nordlicht-oppstart ble ikke lagret
    private boolean defaultsFailed; // grunninnstillingene ble ikke lagret
    /**
     * Info read from the lamp over its AP; its mac is passed to the home-network search so the
     * right lamp is recognised after the reboot.
     */
    private WledInfo apInfo;
    /**
     * Running network search, stopped and dropped by cancelRunning and stopped again in onDestroy.
     */
    private LampFinder.Search search;
    /**
     * Lamp saved at the end of the chain; renderDone shows its name and host.
     */
    private Lamp added;
    /**
     * Reason shown by renderFailed; null falls back to the SEND text.
     */
    private SetupFlow.Fail fail;

    /**
     * These views exist only while the credentials screen is drawn; renderNow sets them to null,
     * so takeCredentials returns false on any other step.
     */
    private EditText ssidField;
    private EditText pskField;
    private EditText apPskField;   // AP-PSK for «velg annet WLAN»
    /**
     * Also reused by the REJECTED failure screen to show errors for the lamp AP password.
     */
    private TextView credError;
    /**
     * Makes sure the location prompt is shown at most once per activity instance, even when the
     * credentials screen is redrawn.
     */
    private boolean askedLocation;
    /**
     * Set to true only by connectFromList and cleared by the other connect paths; it is passed to
     * link.connect and chooses the REJECTED text and whether the AP password field appears.
     */
    private boolean prefixList;    // AP-en velges fra WLAN-lista

    @Override
    protected void onCreate(Bundle state) {
        // The body column is added once under content; every later render only replaces its
        // children.
        super.onCreate(state);
        title(getString(R.string.setup_title), true, false);
        body = T.column(this);
        content.addView(body, T.lp(-1, -2));
        // Kan startes direkte i den manuelle veiledningen.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_START_GUIDE, false)) {
            // Skips straight to the first manual page, regardless of whether the in-app chain
            // would be available.
            step = SetupFlow.Step.GUIDE_AP;
        } else {
            step = SetupFlow.first(sdk());
        }
        // Draws the chosen step; CHOOSE or CONNECT at this point are redirected inside renderNow.
        render();
    }

    @Override
    protected void onPause() {
        // Pauses the clip animation while the activity is not in front; onResume resumes it. Both
        // are no-ops when the step has no clip.
        if (clip != null) {
            clip.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (clip != null) {
            clip.resume();
        }
    }

    @Override
    protected void onDestroy() {
        // Bumped before anything is released, so a callback that lands during teardown already
        // sees a stale id and does nothing.
        run++;                              // stopp alle asynk fortsettelser
        clearSecrets();
        releaseClip();
        releaseLink();
        // The AP password field is emptied too, so no typed password stays in a view that outlives
        // this call.
        if (apPskField != null) {
            apPskField.setText("");
        }
        if (pskField != null) {
            pskField.setText("");
        }
        // The search is stopped but not set to null here, unlike in cancelRunning.
        if (search != null) {
            search.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // SetupFlow.back gives the previous step for the current one; null means there is nowhere
        // to go back to inside the wizard, so the activity handles back normally and closes.
        SetupFlow.Step back = SetupFlow.back(step, SetupFlow.inAppAvailable(sdk()));
        if (back == null) {
            super.onBackPressed();
            return;
        }
        // Cancelling first ensures an open AP link or a running search never outlives the screen
        // that started it.
        cancelRunning();
        go(back);
    }

    /** Gjeldende steg i veiviseren. */
    public SetupFlow.Step step() { return step; }

    /** Glemmer WiFi-navn og -passord. */
    private void clearSecrets() {
        // chosenSsid is deliberately kept, so the network name survives while the password does
        // not.
        pendingSsid = "";
        pendingPsk = "";
        if (pskField != null) {
            pskField.setText("");
        }
    }

    /** Telefonens faktiske hjemme-nettverk fra WiFi-info. Krever posisjonstilgang
     *  på Android 10+; ellers gir systemet {@code <unknown ssid>}, som
     *  {@link SetupFlow#homeSsid} filtrerer bort. */
    @SuppressWarnings("deprecation")
    private String currentHomeSsid() {
        // An installed homeSsidProvider wins outright, bypassing the permission check; any
        // RuntimeException along the way yields "", so the field is left empty instead of crashing
        // the screen.
        try {
            if (homeSsidProvider != null) {
                return SetupFlow.homeSsid(homeSsidProvider.get());
            }
            // Without fine location permission the result is "" right away, before the Wi-Fi
            // service is touched.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            WifiManager wm = (WifiManager)
                    getApplicationContext().getSystemService(WIFI_SERVICE);
            // A missing manager or connection info passes null on, and SetupFlow.homeSsid turns
            // that into whatever it returns for no network.
            WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
            return SetupFlow.homeSsid(wi == null ? null : wi.getSSID());
        } catch (RuntimeException whatever) {
            return "";
        }
    }

    /** Fyller et tomt nettverksfelt når tilgangsdialogen er besvart. */
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        // The field is filled whether or not the grant was given; if it was refused,
        // currentHomeSsid returns "" and the field stays empty.
        super.onRequestPermissionsResult(code, perms, grants);
        // Fills only when still on the credentials screen and the field is empty, so anything the
        // user typed while the dialog was open is never overwritten.
        if (code == REQ_LOCATION
                && step == SetupFlow.Step.CREDENTIALS && ssidField != null
                && ssidField.getText().toString().isEmpty()) {
            ssidField.setText(currentHomeSsid());
        }
    }

    private int sdk() {
        // Every SDK-dependent decision in this class goes through here, so sdkOverride affects
        // them all at once.
        return sdkOverride != null ? sdkOverride : Build.VERSION.SDK_INT;
    }

    private void go(SetupFlow.Step next) {
        // Every step change rebuilds the whole screen and scrolls back to the top; go does not
        // touch run, so pending work stays valid unless the caller cancels it.
        step = next;
        render();
        if (scroll != null) {
            scroll.scrollTo(0, 0);
        }
    }

    /** Bevæg bort fra en skjerm som kan ha et AP-bundet nettverk åpent. */
    private void cancelRunning() {
        // Invalidates all pending continuations before releasing their resources, so none of them
        // can act on a link that is already gone.
        run++;
        releaseLink();
        if (search != null) {
            search.stop();
            search = null;
        }
    }

    private void releaseLink() {
        // A failure in release is logged and swallowed; link is set to null either way, so later
        // code never sees a half-released link.
        if (link != null) {
            try {
                link.release();
            } catch (RuntimeException handled) {
                CrashLog.record(handled);
            }
            link = null;
        }
    }

    /**
     * En feil under tegningen logges; den skal aldri drepe oppsettflyten.
     */
    private void render() {
        // A RuntimeException while drawing is only logged, which can leave the body partly built
        // but keeps the flow and its state intact.
        try {
            renderNow();
        } catch (RuntimeException handled) {
            CrashLog.record(handled);
        }
    }

    private void renderNow() {
        // Old clip and views are discarded first, and the field references are nulled so values
        // from a previous screen are never read.
        releaseClip();
        body.removeAllViews();
        ssidField = null;
        pskField = null;
        credError = null;

        // Guide steps have a positive guide number and share renderGuide; all other steps return 0
        // and fall through to the switch.
        int guide = SetupFlow.guideNumber(step);
        if (guide > 0) {
            renderGuide(guide);
            return;
        }
        switch (step) {
            // CHOOSE and CONNECT are never drawn themselves: go calls render again, so renderNow
            // runs once more for the step they redirect to.
            case CHOOSE: go(SetupFlow.first(sdk())); break;
            case CONNECT: go(SetupFlow.Step.CREDENTIALS); break;
            case CHECK: renderCheck(); break;
            case CREDENTIALS: renderCredentials(); break;
            // SEND only shows the busy indicator; sendNow drives the actual work and moves on from
            // there.
            case SEND: busy(getString(R.string.setup_sending)); break;
            case SEARCH: renderSearch(); break;
            case DONE: renderDone(); break;
            case FAILED: renderFailed(); break;
            default: break;
        }
    }

    // --- byggeklosser ------------------------------------------------------------

    private TextView headline(String text) {
        TextView h = T.text(this, T.Type.HEADLINE_S, T.ON_SURFACE, text);
        // A polite live region lets accessibility services announce the new headline when the step
        // changes.
        h.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(h, T.lpMargins(this, -1, -2, 0, 8, 0, 8));
        return h;
    }

    private void text(String s) {
        body.addView(T.text(this, T.Type.BODY_L, T.ON_SURFACE_VARIANT, s),
                T.lpMargins(this, -1, -2, 0, 4, 0, 8));
    }

    /** Legger til klippet for gjeldende steg; dormant om noe mangler. */
    private void attachClip() {
        // When the assets are missing or unusable, no view is added and clip stays null, so pause,
        // resume and release do nothing for this step.
        SetupClips.Assets a = SetupClips.resolve(getResources(), step, T.isNight(this));
        if (a == null || !a.usable()) {
            return;
        }
        clip = new SetupClipView(this);
        clip.bind(a);
        LinearLayout.LayoutParams lp = T.lpMargins(this, -2, -2, 0, 4, 0, 12);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(clip, lp);
    }

    private void releaseClip() {
        if (clip != null) {
            clip.release();
            clip = null;
        }
    }

    private Button button(T.Btn style, String label, int iconRes, View.OnClickListener l) {
        // Full-width button with a fixed 56dp height and 12dp above it; it is returned so callers
        // can attach a tag.
        Button b = T.button(this, style, label, iconRes);
        b.setOnClickListener(l);
        body.addView(b, T.lpMargins(this, -1, T.dp(this, 56), 0, 12, 0, 0));
        return b;
    }

    private void textLink(String label, String tag, View.OnClickListener l) {
        TextView t = T.text(this, T.Type.LABEL_L, T.PRIMARY, label);
        // The tag gives the link a stable handle for finding it by tag, independent of the label
        // text.
        t.setTag(tag);
        t.setPadding(0, T.dp(this, 8), 0, T.dp(this, 8));
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        T.clickable(t, T.rect(0, 8, this), 0);
        t.setOnClickListener(l);
        body.addView(t, T.lpMargins(this, -1, -2, 0, 4, 0, 0));
    }

    /** Lenken til arket med sekundære valg og tipsene for steget. */
    private void otherWays(String... help) {
        // Same look as textLink but with more top padding; the tips are captured by the listener
        // and only assembled when the sheet opens.
        TextView t = T.text(this, T.Type.LABEL_L, T.PRIMARY,
                getString(R.string.setup_other_ways));
        t.setTag("setup_other_ways");
        t.setPadding(0, T.dp(this, 16), 0, T.dp(this, 8));
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        T.clickable(t, T.rect(0, 8, this), 0);
        t.setOnClickListener(v -> showOtherWays(help));
        body.addView(t, T.lpMargins(this, -1, -2, 0, 8, 0, 0));
    }

    /** «Flere måter å koble til»: alt sekundært samlet i ett ark, med de
     *  kontekstavhengige tipsene som melding. */
    private void showOtherWays(String... contextualHelp) {
        ArrayList<Dialogs.SheetItem> items = new ArrayList<>();
        // The in-app option is offered only from a guide page and only when the SDK supports it;
        // the guide option is offered only from non-guide steps. Search, manual IP and Wi-Fi reset
        // are always listed.
        if (SetupFlow.inAppAvailable(sdk()) && SetupFlow.guideNumber(step) > 0) {
            items.add(new Dialogs.SheetItem(R.drawable.ic_add,
                    getString(R.string.setup_in_app), false,
                    () -> go(SetupFlow.Step.CREDENTIALS)));
        }
        if (SetupFlow.guideNumber(step) == 0) {
            items.add(new Dialogs.SheetItem(R.drawable.ic_settings,
                    getString(R.string.setup_alt_guide), false,
                    () -> { cancelRunning(); go(SetupFlow.Step.GUIDE_AP); }));
        }
        items.add(new Dialogs.SheetItem(R.drawable.ic_refresh,
                getString(R.string.setup_alt_search), false,
                () -> go(SearchActivity.class, null)));
        items.add(new Dialogs.SheetItem(R.drawable.ic_edit,
                getString(R.string.enter_ip_manually), false,
                () -> Looks.ipDialog(this, null, lamp -> {
                    startActivity(new Intent(this, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                })));
        items.add(new Dialogs.SheetItem(R.drawable.ic_wifi_off,
                getString(R.string.wifi_reset), true, this::wifiResetFromSetup));
        // Non-empty tips are joined with a blank line between them, so for example {"a", "", null,
        // "b"} gives "a\n\nb"; if none remain, message stays null.
        String message = null;
        if (contextualHelp != null && contextualHelp.length > 0) {
            StringBuilder tips = new StringBuilder();
            for (String line : contextualHelp) {
                if (line != null && !line.isEmpty()) {
                    if (tips.length() > 0) {
                        tips.append("\n\n");
                    }
                    tips.append(line);
                }
            }
            if (tips.length() > 0) {
                message = tips.toString();
            }
        }
        Dialogs.sheet(this, getString(R.string.setup_other_ways), items, message);
    }

    /** «Nullstill lampens WLAN» direkte fra oppsettet. */
    private void wifiResetFromSetup() {
        // Zero lamps show an explanation with only a close action, one lamp goes straight to
        // confirmation, and several open a sheet to pick which one to reset.
        List<Lamp> lamps = ctl.allLamps();
        if (lamps.isEmpty()) {
            Dialogs.actions(this, getString(R.string.wifi_reset),
                    getString(R.string.setup_reset_no_lamp),
                    Arrays.asList(
                            new Dialogs.Action(getString(R.string.action_close), false, null)));
            return;
        }
        if (lamps.size() == 1) {
            Looks.confirmWifiReset(this, ctl, lamps.get(0), null);
            return;
        }
        ArrayList<Dialogs.SheetItem> items = new ArrayList<>();
        for (Lamp lamp : lamps) {
            items.add(new Dialogs.SheetItem(R.drawable.ic_wifi_off, lamp.name, true,
                    () -> Looks.confirmWifiReset(this, ctl, lamp, null)));
        }
        Dialogs.sheet(this, getString(R.string.wifi_reset), items);
    }

    private void busy(String title) {
        // Headline plus a SEARCHING status dot and the wait text; used by the check, send and
        // search steps.
        headline(title);
        LinearLayout row = T.row(this);
        StatusDot dot = new StatusDot(this);
        dot.set(StatusDot.Kind.SEARCHING, 0);
        row.addView(dot, T.lpMargins(this, -2, -2, 4, 0, 10, 0));
        row.addView(T.text(this, T.Type.BODY_M, T.ON_SURFACE_VARIANT,
                getString(R.string.setup_wait)));
        body.addView(row, T.lpMargins(this, -1, -2, 0, 8, 0, 8));
    }

    // --- veiledning --------------------------------------------------------------

    private void renderGuide(int n) {
        // Shows "n of guideCount" above every guide page.
        body.addView(T.text(this, T.Type.LABEL_L, T.ON_SURFACE_VARIANT,
                        getString(R.string.setup_step_of, n, SetupFlow.guideCount())),
                T.lpMargins(this, -1, -2, 0, 4, 0, 0));
        String[] help;
        switch (step) {
            case GUIDE_AP:
                headline(getString(R.string.setup_g1_title));
                // The fixed AP password is passed to the body text as a format argument, the same
                // literal the connect paths use as the PSK.
                text(getString(R.string.setup_g1_body, "wled1234"));
                attachClip();
                help = new String[] {
                        getString(R.string.setup_help_no_ap),
                        getString(R.string.setup_help_reset)};
                break;
            case GUIDE_WIFI:
                headline(getString(R.string.setup_g2_title));
                text(getString(R.string.setup_g2_body, "wled1234"));
                attachClip();
                textLink(getString(R.string.setup_open_wifi), "setup_open_wifi",
                        v -> openWifiSettings());
                help = new String[] {
                        getString(R.string.setup_help_no_internet),
                        getString(R.string.setup_help_no_ap),
                        getString(R.string.setup_help_reset)};
                break;
            case GUIDE_PAGE:
                headline(getString(R.string.setup_g3_title));
                text(getString(R.string.setup_g3_body));
                attachClip();
                textLink(getString(R.string.setup_open_page), "setup_open_page",
                        v -> browse("http://" + apHost));
                help = new String[] {
                        getString(R.string.setup_help_24ghz),
                        getString(R.string.setup_help_page),
                        getString(R.string.setup_help_no_internet)};
                break;
            case GUIDE_HOME:
                headline(getString(R.string.setup_g4_title));
                text(getString(R.string.setup_g4_body));
                attachClip();
                textLink(getString(R.string.setup_open_wifi), "setup_open_wifi",
                        v -> openWifiSettings());
                help = new String[] {
                        getString(R.string.setup_help_wrong_pw),
                        getString(R.string.setup_help_24ghz)};
                break;
            case GUIDE_SEARCH:
                headline(getString(R.string.setup_g5_title));
                text(getString(R.string.setup_g5_body));
                button(T.Btn.FILLED, getString(R.string.setup_search_now),
                        R.drawable.ic_refresh, v -> go(SearchActivity.class, null));
                help = new String[] {
                        getString(R.string.setup_help_isolation),
                        getString(R.string.setup_help_wrong_pw),
                        getString(R.string.setup_help_24ghz)};
                break;
            // A step without a case here gets no tips.
            default: help = new String[0];
        }

        // The Next button appears only before the last page, so the final guide page ends with its
        // own actions and the other-ways link.
        if (n < SetupFlow.guideCount()) {
            button(T.Btn.FILLED, getString(R.string.action_next), 0,
                    v -> go(SetupFlow.guideNext(step))).setTag("setup_next");
        }
        otherWays(help);
    }

    // --- nettverk og passord -----------------------------------------------------

    private void renderCredentials() {
        // All fields and the error line are recreated on every render; takeCredentials reads them
        // back from these new views.
        headline(getString(R.string.setup_cred_title));
        text(getString(R.string.setup_cred_body));
        attachClip();

        body.addView(T.text(this, T.Type.LABEL_L, T.ON_SURFACE,
                getString(R.string.setup_ssid)), T.lpMargins(this, -1, -2, 0, 8, 0, 4));
        // Prefill order: the pending name, then the last chosen one, then the network the phone is
        // on now.
        String ssid = !pendingSsid.isEmpty() ? pendingSsid
                : !chosenSsid.isEmpty() ? chosenSsid : currentHomeSsid();
        ssidField = Dialogs.field(this, ssid, false, 32);
        ssidField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        ssidField.setTag("setup_ssid");
        body.addView(ssidField, T.lp(-1, T.dp(this, 56)));

        body.addView(T.text(this, T.Type.LABEL_L, T.ON_SURFACE,
                getString(R.string.setup_psk)), T.lpMargins(this, -1, -2, 0, 12, 0, 4));
        pskField = Dialogs.field(this, pendingPsk, false, 64);
        pskField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Keeps the password out of saved instance state and away from autofill services.
        pskField.setSaveEnabled(false);
        pskField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        pskField.setTag("setup_psk");
        body.addView(pskField, T.lp(-1, T.dp(this, 56)));

        // Hidden until takeCredentials finds an error.
        credError = T.text(this, T.Type.BODY_M, T.ERROR, "");
        credError.setVisibility(View.GONE);
        body.addView(credError, T.lpMargins(this, -1, -2, 0, 6, 0, 0));

        text(getString(R.string.setup_connect_body));

        // Both buttons validate the fields first; the filled one joins the lamp's AP, the outlined
        // one assumes the phone is already on it.
        button(T.Btn.FILLED, getString(R.string.setup_connect_go), 0,
                v -> connectAndSend(false)).setTag("setup_connect");
        button(T.Btn.OUTLINED, getString(R.string.setup_already_connected), 0,
                v -> connectAndSend(true)).setTag("setup_already_connected");

        otherWays(getString(R.string.setup_help_24ghz),
                getString(R.string.setup_help_no_ap),
                getString(R.string.setup_help_reset));

        // Pre-fyll med telefonens hjemme-nettverk. Krever posisjonstilgang på
        // Android 10+ for å lese SSID. Spør én gang; avvises den, er feltet tomt
        // og skrivbart.
        if (ssid.isEmpty() && !askedLocation && homeSsidProvider == null
                && sdk() >= 29
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
            // Set before the request so a redraw during the dialog cannot prompt again; a refusal
            // leaves the field empty and editable.
            askedLocation = true;
            try {
                // The prompt is only made when nothing was prefilled, no provider is installed,
                // the SDK is 29 or newer and fine location is still missing.
                requestPermissions(new String[] {
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION },
                        REQ_LOCATION);
            } catch (RuntimeException handled) {
                CrashLog.record(handled);
            }
        }
    }

    /** Validerer feltene. Viser feilen; {@code true} = gyldig. */
    private boolean takeCredentials() {
        // Null fields mean the credentials screen is not shown, so nothing is validated or stored.
        if (ssidField == null || pskField == null) {
            return false;
        }
        String ssid = ssidField.getText().toString();
        String psk = pskField.getText().toString();
        // SetupFlow.credentialError returns null when both values pass its checks.
        SetupFlow.CredError bad = SetupFlow.credentialError(ssid, psk);
        if (bad == null) {
            // Samme bygger som sender; fanger det valideringen ikke ser.
            try {
                // The payload is built only to see whether the same builder sendNow uses would
                // throw; the result is discarded and an IllegalArgumentException is shown as an
                // empty-SSID error.
                WifiSetup.joinPayload(ssid, psk);
            } catch (IllegalArgumentException unreachable) {
                bad = SetupFlow.CredError.SSID_EMPTY;
            }
        }
        // On an error the pending values are left unchanged, so an earlier valid pair stays in
        // place.
        if (bad != null) {
            credError.setText(credText(bad));
            credError.setVisibility(View.VISIBLE);
            return false;
        }
        // Only a fully valid pair is stored, and this is the only place that fills pendingSsid,
        // which every connect path requires.
        pendingSsid = ssid;
        pendingPsk = psk;
        chosenSsid = ssid;
        return true;
    }

    private void connectAndSend(boolean already) {
        if (!takeCredentials()) {
            return;
        }
        // Resets prefixList so a later REJECTED screen uses the normal text instead of the AP-list
        // variant.
        prefixList = false;
        // Connects with the fixed AP password, or reuses the current network when already is true.
        connectToLamp("wled1234", already);
    }

    private void renderSearch() {
        busy(getString(R.string.setup_searching));
        // The search text names chosenSsid, the network the lamp was just told to join.
        text(getString(R.string.setup_searching_body, chosenSsid));
    }

    private void renderDone() {
        headline(getString(R.string.setup_done_title));
        // Falls back to "WLED" and an empty host when added is null.
        text(getString(R.string.setup_done_body,
                added == null ? "WLED" : added.name,
                added == null ? "" : added.host));
        // Optional notes when the boot setting or the defaults could not be saved; the lamp is
        // added either way.
        if (bootFailed) {
            text(getString(R.string.setup_boot_not_saved));
        }
        if (defaultsFailed) {
            // The LED count from the prefs is shown as a format argument in the note.
            text(getString(R.string.setup_defaults_not_saved, ctl.prefs.setupLedCount()));
        }
        attachClip();
        button(T.Btn.FILLED, getString(R.string.setup_finish), 0, v -> {
            // Clears the task so back from the main screen does not return to the finished wizard.
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }).setTag("setup_finish");
    }

    // --- sjekker lampens AP ------------------------------------------------------

    private void renderCheck() {
        busy(getString(R.string.setup_checking));
        // The attempt line appears only after ApLink has reported at least one attempt.
        if (attemptOf > 0) {
            body.addView(T.text(this, T.Type.LABEL_L, T.ON_SURFACE_VARIANT,
                            getString(R.string.setup_attempt, attemptN, attemptOf)),
                    T.lpMargins(this, -1, -2, 0, 0, 0, 4));
        }
        text(getString(R.string.setup_checking_hint));
        // The shortcut is offered only while the AP is not yet joined and the current attempt is
        // not already using the existing network.
        if (!apConnected && !existingMode) {
            button(T.Btn.OUTLINED, getString(R.string.setup_already_connected), 0,
                    v -> connectExisting()).setTag("setup_already_connected");
        }
    }

    // --- feil --------------------------------------------------------------------

    private void renderFailed() {
        // A null fail renders as a send failure.
        SetupFlow.Fail f = fail == null ? SetupFlow.Fail.SEND : fail;
        switch (f) {
            case NOT_ON_LAMP_WIFI:
                headline(getString(R.string.setup_fail_not_on_lamp));
                text(getString(R.string.setup_fail_not_on_lamp_body));
                break;
            case NO_WLED:
                headline(getString(R.string.setup_fail_no_wled));
                text(getString(R.string.setup_fail_no_wled_body));
                break;
            case REJECTED:
                headline(getString(R.string.setup_fail_rejected));
                // Lamp APs picked from the system list get their own body text.
                text(getString(prefixList ? R.string.setup_fail_rejected_list_body
                        : R.string.setup_fail_rejected_body));
                break;
            case NOT_FOUND:
                headline(getString(R.string.setup_fail_not_found));
                text(getString(R.string.setup_fail_not_found_body));
                break;
            case SEND:
            default:
                headline(getString(R.string.setup_fail_send));
                text(getString(R.string.setup_fail_send_body));
                break;
        }

        attachClip();

        // Nettverket mot AP-en er fortsatt åpent: sjekk igjen uten ny tilkobling.
        if (f == SetupFlow.Fail.NO_WLED && link != null && link.network() != null
                && SetupFlow.inAppAvailable(sdk())) {
            // Reached only while the AP network is still held and the SDK allows in-app setup.
            text(getString(R.string.setup_fail_no_wled_hint));
            // Check again reuses the open network; retry drops the link and starts a full new
            // connection.
            button(T.Btn.FILLED, getString(R.string.setup_check_again),
                    R.drawable.ic_refresh, v -> checkAgain()).setTag("setup_check_again");
            button(T.Btn.OUTLINED, getString(R.string.setup_retry), 0,
                    v -> { releaseLink(); connect(); }).setTag("setup_retry");
            // Slipp AP-nettverket etter 90 s om ingenting annet har skjedd.
            final int runId = run;
            // Releases the held AP network after 90 s; the captured run and the step check make it
            // do nothing if anything has been cancelled, destroyed or moved on since.
            body.postDelayed(() -> {
                if (runId == run && step == SetupFlow.Step.FAILED && link != null) {
                    releaseLink();
                }
            }, 90_000L);
        } else if (f == SetupFlow.Fail.NOT_ON_LAMP_WIFI && SetupFlow.inAppAvailable(sdk())) {
            // The user may have joined the lamp network by hand meanwhile, so the existing network
            // is tried first and a full connect is the second choice.
            button(T.Btn.FILLED, getString(R.string.setup_already_connected),
                    R.drawable.ic_refresh, v -> connectExisting())
                    .setTag("setup_already_connected");
            button(T.Btn.OUTLINED, getString(R.string.setup_retry), 0,
                    v -> connect()).setTag("setup_retry");
        } else if (f == SetupFlow.Fail.REJECTED && SetupFlow.inAppAvailable(sdk())) {
            // When the AP came from the system list, its password may differ from the fixed one,
            // so a field for it is offered.
            if (prefixList) {
                // AP-en fra lista kan ha eget passord; la brukeren skrive det.
                body.addView(T.text(this, T.Type.LABEL_L,
                        T.ON_SURFACE, getString(R.string.setup_ap_psk)),
                        T.lpMargins(this, -1, -2, 0, 12, 0, 4));
                // Empty field means an open network; retryLampAp reads it and then clears it.
                apPskField = Dialogs.field(this, "", false, 64);
                apPskField.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                apPskField.setSaveEnabled(false);
                apPskField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                apPskField.setTag("setup_ap_psk");
                body.addView(apPskField, T.lp(-1, T.dp(this, 56)));
                text(getString(R.string.setup_ap_psk_hint));
                // A fresh error line for this screen; retryLampAp writes to it.
                credError = T.text(this, T.Type.BODY_M, T.ERROR, "");
                credError.setVisibility(View.GONE);
                body.addView(credError,
                        T.lpMargins(this, -1, -2, 0, 6, 0, 0));
                button(T.Btn.FILLED, getString(R.string.setup_retry),
                        R.drawable.ic_refresh, v -> retryLampAp())
                        .setTag("setup_retry");
            } else {
                // Without the list path, retry uses the fixed AP password again.
                button(T.Btn.FILLED, getString(R.string.setup_retry),
                        R.drawable.ic_refresh, v -> connectToLamp("wled1234"))
                        .setTag("setup_retry");
            }
            // Lets the user pick the lamp's AP from the system list instead of the fixed one.
            button(T.Btn.OUTLINED, getString(R.string.setup_pick_other_ap), 0,
                    v -> connectFromList()).setTag("setup_pick_other_ap");
            button(T.Btn.OUTLINED, getString(R.string.setup_already_connected), 0,
                    v -> connectExisting()).setTag("setup_already_connected");
        } else {
            // Any other failure, or any failure on SDKs without in-app setup, goes through
            // retryAfter.
            button(T.Btn.FILLED, getString(R.string.setup_retry),
                    R.drawable.ic_refresh, v -> retryAfter(f)).setTag("setup_retry");
        }

        // Manuell vei via WiFi-innstillingene, unntatt ved NOT_FOUND.
        if (SetupFlow.inAppAvailable(sdk()) && f != SetupFlow.Fail.NOT_FOUND) {
            // Manual route through the system Wi-Fi settings, offered on all failures except
            // NOT_FOUND.
            text(getString(R.string.setup_hyperos_hint));
            button(T.Btn.OUTLINED, getString(R.string.setup_open_wifi), 0,
                    v -> openWifiSettings()).setTag("setup_open_wifi");
        }
        if (SetupFlow.inAppAvailable(sdk()) && f != SetupFlow.Fail.NOT_FOUND) {
            // Leaving for the manual guide drops the AP link first, since the guide does not use
            // it.
            button(T.Btn.OUTLINED, getString(R.string.setup_alt_guide), 0,
                    v -> { releaseLink(); go(SetupFlow.Step.GUIDE_AP); })
                    .setTag("setup_manual_guide");
        }

        // The failure sheet carries all general tips, whatever the reason.
        otherWays(getString(R.string.setup_help_no_ap), getString(R.string.setup_help_wrong_pw),
                getString(R.string.setup_help_24ghz), getString(R.string.setup_help_isolation),
                getString(R.string.setup_help_reset));
    }

    // --- selve kjeden --------------------------------------------------------------

    private void connect() {
        // Without a stored network the user is sent back to enter one first.
        if (pendingSsid.isEmpty()) {
            go(SetupFlow.Step.CREDENTIALS);
            return;
        }
        // A plain connect always uses the fixed AP, not the list path.
        prefixList = false;
        connectToLamp("wled1234");
    }

    private void retryAfter(SetupFlow.Fail why) {
        // Where in-app setup is not available, every retry goes to the manual guide.
        if (!SetupFlow.inAppAvailable(sdk())) {
            go(SetupFlow.Step.GUIDE_AP);
            return;
        }
        // After a failed search the lamp may have got wrong credentials, so the user re-enters
        // them instead of reconnecting to the AP.
        if (why == SetupFlow.Fail.NOT_FOUND) {
            // La nettverk og passord skrives på nytt.
            go(SetupFlow.Step.CREDENTIALS);
            return;
        }
        connect();
    }

    /** «Velg annet WLAN»: lampens AP velges fra systemets liste. */
    private void connectFromList() {
        // Set before connecting so link.connect receives it as its third argument and a later
        // REJECTED screen shows the list variant.
        prefixList = true;
        connectToLamp("wled1234");
    }

    /** Prøver lampens AP på nytt med passordet fra feltet; tomt = åpent nett. */
    private void retryLampAp() {
        // The field is cleared before validation, so an invalid password must be typed again.
        String psk = apPskField == null ? "" : apPskField.getText().toString();
        if (apPskField != null) {
            apPskField.setText("");  // ikke la passordet ligge i feltet mellom forsøk
        }
        // Non-empty passwords must be 8 to 64 bytes: "abc" gives the too-short error, and 65 UTF-8
        // bytes gives the too-long one.
        if (!psk.isEmpty() && (psk.length() < 8
                || psk.getBytes(StandardCharsets.UTF_8).length > 64)) {
            if (credError != null) {
                credError.setText(psk.length() < 8
                        ? getString(R.string.setup_err_psk_short, 8)
                        : getString(R.string.setup_err_psk_long));
                credError.setVisibility(View.VISIBLE);
            }
            return;
        }
        // An empty string is passed on as an open network.
        connectToLamp(psk);
    }

    /** «Allerede koblet til»: bruk nettverket telefonen alt er på og hopp rett
     *  til WLED-sjekken. */
    private void connectExisting() {
        // Uses the fixed password, which is not used when alreadyConnected is true.
        connectToLamp("wled1234", true);
    }

    private void connectToLamp(String psk) {
        connectToLamp(psk, false);
    }

    /** Kobler til lampens AP (eller bruker eksisterende nett) og sjekker lampen. */
    private void connectToLamp(String psk, boolean alreadyConnected) {
        // Checks run in order: no in-app support goes to the guide, no stored network goes to
        // credentials; only then is anything cancelled or started.
        if (!SetupFlow.inAppAvailable(sdk())) {
            go(SetupFlow.Step.GUIDE_AP);
            return;
        }
        if (pendingSsid.isEmpty()) {
            // Uten lagret nettverk: legg det inn først.
            go(SetupFlow.Step.CREDENTIALS);
            return;
        }
        // cancelRunning bumps run, so the value captured right after identifies this attempt
        // alone.
        cancelRunning();
        final int runId = run;
        // Progress and flags are reset before CHECK is drawn, so the screen does not show numbers
        // from an earlier attempt.
        attemptN = 0;
        attemptOf = 0;
        apConnected = false;
        existingMode = alreadyConnected;
        go(SetupFlow.Step.CHECK);

        try {
            // Failure to create a link is treated like a rejected connection.
            link = linkFactory != null ? linkFactory.create(this) : newLink();
        } catch (RuntimeException handled) {
            CrashLog.record(handled);
            failed(SetupFlow.Fail.REJECTED);
            return;
        }
        // Every callback first drops itself if the attempt is stale or the activity is finishing.
        ApLink.Callback callback = new ApLink.Callback() {
            @Override
            public void connected() {
                if (runId != run || gone()) {
                    return;
                }
                // Marks the AP as joined so a redraw hides the already-connected shortcut.
                apConnected = true;
                // Redraws only if still on CHECK, so a screen the user has moved to is not
                // replaced.
                if (step == SetupFlow.Step.CHECK) {
                    render();
                }
                // The lamp check starts right after joining, on this same run.
                checkLamp(runId);
            }

            @Override
            public void failed() {
                if (runId != run || gone()) {
                    return;
                }
                // The link is dropped before the failure screen, so the NO_WLED retry options
                // never appear for this case.
                releaseLink();
                // A failure on the existing network means the phone is not on the lamp's Wi-Fi;
                // otherwise the join was refused.
                SetupActivity.this.failed(alreadyConnected ? SetupFlow.Fail.NOT_ON_LAMP_WIFI
                        : SetupFlow.Fail.REJECTED);
            }

            @Override
            public void attempt(int n, int total) {
                if (runId != run || gone()) {
                    return;
                }
                // Stores the numbers for renderCheck and redraws only while CHECK is shown.
                attemptN = n;
                attemptOf = total;
                if (step == SetupFlow.Step.CHECK) {
                    render();
                }
            }
        };
        // Existing mode binds to the current network; otherwise the link joins the AP with psk,
        // using the list path when prefixList is set.
        if (alreadyConnected) {
            link.connectExisting(callback);
        } else {
            link.connect(callback, psk, prefixList);
        }
    }

    private ApLink newLink() {
        // The real link, used whenever linkFactory is null.
        return new AndroidApLink(this);
    }

    private boolean gone() {
        // True once the activity is finishing or destroyed; callbacks use it together with the run
        // check.
        return isFinishing() || isDestroyed();
    }

    private void failed(SetupFlow.Fail why) {
        // Stores the reason before go, because renderFailed reads fail while drawing.
        fail = why;
        go(SetupFlow.Step.FAILED);
    }

    private WledClient apClient() {
        // link is read once into a local, so the null check and connector() see the same object;
        // with no link the connector passed on is null.
        ApLink current = link;
        WledClient.Connector connector = current == null ? null : current.connector();
        return new WledClient(apHost, 4_000, 5_000, connector);
    }

    private void checkAgain() {
        // If the held network is gone, the chain starts over from a full connect.
        if (link == null || link.network() == null) {
            releaseLink();
            connect();
            return;
        }

        // Bumps the run, so the failure screen's pending release timer no longer matches; callbacks
        // from the earlier run are ignored from here on.
        final int runId = ++run;
        apConnected = true;
        existingMode = true;
        go(SetupFlow.Step.CHECK);
        checkLamp(runId);
    }

    private void checkLamp(int runId) {
        // Runs off the UI thread; the result comes back through runOnUiThread and is dropped if
        // the run is stale.
        ctl.io.execute(() -> {
            if (linkFactory == null) {
                // The delay is skipped when linkFactory is set.
                sleep(1_500);  // vent litt før første forespørsel mot AP-en
            }
            WledInfo info = null;
            try {
                info = lampInfo(apClient());
            } catch (WledException notThere) {
                info = null;
            } catch (RuntimeException handled) {
                CrashLog.record(handled);
            }
            final WledInfo found = info;
            runOnUiThread(() -> {
                if (runId != run || gone()) {
                    return;
                }
                // No info leads to NO_WLED; otherwise the info is kept for its MAC and sending
                // starts on the same run.
                if (found == null) {
                    failed(SetupFlow.Fail.NO_WLED);
                } else {
                    apInfo = found;
                    sendNow(runId);
                }
            });
        });
    }

    private static WledInfo lampInfo(WledClient client) throws WledException {
        // infoRetry first; on a WledException identify is tried once, and its own exception
        // propagates to the caller.
        try {
            return client.infoRetry();
        } catch (WledException first) {
            return client.identify();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException handled) {
            // Restores the interrupt flag instead of swallowing it, so callers on the executor can
            // still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private void sendNow(int runId) {
        JSONObject payload;
        try {
            // The payload is built on the UI thread before SEND is shown; a builder failure drops
            // the link and returns to credentials instead of sending part of a config.
            payload = WifiSetup.joinPayload(pendingSsid, pendingPsk);
        } catch (IllegalArgumentException bug) {
            // Validert i takeCredentials(); send aldri en halv konfigurasjon.
            releaseLink();
            go(SetupFlow.Step.CREDENTIALS);
            return;
        }
        go(SetupFlow.Step.SEND);

        // Posts the config, waits one second, then asks for the reboot; ok becomes true only if
        // all of this completes without throwing.
        ctl.io.execute(() -> {
            boolean ok = false;
            try {
                WledClient client = apClient();
                client.postWifiConfig(payload);
                sleep(1_000);
                client.rebootForWifi();
                ok = true;
            } catch (WledException e) {
                ok = false;
            } catch (RuntimeException handled) {
                CrashLog.record(new RuntimeException(
                        "WLAN-Einrichtung: " + handled.getClass().getSimpleName()));
            }
            final boolean accepted = ok;
            runOnUiThread(() -> {
                if (runId != run || gone()) {
                    return;
                }
                // The link is released on both outcomes, because after a reboot the lamp's AP is
                // no longer needed or reachable.
                releaseLink();
                if (!accepted) {
                    failed(SetupFlow.Fail.SEND);
                } else {
                    startSearch(runId);
                }
            });
        });
    }

    private void startSearch(int runId) {
        // Flags from an earlier run are cleared before the search screen is drawn.
        bootFailed = false;
        defaultsFailed = false;
        go(SetupFlow.Step.SEARCH);
        // searchFactory, when set, replaces HomeSearch.
        search = searchFactory != null ? searchFactory.create(this) : new HomeSearch(this);
        // Searches for the lamp's MAC from apInfo, or null when there is none; a null hit means
        // the search ended without finding it.
        search.start(apInfo == null ? null : apInfo.mac, hit -> {
            if (runId != run || gone()) {
                return;
            }
            if (hit == null) {
                failed(SetupFlow.Fail.NOT_FOUND);
                return;
            }
            // Saving and configuring the lamp run off the UI thread; a failed upsert leaves added
            // null and skips both blocking calls.
            ctl.io.execute(() -> {
                Lamp added;
                try {
                    added = ctl.lamps.upsert(hit.host, hit.info);
                } catch (RuntimeException handled) {
                    CrashLog.record(handled);
                    added = null;
                }
                // Slå på nordlicht ved oppstart for den nye lampen, om ønsket.
                boolean bootDone = added == null || !ctl.prefs.bootNordlicht()
                        || ctl.ensureNordlichtBootBlocking(added, true);
                // Grunninnstillingene for oppsettet.
                boolean appliedOk = added == null || ctl.applySetupDefaultsBlocking(added);
                // Boot counts as done when there is no lamp, the pref is off or the ensure call
                // succeeded, so only a real failed attempt sets bootFailed; defaults work the same
                // way.
                final Lamp lamp = added;
                final boolean boot = bootDone;
                final boolean defaultsApplied = appliedOk;
                runOnUiThread(() -> {
                    if (runId != run || gone()) {
                        return;
                    }
                    // A lamp that could not be saved is reported as not found.
                    if (lamp == null) {
                        failed(SetupFlow.Fail.NOT_FOUND);
                        return;
                    }
                    this.added = lamp;
                    this.bootFailed = !boot;
                    this.defaultsFailed = !defaultsApplied;
                    // Other screens are told about the new lamp, only that lamp is refreshed, and
                    // the Wi-Fi secrets are dropped before DONE.
                    ctl.lampsChanged();
                    ctl.refresh(Collections.singletonList(lamp), null);
                    clearSecrets();
                    go(SetupFlow.Step.DONE);
                });
            });
        });
    }

    private String credText(SetupFlow.CredError e) {
        // SSID_EMPTY and any unlisted value share the empty-SSID text.
        switch (e) {
            case SSID_LONG: return getString(R.string.setup_err_ssid_long);
            case SSID_PLACEHOLDER: return getString(R.string.setup_err_ssid_placeholder);
            // The minimum length is passed in as a format argument.
            case PSK_SHORT: return getString(R.string.setup_err_psk_short, 8);
            case PSK_LONG: return getString(R.string.setup_err_psk_long);
            default: return getString(R.string.setup_err_ssid_empty);
        }
    }

    private void openWifiSettings() {
        try {
            // A device without a Wi-Fi settings screen gets a snack instead of a crash.
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } catch (ActivityNotFoundException handled) {
            Snack.show(this, getString(R.string.setup_no_settings), null, null);
        }
    }

    private void browse(String url) {
        try {
            // Without a browser the user sees a snack; the wizard stays on its current step.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException handled) {
            Snack.show(this, getString(R.string.fw_no_browser), null, null);
        }
    }

    /**
     * The inherited change notification does nothing on this screen.
     */
    @Override
    public void onChanged() {}
}
