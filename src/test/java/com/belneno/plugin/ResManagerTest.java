/*
 * Checks ResManager against prebuilt APKs under target, read relative to the working directory. It
 * covers resource lookups through the plugin Resources, inflation into a host view with the
 * activity theme left in place, and the AppInfo read from an APK. That includes the file-name
 * fallback for a missing label and null for files that are absent or not named .apk. Each test
 * builds its own Robolectric activity in setUp and a fresh ResManager.
 */
package com.belneno.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResManagerTest {
    private static final String APK = "target/plugin.apk";
    /**
     * Package under which every identifier lookup is made; getIdentifier returns 0 if this does
     * not match the plugin's package.
     */
    private static final String PKG = "com.belneno.plugin.sample";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void pluginResourcesReadStringsAndColours() {
        Resources res = new ResManager(activity, APK).getPluginRes();
        assertEquals("Hello from the plugin", res.getString(res.getIdentifier("title", "string", PKG)));
        // getColor returns a packed ARGB int, so the expected value is written as the same int
        // literal; no theme is passed for resolving attributes.
        assertEquals(0xff1565c0, res.getColor(res.getIdentifier("accent", "color", PKG), null));
    }

    @Test
    public void inflatePutsPluginViewsUnderRootAndRestoresTheme() {
        ResManager manager = new ResManager(activity, APK);
        Resources res = manager.getPluginRes();
        Resources.Theme theme = activity.getTheme();
        LinearLayout root = new LinearLayout(activity);

        manager.inflate(activity, res.getIdentifier("main", "layout", PKG), root);
        // Both layouts attach to the same root, so the views from main and large are found
        // together below.
        manager.inflate(activity, res.getIdentifier("large", "layout", PKG), root);

        TextView title = root.findViewById(res.getIdentifier("title", "id", PKG));
        assertEquals("Hello from the plugin", title.getText().toString());
        assertEquals(0xff1565c0, title.getCurrentTextColor());
        Button action = root.findViewById(res.getIdentifier("action", "id", PKG));
        assertEquals("Open", action.getText().toString());
        TextView large = root.findViewById(res.getIdentifier("large", "id", PKG));
        // textAppearanceLarge of the framework theme is 22sp
        assertEquals(22f * res.getDisplayMetrics().scaledDensity, large.getTextSize(), 0.01f);
        // The activity must hand back the same Theme object after inflate, so any theme swap
        // during inflation has to be undone.
        assertSame(theme, activity.getTheme());
        // a layout id the plugin lacks gives null and still restores the theme
        assertNull(manager.inflate(activity, 0x7f7f0000, root));
        assertSame(theme, activity.getTheme());
    }

    @Test
    public void apkFileInfoReadsNamePackageVersionAndIcon() {
        AppInfo info = new ResManager(activity, APK).getApkFileInfo();
        assertEquals("Sample Plugin", info.getAppName());
        assertNotNull(info.getAppIcon());
        assertEquals(PKG, info.getPackageName());
        assertEquals("1.2", info.getVersionName());
        assertEquals(3, info.getVersionCode());
    }

    @Test
    public void apkFileInfoFallsBackToFileNameAndIgnoresExtensionCase() throws Exception {
        // The upper-case extension checks that the .apk test ignores case; the label falls back to
        // the name without that extension.
        File apk = new File(tmp.getRoot(), "NoLabel.APK");
        Files.copy(new File("target/nolabel.apk").toPath(), apk.toPath());
        assertEquals("NoLabel", new ResManager(activity, apk.getPath()).getApkFileInfo().getAppName());
    }

    @Test
    public void apkFileInfoIsNullForMissingFileOrOtherExtension() throws Exception {
        File zip = new File(tmp.getRoot(), "plugin.zip");
        // Same bytes as the working APK, so null here comes from the .zip name alone, not from the
        // content.
        Files.copy(new File(APK).toPath(), zip.toPath());
        assertNull(new ResManager(activity, zip.getPath()).getApkFileInfo());
        assertNull(new ResManager(activity, "target/missing.apk").getApkFileInfo());
    }
}
