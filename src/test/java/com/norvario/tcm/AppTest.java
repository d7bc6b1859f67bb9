package com.norvario.tcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.library.zxing.android.CaptureActivity;
import com.norvario.tcm._obselete.ProgressUtils;
import com.norvario.tcm.db.DBHelper;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class AppTest extends Host {

    @Test
    public void startOpensBookDatabaseAndPlaysSplash() throws Exception {
        assertEquals("[]", DBHelper.getAllBooks());
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        ShadowVideoView video = shadowOf((VideoView) splash.findViewById(R.id.video));
        assertEquals("android.resource://com.norvario.tcm/" + R.raw.splash, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void splashSendsFirstLaunchToGuideAndNoTokenToLogin() {
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        splash.findViewById(R.id.video).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(GuideActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        prefs.edit().putBoolean(SplashScreen.IS_FIRST_LAUNCH, false).commit();
        splash = Robolectric.setupActivity(SplashScreen.class);
        shadowOf((VideoView) splash.findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guideButtonEndsFirstLaunchAndOpensLogin() {
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        guide.findViewById(R.id.btn_start).performClick();
        assertFalse(prefs.getBoolean(SplashScreen.IS_FIRST_LAUNCH, true));
        assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void progressDialogShowsLayeredSpinner() {
        ProgressUtils dialog = new ProgressUtils(Robolectric.setupActivity(GuideActivity.class), false);
        dialog.show();
        assertTrue(dialog.isShowing());
        assertFalse(((ShadowDialog) shadowOf(dialog)).isCancelable());
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((ProgressBar) content.getChildAt(0)).getIndeterminateDrawable() instanceof LayerDrawable);
    }

    @Test
    public void captureDecodesQrFrameAndReturnsItWithItsExtras() throws Exception {
        Intent start = new Intent(app, CaptureActivity.class)
                .putExtra("depth", "2").putExtra("from", "teaching").putExtra("teachingId", "T-7");
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, start).setup().get();
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        shadowOf(camera).invokePreviewCallback(new byte[qrFrameSize(camera)]);
        assertFalse("a frame without a code is passed over", capture.isFinishing());

        shadowOf(camera).invokePreviewCallback(qrFrame("sign-in:42", camera));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals("sign-in:42", result.getStringExtra("codedContent"));
        assertEquals("2", result.getStringExtra("depth"));
        assertEquals("teaching", result.getStringExtra("from"));
        assertEquals("T-7", result.getStringExtra("teachingId"));
    }

    private static int qrFrameSize(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        return size.width * size.height * 3 / 2;
    }

    /** An NV21 preview frame showing the QR code of text: its luminance plane, then neutral chroma. */
    static byte[] qrFrame(String text, Camera camera) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[qrFrameSize(camera)];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }
}
