/*
 * Robolectric tests for the app's web screens. Each test feeds the activity commands as JSON
 * through page(...), then checks what follows: the activities started, the URLs the web view
 * loaded, the overlay and no-network views, the stored token, and the text sent back to the page.
 * Web view callbacks such as page finished, load error and file chooser are called directly on the
 * clients the activity set, because no real page runs under Robolectric.
 */
package com.norvario.tcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import com.norvario.tcm.config.AppConfig;
import com.norvario.tcm.db.DBHelper;

import java.io.File;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.xwalk.core.XWalkUIClient;

public class WebShellTest extends Host {

    /**
     * The token is written with commit, not apply, so it is stored before the activity reads it.
     * That is why every page opened from here carries token=tok-1 in its URL.
     */
    private WebActivity home() {
        prefs.edit().putString("token", "tok-1").commit();
        return open(WebActivity.class, pageUrl(AppConfig.HOME_PAGE));
    }

    @Test
    public void pageArgsTravelInTheUrlAndOverlayStaysUntilPageFinished() throws Exception {
        WebActivity home = home();
        // The Args object is expected back byte for byte in the loaded URL. Reordering its keys or
        // changing their spacing in the activity would break the assertion two lines below.
        page(home, "{\"Command\":\"ViewDatabase\",\"Args\":{\"id\":\"d1\",\"originCode\":\"oc\",\"dbName\":\"药典\"}}");
        WebActivity database = open(WebActivity.class, started(home, WebActivity.class));
        // The JSON is URL-encoded as UTF-8 because dbName is not ASCII. The expected URL is
        // DATABASE_PAGE?token=tok-1&args=<encoded JSON>.
        String args = URLEncoder.encode("{\"id\":\"d1\",\"originCode\":\"oc\",\"dbName\":\"药典\"}", "UTF-8");
        assertEquals(AppConfig.DATABASE_PAGE + "?token=tok-1&args=" + args, shadowOf(view(database)).getLastLoadedUrl());

        View overlay = database.findViewById(R.id.playProgress);
        // The overlay is already visible once the page starts loading, before any showLoading
        // command arrives.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // onPageFinished is called by hand because nothing fires it under Robolectric. The test
        // then expects INVISIBLE, not GONE.
        shadowOf(view(database)).getWebViewClient().onPageFinished(view(database), AppConfig.DATABASE_PAGE);
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        // ViewBookCity follows the same token-and-args URL scheme as ViewDatabase, but targets
        // BOOK_SHEET_PAGE.
        page(home, "{\"Command\":\"ViewBookCity\",\"Args\":{\"id\":\"b9\"}}");
        WebActivity book = open(WebActivity.class, started(home, WebActivity.class));
        assertEquals(AppConfig.BOOK_SHEET_PAGE + "?token=tok-1&args=" + URLEncoder.encode("{\"id\":\"b9\"}", "UTF-8"),
                shadowOf(view(book)).getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsNoNetworkViewWhoseRefreshReloadsOnceOnline() {
        // BaseWebActivity is opened without home(), so this test stores no token.
        BaseWebActivity web = open(BaseWebActivity.class, pageUrl(AppConfig.HOME_PAGE));
        View netLayout = web.findViewById(R.id.net_layout);
        assertEquals(View.GONE, netLayout.getVisibility());
        WebViewClient client = shadowOf(view(web)).getWebViewClient();
        // A host-lookup error hides the web view (GONE) and shows net_layout in its place.
        client.onReceivedError(view(web), WebViewClient.ERROR_HOST_LOOKUP, "offline", AppConfig.HOME_PAGE);
        assertEquals(View.VISIBLE, netLayout.getVisibility());
        assertEquals(View.GONE, view(web).getVisibility());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current online NetworkInfo is saved here so it can be restored after the offline
        // attempt.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, pressing refresh leaves the no-network view showing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        web.findViewById(R.id.btn_no_network_refresh).performClick();
        assertEquals(View.VISIBLE, netLayout.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        web.findViewById(R.id.btn_no_network_refresh).performClick();
        assertEquals(View.GONE, netLayout.getVisibility());
        assertEquals(View.VISIBLE, view(web).getVisibility());
        // The token value is empty because this test stored none, so the reloaded URL ends in
        // "?token=".
        assertEquals(AppConfig.HOME_PAGE + "?token=", shadowOf(view(web)).getLastLoadedUrl());
    }

    /** The device's media provider, which Android asks to scan the camera's output file. */
    public static class MediaProvider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Bundle call(String method, String arg, Bundle extras) {
            return new Bundle();
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void backKeyGoesToPageAndFileChooserAnswersThePage() {
        // Runs before the activity opens, so that for the rest of this test the MediaStore
        // authority resolves to the MediaProvider above.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        WebActivity web = home();
        // The back key does not close the screen. It is passed to the page as a PageBack command,
        // and the activity stays open.
        web.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:Elf.appCallWeb('{\"Command\":\"PageBack\",\"Args\":{}}')", sentToPage(web));
        assertFalse(web.isFinishing());

        AtomicReference<Uri> chosen = new AtomicReference<>();
        ((XWalkUIClient) shadowOf(view(web)).getWebChromeClient()).openFileChooser(view(web), chosen::set, "image/*", "");
        // The chooser is launched for a result. Returning RESULT_OK with a data Uri must deliver
        // that same Uri to the page callback.
        Intent chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, chosen.get());
    }

    @Test
    public void lifecycleReachesTheWebView() {
        // setup() runs create, start and resume. The check below needs the web view to have seen
        // both onResume and clearCache.
        ActivityController<BaseWebActivity> controller = Robolectric.buildActivity(BaseWebActivity.class,
                pageUrl(AppConfig.HOME_PAGE)).setup();
        ShadowWebView web = shadowOf(view(controller.get()));
        assertTrue(web.wasOnResumeCalled() && web.wasClearCacheCalled());
        // Pausing and destroying the activity must reach the web view as onPause and destroy.
        controller.pause().stop().destroy();
        assertTrue(web.wasOnPauseCalled() && web.wasDestroyCalled());
    }

    @Test
    public void openPageCodesOpenTheirPages() {
        WebActivity home = home();
        // Each row maps a PageCode to the PageUrl extra it should produce. For example, "360" maps
        // to HOME_PAGE_360.
        String[][] pages = {{"forum", AppConfig.FORUM_PAGE}, {"database", AppConfig.DATABASE_PAGE},
                {"library", AppConfig.BOOK_SHEET_PAGE}, {"360", AppConfig.HOME_PAGE_360}};
        for (String[] code : pages) {
            page(home, "{\"Command\":\"OpenPage\",\"Args\":{\"PageCode\":\"" + code[0] + "\"}}");
            // The raw PageUrl extra is compared here, so no token or args are added to it.
            assertEquals(code[1], started(home, WebActivity.class).getStringExtra("PageUrl"));
        }
    }

    @Test
    public void outerPageLoadsUrlAndCloses() {
        WebActivity home = home();
        page(home, "{\"Command\":\"OpenUrl\",\"Args\":{\"Url\":\"https://outer.example/a\"}}");
        // The activity is built through a controller rather than open(), so the test can drive
        // pause, stop and destroy itself.
        ActivityController<OuterWebActivity> controller = Robolectric.buildActivity(OuterWebActivity.class,
                started(home, OuterWebActivity.class)).setup();
        OuterWebActivity outer = controller.get();
        assertEquals("https://outer.example/a", shadowOf(view(outer)).getLastLoadedUrl());
        // The close button only finishes the activity. Destruction of the web view is checked
        // separately after the lifecycle runs.
        outer.findViewById(R.id.button_close).performClick();
        assertTrue(outer.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(view(outer)).wasDestroyCalled());
    }

    @Test
    public void finishingAndLoggingOutCommands() {
        // These two commands only finish the activity. A fresh activity is opened for each, and
        // the command string labels a failing assertion.
        for (String command : new String[]{"ReturnHomePage", "FinishMe"}) {
            WebActivity web = home();
            page(web, "{\"Command\":\"" + command + "\"}");
            assertTrue(command, web.isFinishing());
        }
        // These two commands also remove the stored token and start LoginActivity before
        // finishing.
        for (String command : new String[]{"LogOut", "tokenInvalid"}) {
            WebActivity web = home();
            page(web, "{\"Command\":\"" + command + "\"}");
            assertNull(prefs.getString("token", null));
            // The intent returned by started is not inspected here.
            started(web, LoginActivity.class);
            assertTrue(command, web.isFinishing());
        }
    }

    @Test
    public void loadingCommandsShowAndHideOverlay() {
        // WebActivity and BaseWebActivity must react to the loading commands in the same way.
        for (Activity web : new Activity[]{home(), open(BaseWebActivity.class, pageUrl(AppConfig.HOME_PAGE))}) {
            View overlay = web.findViewById(R.id.playProgress);
            // dismissLoading is sent first because the overlay starts out visible. Without that, a
            // working showLoading could not be told apart from no change at all.
            page(web, "{\"Command\":\"dismissLoading\"}");
            assertEquals(View.INVISIBLE, overlay.getVisibility());
            page(web, "{\"Command\":\"showLoading\"}");
            assertEquals(View.VISIBLE, overlay.getVisibility());
        }
    }

    @Test
    public void downloadFromLibrarySavesBookAndTellsPageAndRefusesLeavingDown() throws Exception {
        // The library page is opened directly, with no token stored.
        WebActivity library = open(WebActivity.class, pageUrl(AppConfig.BOOK_SHEET_PAGE));
        // path is the served files() location, and s9id names both the remote file and the local
        // file.
        page(library, "{\"Command\":\"Download\",\"Args\":{\"path\":\"" + files() + "\",\"entity\":"
                + "{\"name\":\"伤寒论\",\"s9id\":\"demo.pdf.enc\",\"author\":\"张仲景\",\"cover\":\"c.png\"}}}");
        // The download finishes asynchronously, so the test waits until something is sent to the
        // page before checking.
        await(() -> sentToPage(library) != null);
        assertEquals("javascript:Elf.appCallWeb('{\"Command\":\"BookDownloaded\",\"Args\":{}}')", sentToPage(library));
        // The book is saved under the external storage folder down, named by its s9id; the test
        // expects exactly 1024 bytes.
        File book = new File(Environment.getExternalStorageDirectory(), "down/demo.pdf.enc");
        assertEquals(1024, book.length());
        // A successful download also adds the entity to the book sheet.
        assertTrue(elf(library).bookSheet().contains("\"s9id\":\"demo.pdf.enc\""));

        WebActivity other = open(WebActivity.class, pageUrl(AppConfig.BOOK_SHEET_PAGE));
        // This s9id climbs out of down with "..". It must produce the failure toast and no file in
        // BookDir, and the activity must stay open.
        page(other, "{\"Command\":\"Download\",\"Args\":{\"path\":\"" + files() + "\",\"entity\":"
                + "{\"name\":\"x\",\"s9id\":\"../BookDir/demo.pdf.enc\",\"author\":\"y\",\"cover\":\"z\"}}}");
        await(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "BookDir/demo.pdf.enc").exists());
        assertFalse(other.isFinishing());

        // missing.pdf.enc is not served, so the download fails on the server's response rather
        // than on the path.
        page(other, "{\"Command\":\"Download\",\"Args\":{\"path\":\"" + files() + "\",\"entity\":"
                + "{\"name\":\"金匮要略\",\"s9id\":\"missing.pdf.enc\",\"author\":\"张仲景\",\"cover\":\"m.png\"}}}");
        await(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // other has now had two failed downloads, and neither sent anything to its page.
        assertNull("the page hears of no book", sentToPage(other));
        // A failed download leaves no downloaded record for the book in the database.
        assertFalse(DBHelper.isBookDownloaded("missing.pdf.enc"));
    }
}
