/*
 * Tests sign-in and update checks against the local backend. A training or 360 login saves the
 * token and opens the matching home page. Empty fields and a wrong password keep the login screen
 * open. Find-password loads its page, and a saved token lets the splash skip login. The update
 * service downloads and offers an APK, or reports a failed download.
 */
package com.norvario.tcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;

import com.norvario.tcm.config.AppConfig;
import com.norvario.tcm.service.UpdateService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LoginTest extends Host {

    /**
     * Fills in and submits the login form, first choosing the 360 module when asked.
     */
    private LoginActivity signIn(boolean module360, String account, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        if (module360) {
            login.findViewById(R.id.rb_classify_360).performClick();
        }
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
        return login;
    }

    private Intent opened(LoginActivity login) throws Exception {
        // Waits for the login screen to finish after the server answers, then checks that it
        // opened the web activity.
        await(login::isFinishing);
        return started(login, BaseWebActivity.class);
    }

    private static int logins() {
        // Counts login requests in the backend log. Split with limit -1 keeps trailing empty
        // pieces, so a log with two such lines gives 3 pieces, which is 2 logins.
        return log().split("POST login ", -1).length - 1;
    }

    @Test
    public void trainingLoginSavesTokenSetsAliasCountsAndOpensHome() throws Exception {
        LoginActivity login = signIn(false, "student", "123456");
        // The training module shows the note block.
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_note_rcp).getVisibility());
        Intent home = opened(login);
        assertEquals(AppConfig.HOME_PAGE, home.getStringExtra("PageUrl"));
        String token = prefs.getString("token", "");
        assertFalse(token.isEmpty());
        // The application logs the push alias it set for the logged-in user.
        assertTrue(ShadowLog.getLogsForTag(MyApplication.class.getName()).stream().anyMatch(l -> l.msg.equals("setAlias u-1001")));
        // The login is then counted by a request that carries the module flag and the new token.
        await(() -> log().contains("POST 0139000 CMRCP-PCService " + token));
    }

    @Test
    public void emptyFieldsAskWithoutRequestAndWrongPasswordShowsServerMessage() throws Exception {
        int before = logins();
        // An account of only a space counts as empty, and neither empty field sends a request.
        signIn(false, " ", "123456");
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        signIn(false, "student", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        LoginActivity login = signIn(false, "student", "654321");
        await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // Exactly one login request, the one with the wrong password, reached the backend.
        assertEquals(before + 1, logins());
        // A failed login leaves no token.
        assertEquals("", prefs.getString("token", ""));
    }

    @Test
    public void login360HidesNoteSavesFlagAndOpens360Page() throws Exception {
        LoginActivity login = signIn(true, "assessor", "123456");
        assertEquals(View.GONE, login.findViewById(R.id.ll_note_rcp).getVisibility());
        // The 360 module opens its own home page and saves its flag.
        assertEquals(AppConfig.HOME_PAGE_360, opened(login).getStringExtra("PageUrl"));
        assertEquals("360DEService", prefs.getString("flag", null));
        assertFalse(prefs.getString("token", "").isEmpty());
    }

    @Test
    public void findPasswordLoadsHomePageWithOp() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.tv_find_pwd).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        BaseWebActivity web = Robolectric.buildActivity(BaseWebActivity.class, intent).setup().get();
        // Find-password opens the home page with op=findpassword.
        assertEquals(AppConfig.HOME_PAGE + "?op=findpassword", shadowOf(web.mXWalkView).getLastLoadedUrl());
    }

    private Intent splashWithToken(String flag) {
        // commit makes the saved state visible before the splash reads it.
        prefs.edit().putBoolean(SplashScreen.IS_FIRST_LAUNCH, false).putString("token", "tok-7").putString("flag", flag).commit();
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        shadowOf((VideoView) splash.findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // The default is true, so this passes only if the splash set isShowDialog to false.
        assertFalse(intent.getBooleanExtra("isShowDialog", true));
        return intent;
    }

    @Test
    public void splashWithTokenCountsLoginOpensHomeWhichChecksForUpdate() throws Exception {
        Intent intent = splashWithToken("CMRCP-PCService");
        assertEquals(AppConfig.HOME_PAGE, intent.getStringExtra("PageUrl"));
        // Even without the login screen, the splash counts a login for the saved token.
        await(() -> log().contains("POST 0139000 CMRCP-PCService tok-7"));

        Robolectric.buildActivity(BaseWebActivity.class, intent).setup();
        // The home page's update check ends in a dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // A saved 360 flag sends the splash to the 360 home page.
        assertEquals(AppConfig.HOME_PAGE_360, splashWithToken("360DEService").getStringExtra("PageUrl"));
    }

    @Test
    public void newerVersionDownloadsApkAndAsksToInstallIt() throws Exception {
        // This started service instance is returned for any bind to UpdateService, so the activity
        // talks to it.
        UpdateService service = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UpdateService.class), service.onBind(null));
        Robolectric.setupActivity(LoginActivity.class);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Accepting the dialog starts the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        File apk = new File(app.getExternalCacheDir(), "apk/中医住培.apk");
        // Waits until the download finishes and the install screen is requested.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("Placeholder update package"));

        // Downloading a missing file must end with notification 1 reporting a failed download.
        service.startDownload(files() + "no-such.apk", apk.getPath());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        await(() -> "下载失败".equals(shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT)));
    }

    @Test
    public void sameVersionShowsNoUpdateDialog() throws Exception {
        // With the installed version code set to 2, the check completes and sets isShowDialog but
        // shows no dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        await(() -> ReflectionHelpers.<Boolean>getField(login, "isShowDialog"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
