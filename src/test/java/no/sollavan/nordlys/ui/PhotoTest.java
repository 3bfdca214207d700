/*
 * Checks that colours taken from a picture reach the colour editor's draft and the lamp. The
 * camera frame of ColorActivity gets its picture from ProcessCameraProvider.setFrame, which
 * noCamera clears after each test, and the camera screen gets a PNG served for a content Uri.
 * Native graphics mode makes the bitmap's pixels real, so the red and blue halves of photo() can
 * be read back. layout() gives the decor view a size before taps that depend on position.
 */
package no.sollavan.nordlys.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.camera.lifecycle.ProcessCameraProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.core.Lamp;

/** Colours from a photo: the camera frame of the colour editor and the camera screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends Screens {

    /** A photo whose left half is red and right half blue. */
    private static Bitmap photo() {
        // 120 by 90 pixels: columns 0 to 59 stay red, columns 60 to 119 are painted blue.
        Bitmap b = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        for (int x = 60; x < 120; x++) for (int y = 0; y < 90; y++) b.setPixel(x, y, Color.BLUE);
        return b;
    }

    /**
     * Measures and lays out the decor view at exactly 720 by 1400 so the photo view has a size
     * before it is tapped.
     */
    private static void layout(Activity a) {
        View d = a.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 720, 1400);
    }

    /**
     * Clears the frame so no camera picture carries over into the next test.
     */
    @After public void noCamera() { ProcessCameraProvider.setFrame(null); }

    private ColorStartActivity colourStart() throws Exception {
        // Adds Stue, waits until it is reachable, then opens the Scenes tab's own-colour screen.
        Lamp l = addLamp(lamp);
        MainActivity m = open(MainActivity.class, null);
        waitFor(() -> ctl.memory.get(l.id).reachable);
        m.showTab(Tab.SCENES);
        click(m.content, str(R.string.own_color_mix));
        return EditorsTest.next(m);
    }

    @Test public void cameraFrameCapturesPicksAndUsesColours() throws Exception {
        // Camera permission is granted so the frame can switch to live mode.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ProcessCameraProvider.setFrame(photo());
        ColorStartActivity start = colourStart();
        click(start.content, str(R.string.color_start_own));
        ColorActivity c = EditorsTest.next(start);
        CameraColorFrame frame = c.cameraFrame();
        frame.findViewWithTag("image_color_open").performClick();
        idle();
        // Opening the frame goes to LIVE; the shutter moves it to PICK, which shows the circle
        // strip.
        assertEquals(CameraColorFrame.Mode.LIVE, frame.mode());
        frame.findViewWithTag("image_color_shutter").performClick();
        waitFor(() -> frame.mode() == CameraColorFrame.Mode.PICK);
        assertEquals(View.VISIBLE, frame.findViewWithTag("image_color_circle_scroll").getVisibility());

        layout(c);
        frame.photo().performClick();   // a tap without a drag picks the middle of the photo
        // A tap on the photo enables the apply button.
        assertTrue(frame.applyButton().isEnabled());
        frame.applyButton().performClick();
        idle();
        // 00D2C8 is 0, 210, 200 in decimal, so the draft and the lamp must both have moved off
        // that colour.
        assertNotEquals("00D2C8", c.draft().colors.get(0));
        waitFor(() -> { try { return !lamp.state().getJSONArray("seg").getJSONObject(0)
                .getJSONArray("col").getJSONArray(0).toString().equals("[0,210,200]"); } catch (Exception e) { return false; } });

        // Taking all colours fills the draft's first two slots from the photo.
        frame.findViewWithTag("image_color_all").performClick();
        idle();
        // The photo's two halves, as near as the JPEG round trip leaves them.
        int red = Integer.parseInt(c.draft().colors.get(0), 16);
        int blue = Integer.parseInt(c.draft().colors.get(1), 16);
        assertTrue(Color.red(red) > 0xE0 && Color.blue(red) < 0x40);
        assertTrue(Color.blue(blue) > 0xE0 && Color.red(blue) < 0x40);

        // A colour typed after a photo tap goes to the lamp in place of the photo's colour.
        frame.photo().performClick();
        // A colour typed after the tap replaces the photo colour at the lamp, which is seen as
        // 255, 0, 255.
        first(c.content, EditText.class).setText("FF00FF");
        waitFor(() -> { try { return lamp.state().getJSONArray("seg").getJSONObject(0)
                .getJSONArray("col").toString().contains("[255,0,255]"); } catch (Exception e) { return false; } });
    }

    @Test public void cameraScreenReturnsTheChosenColoursToTheEditor() throws Exception {
        ColorStartActivity start = colourStart();
        click(start.content, str(R.string.color_start_photo));
        ColorActivity c = EditorsTest.next(start);
        ShadowActivity.IntentForResult cam = shadowOf(c).peekNextStartedActivityForResult();
        // The camera screen is started for result with request code 71.
        assertEquals(71, cam.requestCode);
        CameraColorActivity screen = EditorsTest.next(c);

        Uri picked = Uri.parse("content://photos/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo().compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content resolver serves the PNG bytes of photo() for the picked Uri.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(png.toByteArray()));
        screen.findViewById(android.R.id.content).findViewWithTag("image_color_gallery").performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        // Returns the gallery pick as an OK result carrying the Uri.
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        ViewGroup circles = screen.circles();
        circles.getChildAt(3).performClick();   // the first suggestion fills slot 1
        screen.doneButton().performClick();
        idle();
        String[] colours = shadowOf(screen).getResultIntent().getStringArrayExtra("colors");
        // Only one slot was filled, so one colour comes back.
        assertEquals(1, colours.length);

        // The camera screen's result is handed to the editor by hand, which puts it into slot 1.
        shadowOf(c).receiveResult(cam.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        assertEquals(colours[0], c.draft().colors.get(0));
    }
}
