/*
 * Checks start-up and the first screens under Robolectric: the book database and push registration
 * at launch, the splash video and where it leads, the guide button, and the progress dialog.
 */
package com.norvario.tcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.norvario.tcm._obselete.ProgressUtils;
import com.norvario.tcm.config.AppConfig;
import com.norvario.tcm.db.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

public class AppTest extends Host {

    @Test
    public void startOpensBookDatabaseRegistersPushAndPlaysSplash() throws Exception {
        // An empty JSON book list shows that the application opened the database at start.
        assertEquals("[]", DBHelper.getAllBooks());
        // The push library's stored app id shows that the app registered for push.
        assertEquals(AppConfig.APP_ID, app.getSharedPreferences("mipush", Context.MODE_PRIVATE).getString("appId", null));
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        ShadowVideoView video = shadowOf((VideoView) splash.findViewById(R.id.video));
        assertEquals("android.resource://com.norvario.tcm/" + R.raw.splash, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void splashSendsFirstLaunchToGuideAndNoTokenToLogin() {
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        // A full down, move and up sequence on the video counts as one tap. With no first-launch
        // flag saved, the splash goes to the guide.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            splash.findViewById(R.id.video).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        }
        started(splash, GuideActivity.class);
        assertNull("one tap opens one screen", shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());

        // commit writes synchronously, so the next splash sees the flag. With no token saved, the
        // end of the video leads to login.
        prefs.edit().putBoolean(SplashScreen.IS_FIRST_LAUNCH, false).commit();
        splash = Robolectric.setupActivity(SplashScreen.class);
        shadowOf((VideoView) splash.findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
        started(splash, LoginActivity.class);
    }

    @Test
    public void guideButtonEndsFirstLaunchAndOpensLogin() {
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        guide.findViewById(R.id.btn_start).performClick();
        // The default is true, so this check passes only if the button wrote false.
        assertFalse(prefs.getBoolean(SplashScreen.IS_FIRST_LAUNCH, true));
        started(guide, LoginActivity.class);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void progressDialogShowsLayeredSpinner() {
        // false makes the dialog not cancelable, as checked below.
        ProgressUtils dialog = new ProgressUtils(Robolectric.setupActivity(GuideActivity.class), false);
        dialog.show();
        assertTrue(dialog.isShowing());
        assertFalse(((ShadowDialog) shadowOf(dialog)).isCancelable());
        // The dialog's own layout is the first child of the content frame, and the ProgressBar is
        // its first child.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((ProgressBar) content.getChildAt(0)).getIndeterminateDrawable() instanceof LayerDrawable);
    }
}
