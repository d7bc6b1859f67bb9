package com.norvario.tcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.norvario.tcm.utils.BaseJavaScriptInterface;
import com.norvario.tcm.utils.BundleBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xwalk.core.XWalkView;

/** What the tests share: the app under Robolectric, and the backend stand-in that Backend started. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    /*
     * Android keeps an Application for the life of its process; Robolectric makes one for each test.
     * Kept, an old one's finalize() cannot close the book database that the current one opened.
     */
    private static final List<Application> APPLICATIONS = new ArrayList<>();

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SharedPreferences prefs = app.getSharedPreferences("rcp_data", Context.MODE_PRIVATE);

    {
        APPLICATIONS.add(app);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** The intent that opens a web activity on url, as the app builds it. */
    static Intent pageUrl(String url) {
        return new Intent().putExtras(BundleBuilder.normalPageUrl(url));
    }

    /** The next screen that context started, which must be of type. */
    static Intent started(ContextWrapper context, Class<?> type) {
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static XWalkView view(Activity activity) {
        return (XWalkView) activity.findViewById(R.id.baseWebView);
    }

    /** The bridge "Elf" that the activity's web view holds. */
    static BaseJavaScriptInterface elf(Activity activity) {
        return (BaseJavaScriptInterface) shadowOf(view(activity)).getJavascriptInterface("Elf");
    }

    /** The page calls the app through the bridge. */
    static void page(Activity activity, String message) {
        elf(activity).webCallApp(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last command that the app sent to the page. */
    static String sentToPage(Activity activity) {
        return shadowOf(view(activity)).getLastEvaluatedJavascript();
    }

    /** The stand-in's base address, where it serves its files. */
    static String files() {
        return System.getProperty(Backend.SETTING).replace("services", "");
    }

    /** What the stand-in printed so far, a line for each request it answered. */
    static String log() {
        try {
            return new String(Files.readAllBytes(Backend.LOG.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
