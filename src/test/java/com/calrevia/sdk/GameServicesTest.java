/*
 * Tests of SDK services that need no login: in-SDK web pages and their listener, the external
 * browser, sharing through a chooser, the exit confirmation dialog, push and upload calls that no
 * module handles, runtime permissions, and the video dialog. Each test calls the proxy and then
 * inspects what Robolectric recorded: started intents, shown dialogs, log lines or permission
 * requests. The helpers find the first view of a given class in a view tree and search the
 * captured log.
 */
package com.calrevia.sdk;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.calrevia.sdkbase.define.CalreviaListener.ResultDefine.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class GameServicesTest extends GameHost {
    private static final String CAM = "android.permission.CAMERA", MIC = "android.permission.RECORD_AUDIO";
    private final CalreviaProxy p = CalreviaProxy.getInstance();

    /**
     * Depth-first and pre-order: returns the view itself if it matches, otherwise the first match
     * among its children in index order, otherwise null.
     */
    private static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static boolean logged(String tag, String msg) {
        // Needs an exact tag and a message that contains the text, searched across every line
        // ShadowLog captured.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.tag.equals(tag) && l.msg.contains(msg));
    }

    /**
     * Asserts that the next started activity is WebViewActivity with the given url extra, and
     * returns it for building.
     */
    private Intent started(String url) {
        Intent i = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(url, i.getStringExtra("url"));
        return i;
    }

    @Test
    public void openPageInSdk() {
        List<String> urls = new ArrayList<>();
        int[] closes = {0};
        // Records every overridden URL and counts close callbacks. Returning true claims every
        // URL.
        WebManager.WebViewListener l = new WebManager.WebViewListener() {
            public boolean onOverrideUrlLoading(WebView w, String u) { urls.add(u); return true; }
            public void onClose(boolean sdk) { closes[0]++; }
        };
        // openUrl and WebManager.load both start WebViewActivity with url and title extras.
        p.openUrl("http://127.0.0.1/a", "A");
        assertEquals("A", started("http://127.0.0.1/a").getStringExtra("title"));
        WebManager.getInstance().load("http://127.0.0.1/b", "B");
        assertEquals("B", started("http://127.0.0.1/b").getStringExtra("title"));
        // The listener is set before loadPortrait, so it applies to the portrait page built next.
        WebManager.getInstance().setListener(l);
        WebManager.getInstance().loadPortrait(game, "http://127.0.0.1/c");
        ActivityController<WebViewActivity> c =
                Robolectric.buildActivity(WebViewActivity.class, started("http://127.0.0.1/c")).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, c.get().getRequestedOrientation());
        WebView w = find(c.get().getWindow().getDecorView(), WebView.class);
        assertEquals("http://127.0.0.1/c", shadowOf(w).getLastLoadedUrl());
        // The page's WebViewClient passes the URL to the listener and returns the listener's true.
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://127.0.0.1/d"));
        assertEquals(List.of("http://127.0.0.1/d"), urls);
        c.get().finish();
        // Destroying the page fires onClose exactly once.
        c.pause().stop().destroy();
        assertEquals(1, closes[0]);
        // cleared: a second page neither reaches nor closes it
        ActivityController<WebViewActivity> c2 =
                Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "x")).setup();
        WebView w2 = find(c2.get().getWindow().getDecorView(), WebView.class);
        // With no listener, the client returns false and records nothing.
        assertFalse(shadowOf(w2).getWebViewClient().shouldOverrideUrlLoading(w2, "y"));
        c2.get().finish();
        c2.pause().stop().destroy();
        assertEquals(1, closes[0]);
        assertEquals(1, urls.size());
    }

    @Test
    public void openBrowser() {
        p.openBrowser("http://127.0.0.1/page");
        Intent i = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://127.0.0.1/page", i.getDataString());
        // checkActivities(true) makes startActivity fail when no activity resolves the intent; the
        // proxy catches that failure and logs openBrowser() error. It is turned off in finally so
        // later tests start normally.
        shadowOf(game.getApplication()).checkActivities(true);
        try {
            p.openBrowser("http://127.0.0.1/none");
        } finally {
            shadowOf(game.getApplication()).checkActivities(false);
        }
        assertTrue(logged("CalreviaProxy", "openBrowser() error"));
    }

    @Test
    public void share() {
        Heard h = new Heard();
        // Text with a URL goes out as ACTION_SEND inside a chooser, with the title and the URL
        // joined by one space.
        p.share("T", "http://127.0.0.1/i.png", h);
        assertEquals(SUCCESS, h.first());
        Intent i = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("T http://127.0.0.1/i.png", send.getStringExtra(Intent.EXTRA_TEXT));
        Heard b = new Heard();
        // Bytes are attached as EXTRA_STREAM.
        p.share("T", new byte[]{1, 2}, b);
        assertEquals(SUCCESS, b.first());
        send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void exitAsksToConfirm() {
        Heard ok = new Heard(), no = new Heard();
        p.exit(ok);
        // The positive button reports SUCCESS and the negative one reports CANCER. The second
        // dialog's answer must not reach the first listener, so ok keeps exactly one result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(SUCCESS, ok.first());
        p.exit(no);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(CANCER, no.first());
        assertEquals(1, ok.results.size());
    }

    @Test
    public void pushAndUploadCallsAreLoggedUnheld() {
        Heard h = new Heard();
        // No module handles push or upload: each call is logged with its key and no listener is
        // called, and getPushToken returns an empty string.
        assertEquals("", p.getPushToken());
        p.upsertAttributes("{}");
        p.delAttributes("{}");
        p.clearAttributes("{}");
        p.clearAndAppendAttributes("{}");
        p.uploadFile("{}", h);
        p.pickImage("{}", h);
        for (String k : new String[]{"xinge_get_token", "xinge_upsert_attributes", "xinge_del_attributes",
                "xinge_clear_attributes", "xinge_clear_append_attributes", "cdn_upload", "cdn_pick_image"}) {
            assertTrue(k, logged("CalreviaProxyStubImpl", "no module holds key:" + k));
        }
        assertTrue(h.results.isEmpty());
    }

    @Test
    public void permissions() {
        assertFalse(p.checkSelfPermission(game, CAM));
        // Once the permission is granted, checkSelfPermission turns true and
        // checkOrRequestPermission reports SUCCESS at once, without a request. The result is read
        // without waiting, since it arrives synchronously.
        shadowOf(game.getApplication()).grantPermissions(CAM);
        assertTrue(p.checkSelfPermission(game, CAM));
        Heard g = new Heard();
        p.checkOrRequestPermission(game, CAM, g);
        assertEquals(SUCCESS, g.results.get(0));

        Heard h = new Heard();
        // Not yet granted, so the SDK requests it with code 9493 and reports nothing until a
        // result comes back.
        p.checkOrRequestPermission(game, MIC, h);
        assertTrue(h.results.isEmpty());
        assertEquals(9493, shadowOf(game).getLastRequestedPermission().requestCode);
        String[] perms = shadowOf(game).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{MIC}, perms);
        // Each result for code 9493 is delivered: granted as SUCCESS, denied as ERROR, each with
        // the permission as its data.
        p.onRequestPermissionsResult(9493, perms, new int[]{PERMISSION_GRANTED});
        p.onRequestPermissionsResult(9493, perms, new int[]{PERMISSION_DENIED});
        assertEquals(List.of(SUCCESS, ERROR), h.results);
        assertEquals(MIC, h.lastData());
    }

    @Test
    public void permissionResultsOfOtherCodesIgnoredAndInterruptedIsError() {
        Heard h = new Heard();
        p.requestPermission(game, MIC, h);
        // Results under code 1 are ignored. An empty result for 9493, as when the request is
        // interrupted, gives ERROR.
        p.onRequestPermissionsResult(1, new String[]{MIC}, new int[]{PERMISSION_GRANTED});
        assertTrue(h.results.isEmpty());
        p.onRequestPermissionsResult(9493, new String[0], new int[0]);
        assertEquals(List.of(ERROR), h.results);
    }

    @Test
    public void video() {
        p.startVideo("http://127.0.0.1/v.mp4");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        View root = d.getWindow().getDecorView();
        // Progress 0.5 sets the bar to half its max and the text to the label.
        p.setVideoProgress(0.5f, "Loading");
        ProgressBar bar = find(root, ProgressBar.class);
        assertEquals(bar.getMax() / 2, bar.getProgress());
        assertEquals("Loading", find(root, TextView.class).getText().toString());
        ImageView mute = find(root, ImageView.class);
        // Before the player is prepared, a tap on mute leaves it unselected. After onPrepared, one
        // tap mutes it (selected, left volume 0) and the next tap unmutes it.
        mute.performClick();
        assertFalse(mute.isSelected());
        MediaPlayer mp = new MediaPlayer();
        shadowOf(find(root, VideoView.class)).getOnPreparedListener().onPrepared(mp);
        mute.performClick();
        assertTrue(mute.isSelected());
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0);
        mute.performClick();
        assertFalse(mute.isSelected());
        // Pause and resume reach the video player, which logs its duration on resume.
        p.onPause();
        p.onResume();
        assertTrue(logged("VideoPlayer", "onResume video duration:"));
        // A second startVideo opens another dialog; stopVideo dismisses both.
        p.startVideo("http://127.0.0.1/v.mp4");
        Dialog d2 = ShadowDialog.getLatestDialog();
        p.stopVideo();
        assertFalse(d.isShowing());
        assertFalse(d2.isShowing());
    }
}
