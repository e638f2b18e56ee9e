package com.belneno.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResManagerTest {
    private static final String APK = "target/plugin.apk";
    private static final String PKG = "com.belneno.plugin.sample";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void pluginResourcesReadStringsAndColours() {
        Resources res = new ResManager(activity, APK).getPluginRes();
        assertEquals("Hello from the plugin", res.getString(res.getIdentifier("title", "string", PKG)));
        assertEquals(0xff1565c0, res.getColor(res.getIdentifier("accent", "color", PKG), null));
    }

    @Test
    public void inflatePutsPluginViewsUnderRootAndRestoresTheme() {
        ResManager manager = new ResManager(activity, APK);
        Resources res = manager.getPluginRes();
        Resources.Theme theme = activity.getTheme();
        LinearLayout root = new LinearLayout(activity);

        manager.inflate(activity, res.getIdentifier("main", "layout", PKG), root);
        manager.inflate(activity, res.getIdentifier("large", "layout", PKG), root);

        TextView title = root.findViewById(res.getIdentifier("title", "id", PKG));
        assertEquals("Hello from the plugin", title.getText().toString());
        assertEquals(0xff1565c0, title.getCurrentTextColor());
        Button action = root.findViewById(res.getIdentifier("action", "id", PKG));
        assertEquals("Open", action.getText().toString());
        TextView large = root.findViewById(res.getIdentifier("large", "id", PKG));
        // textAppearanceLarge of the framework theme is 22sp
        assertEquals(22f * res.getDisplayMetrics().scaledDensity, large.getTextSize(), 0.01f);
        assertSame(theme, activity.getTheme());
    }
}
