/*
 * Plays a bundled splash video and, once it ends or the user lifts a finger on it, picks the next
 * screen from saved preferences. dispatchIntent reads the first-launch flag and the saved token
 * from the "rcp_data" preferences. A first launch goes to GuideActivity, a missing token goes to
 * LoginActivity, and otherwise BaseWebActivity opens a home page URL. On that last path it also
 * sends a POST through loginCount, unless a stored "flag" equals "360DEService", in which case the
 * other home page is used instead. The splash finishes itself after starting the next screen.
 */
package com.norvario.tcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.norvario.tcm.config.AppConfig;
import com.norvario.tcm.utils.BundleBuilder;
import com.norvario.tcm.utils.CustomVideoView;
import com.norvario.tcm.utils.SPUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity{
    /**
     * Preference key read with a default of true, so a missing entry counts as a first launch.
     */
    public static final String IS_FIRST_LAUNCH = "isFirstLaunch";
    CustomVideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen);
        videoView = (CustomVideoView) findViewById(R.id.video);
        videoView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
               // Only ACTION_UP starts navigation; returning true for every event consumes the
               // whole gesture, so the view keeps receiving events until the UP arrives.
               if (motionEvent.getAction() == MotionEvent.ACTION_UP) dispatchIntent();
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                dispatchIntent();
            }
        });
        // The android.resource scheme with the package name and raw resource id points the video
        // view at the clip packaged in the app.
        String uri = "android.resource://" + getPackageName() + "/" + R.raw.splash;
        //设置视频路径
        videoView.setVideoURI(Uri.parse(uri));
        videoView.start();
    }

    private void dispatchIntent(){
        // The same "rcp_data" file that WebActivity reads the token from.
        SharedPreferences settings = getSharedPreferences("rcp_data", Context.MODE_PRIVATE);
        Boolean firstLaunch = settings.getBoolean(IS_FIRST_LAUNCH, true);
        // The empty default makes a missing token take the same path as a blank one in the isEmpty
        // check below.
        String token = settings.getString("token", "");
        Intent intent;
        if(firstLaunch)
        {
            intent = new Intent(SplashScreen.this, GuideActivity.class);
        }
        else
        {
            if(token.isEmpty())
            {
                intent = new Intent(SplashScreen.this, LoginActivity.class);
            }
            else
            {
                String url = AppConfig.HOME_PAGE;
                // The flag is read through SPUtil, not through settings; the null check guards the
                // equals call when no flag is stored.
                String flag = SPUtil.getInstance(this).getString("flag", null);
                if(flag != null && flag.equals("360DEService")) {
                    /**
                     * 加载360的页面
                     */
                    url = AppConfig.HOME_PAGE_360;
                } else {
                    // The request is asynchronous, so the intent below is built and started
                    // without waiting for any reply.
                    loginCount(token);
                }
                Bundle bundle = BundleBuilder.normalPageUrl(url);
                bundle.putBoolean("isShowDialog", false);
                intent = new Intent(this, BaseWebActivity.class);
                intent.putExtras(bundle);
            }
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not return here.
        finish();
    }
    /**
     * Builds a JSON envelope with serviceNumber, serviceModule and the token, plus an args object
     * that repeats the token, and POSTs it to AppConfig.LOGIN_HOST; both callbacks are empty, so
     * the reply and any failure are ignored, and a JSONException is only logged.
     */
    private void loginCount(String token){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("serviceNumber", "0139000");
            jsonObject.put("serviceModule", "CMRCP-PCService");
            jsonObject.put("token", token);

            JSONObject args = new JSONObject();
            args.put("token", token);
            jsonObject.put("args", args);

            RequestParams rp = new RequestParams();
            // The whole JSON text becomes the name of a single body parameter with an empty value,
            // so the server receives the envelope as the form body.
            rp.addBodyParameter(jsonObject.toString(), "");
            HttpUtils httpUtils = new HttpUtils();
            httpUtils.send(HttpRequest.HttpMethod.POST, AppConfig.LOGIN_HOST, rp, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                }
                @Override
                public void onFailure(HttpException e, String s) {
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
