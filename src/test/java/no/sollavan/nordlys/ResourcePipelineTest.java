package no.sollavan.nordlys;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The aapt package loads under Robolectric and its ids are the ones R.java holds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePipelineTest {

    @Test public void stringAndColourResolveThroughPinnedIds() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Nordlys", c.getString(R.string.app_name));
        assertEquals("app_name", c.getResources().getResourceEntryName(R.string.app_name));
        assertEquals("bg", c.getResources().getResourceEntryName(R.color.bg));
        assertEquals(0xFFF7F9FB, c.getColor(R.color.bg));
        assertEquals("example.nordlys", c.getPackageName());
    }
}
