/*
 * Drives ResManager the way a host would. The AppInfo from getApkFileInfo is needed first, because
 * its package name scopes the layout lookup in the plugin Resources. Only a nonzero id is passed
 * on to inflate, whose views land under a fresh FrameLayout that is then dumped as an indented
 * tree.
 */
package com.belneno.plugin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part, under Robolectric: loads a plugin APK (-Dapk, default the sample plugin),
 * prints its APK info and inflates one of its layouts (-Dlayout, default main).
 * Run with: mvn -q test -Dtest=ResManagerExample -Dapk=path/to/app.apk -Dlayout=main
 */
@RunWith(RobolectricTestRunner.class)
public class ResManagerExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String apk = System.getProperty("apk", "target/plugin.apk");
        ResManager manager = new ResManager(activity, apk);
        AppInfo info = manager.getApkFileInfo();
        // Null here covers a missing file or a name not ending in .apk, as the tests show;
        // returning avoids dereferencing it below.
        if (info == null) {
            System.out.println("Not a readable APK: " + apk);
            return;
        }
        System.out.println("name: " + info.getAppName());
        System.out.println("package: " + info.getPackageName());
        System.out.println("version: " + info.getVersionName() + " (" + info.getVersionCode() + ")");
        System.out.println("icon: " + info.getAppIcon());
        String layout = System.getProperty("layout", "main");
        int id = manager.getPluginRes().getIdentifier(layout, "layout", info.getPackageName());
        // getIdentifier gives 0 when the package has no layout of that name.
        if (id == 0) {
            System.out.println("No layout named " + layout);
            return;
        }
        FrameLayout root = new FrameLayout(activity);
        manager.inflate(activity, id, root);
        print(root, "");
    }

    /**
     * Walks depth first, adding two spaces per level; Button and other TextView subclasses also
     * show their text.
     */
    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
