/*
 * Checks app start-up under Robolectric as Android would run it. The running Application must be
 * GameApplication, the config must name GameActivity as GAME_MAIN_ACTIVITY, and YdSdk's private
 * channelInstance must already hold a YdUser. It then resolves the launcher activity through the
 * package manager and drives it through its lifecycle. It expects a showing dialog whose collected
 * texts are printed to standard output and include the policy link text.
 */
package com.galrarex.tfxyjel05zk14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;



import com.bravitor.common.YdConfigUtil;
import com.bravitor.common.YdSdk;
import com.bravitor.user.YdUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Starts the app as Android would: the manifest's Application, then its launcher activity. Also
 * the README's start command, which prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsPrivacyGateAfterApplicationRanYdSdk() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        assertEquals("com.galrarex.tfxyjel05zk14.GameActivity",
                YdConfigUtil.getStringValueInConfig("GAME_MAIN_ACTIVITY"));
        // channelInstance is private, so it is read by reflection; finding a YdUser there means
        // the channel was set before any activity was built.
        Field channel = YdSdk.class.getDeclaredField("channelInstance");
        channel.setAccessible(true);
        assertTrue(channel.get(YdSdk.getInstance()) instanceof YdUser);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(BuildConfig.APPLICATION_ID);
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Only the first match is used: setPackage limits the query to this app, and an empty list
        // would throw IndexOutOfBoundsException here.
        String launcher = launchers.get(0).activityInfo.name;
        Class<? extends Activity> cls = Class.forName(launcher).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so a dialog shown in any of
        // those steps is recorded.
        Robolectric.buildActivity(cls).setup();

        // getLatestDialog gives only the most recently created dialog, so a later dialog would
        // hide the one expected here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        StringBuilder screen = new StringBuilder("First screen (" + launcher + "), dialog:\n");
        collectTexts(dialog.getWindow().getDecorView(), screen);
        System.out.println(screen);
        assertTrue(screen.toString().contains("《隐私政策》"));
    }

    /**
     * Walks the view tree depth-first, parent before children in child-index order, adding each
     * non-empty TextView text on its own indented line.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
