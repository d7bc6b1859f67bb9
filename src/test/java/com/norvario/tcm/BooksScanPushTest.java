/*
 * Tests the bridge's book, reading, scanning and push paths on the home page. It checks that
 * stored books are listed, searched and deleted, that an encrypted book is decrypted and opened,
 * that a scanned QR code returns to the page with its arguments, and that a clicked push reaches
 * the page once loading finishes.
 */
package com.norvario.tcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.library.zxing.android.CaptureActivity;
import com.norvario.tcm.config.AppConfig;
import com.norvario.tcm.db.DBHelper;
import com.norvario.tcm.utils.BaseJavaScriptInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BooksScanPushTest extends Host {

    private BaseWebActivity home() {
        return open(BaseWebActivity.class, pageUrl(AppConfig.HOME_PAGE));
    }

    @Test
    public void bookshelfListsSearchesAndDeletesStoredBooks() {
        // The array order is name, s9id, author, cover, as the JSON checked below shows.
        DBHelper.addBook(new String[]{"伤寒论", "a.pdf.enc", "张仲景", "a.png"});
        DBHelper.addBook(new String[]{"温热论", "b.pdf.enc", "叶天士", "b.png"});
        BaseJavaScriptInterface elf = elf(home());
        assertTrue(elf.bookSheet().contains("\"name\":\"伤寒论\",\"author\":\"张仲景\",\"cover\":\"a.png\",\"s9id\":\"a.pdf.enc\""));
        assertTrue(elf.bookSheet().contains("\"s9id\":\"b.pdf.enc\""));
        // Search matches the book name and also the author, as the next two checks show.
        assertTrue(elf.searchBooks("伤寒").contains("a.pdf.enc"));
        assertFalse(elf.searchBooks("伤寒").contains("b.pdf.enc"));
        assertTrue(elf.searchBooks("叶天士").contains("b.pdf.enc"));
        assertTrue(elf.isBookDownloaded("a.pdf.enc"));

        elf.deleteBookByS9id("a.pdf.enc");
        assertFalse(elf.isBookDownloaded("a.pdf.enc"));
        assertFalse(elf.bookSheet().contains("a.pdf.enc"));
    }

    @Test
    public void readDecryptsBookBesideItAndOpensViewerButNothingOutsideDown() throws Exception {
        // AES with NoPadding needs a multiple of 16 bytes, and 2064 is 129 blocks.
        byte[] pdf = new byte[2048 + 16];
        Arrays.fill(pdf, (byte) '%');
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes("UTF-8"), "AES"));
        File down = new File(Environment.getExternalStorageDirectory(), "down");
        down.mkdirs();
        Files.write(new File(down, "book.pdf.enc").toPath(), cipher.doFinal(pdf));

        BaseWebActivity web = home();
        page(web, "{\"Command\":\"read\",\"Args\":{\"s9id\":\"book.pdf.enc\"}}");
        // The decrypted copy goes beside the encrypted file, named without .enc.
        File decrypted = new File(down, "book.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(decrypted.toPath()));
        Intent viewer = started(web, MuPDFActivity.class);
        assertEquals(decrypted.getAbsolutePath(), viewer.getData().getPath());

        // An s9id that leaves the down folder, or one without .enc, opens no viewer.
        page(web, "{\"Command\":\"read\",\"Args\":{\"s9id\":\"../book.pdf.enc\"}}");
        assertNull(shadowOf(web).getNextStartedActivity());
        page(web, "{\"Command\":\"read\",\"Args\":{\"s9id\":\"book.pdf\"}}");
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void scannedQrCodeReachesThePageWithItsArgs() throws Exception {
        BaseWebActivity web = home();
        // The args depth, from and teachingId must come back with the result.
        page(web, "{\"Command\":\"ScanQrCode\",\"Args\":{\"depth\":\"2\",\"from\":\"teaching\",\"teachingId\":\"T-7\"}}");
        ShadowActivity.IntentForResult scan = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(BaseWebActivity.REQUEST_CODE_SCAN, scan.requestCode);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // The camera field is private, so it is read by reflection.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame holds width × height luminance bytes plus half as many chroma bytes, so
        // 320 × 240 gives 76800 + 38400. An all-zero frame holds no code.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertFalse("a frame without a code is passed over", capture.isFinishing());

        shadowOf(camera).invokePreviewCallback(qrFrame("sign-in:42", size));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // Feeds the capture result into the web activity as the scan's activity result.
        shadowOf(web).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        // The page gets the original args with the decoded text added under QrCode.
        assertEquals("javascript:Elf.appCallWeb('{\"Command\":\"ScanQrCode\",\"Args\":"
                + "{\"depth\":\"2\",\"from\":\"teaching\",\"QrCode\":\"sign-in:42\",\"teachingId\":\"T-7\"}}')", sentToPage(web));
    }

    /** An NV21 preview frame showing the QR code of text: its luminance plane, then neutral chroma. */
    private static byte[] qrFrame(String text, Camera.Size size) throws Exception {
        // The matrix is requested at the frame's full size, so each pixel maps to one cell. A set
        // cell is a dark module.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling every byte with 128 leaves the chroma plane neutral. The loop then overwrites
        // only the luminance plane.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luminance 0 and light ones 255.
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    private BaseWebActivity clickPush(String content) {
        // The click broadcast is limited to this app's package and carries the message in content.
        app.sendBroadcast(new Intent("com.xiaomi.mipush.NOTIFICATION_CLICKED").setPackage(app.getPackageName())
                .putExtra("content", content));
        // Runs the queued receiver so that it starts the web activity.
        shadowOf(Looper.getMainLooper()).idle();
        BaseWebActivity web = open(BaseWebActivity.class, started(app, BaseWebActivity.class));
        // Reporting the home page as loaded lets the pending push message go to the page.
        shadowOf(view(web)).getWebViewClient().onPageFinished(view(web), AppConfig.HOME_PAGE);
        return web;
    }

    @Test
    public void clickedPushOpensHomeThenThePageOpensTheMessage() {
        BaseWebActivity web = clickPush("{\"id\":\"m-3\",\"type\":\"notice\"}");
        // The message's id and type arrive as ID and MessageType.
        assertEquals("javascript:Elf.appCallWeb('{\"Command\":\"OpenPushMessage\",\"Args\":"
                + "{\"ID\":\"m-3\",\"MessageType\":\"notice\"}}')", sentToPage(web));
        // After back, a finished forum page must send PageBack, not the push message again.
        web.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        shadowOf(view(web)).getWebViewClient().onPageFinished(view(web), AppConfig.FORUM_PAGE);
        assertEquals("the message opens once", "javascript:Elf.appCallWeb('{\"Command\":\"PageBack\",\"Args\":{}}')", sentToPage(web));

        // Content that is not JSON ends in a failure toast.
        clickPush("not json");
        assertEquals("消息推送失败！", ShadowToast.getTextOfLatestToast());
    }
}
