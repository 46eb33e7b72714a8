package com.calrevia.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.define.CalreviaListener.ResultDefine;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/**
 * The host of the tests: a game Activity that has initialised the SDK against the SDK server
 * stand-in on this machine. Each test class runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHost {
    protected static SdkServer server;
    protected static Activity game;

    /** The game's manifest meta-data, put in place before the SDK reads it. */
    protected void meta(Bundle meta) {
    }

    @Before
    public void startGame() {
        Bundle meta = new Bundle();
        if (server == null) {
            server = SdkServer.start("YOUR_SIGN_KEY");
        }
        meta.putString("Calrevia.Env", server.baseUrl());
        meta.putString("Calrevia.GameCode", "game1");
        meta.putString("Calrevia.PackageCode", "pkg1");
        meta(meta);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = meta;
        if (game == null) {
            game = Robolectric.buildActivity(Activity.class).setup().get();
            CalreviaProxy.getInstance().init(game, "client1");
        }
        // The game keeps the first test's Instrumentation; it records this test's started activities.
        ReflectionHelpers.setField(game, "mInstrumentation", ShadowInstrumentation.getInstrumentation());
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records what a listener hears. */
    protected static class Heard implements CalreviaListener.LoginListener, CalreviaListener.BindListener,
            CalreviaListener.SwitchListener, CalreviaListener.PurchaseListener, CalreviaListener.SkusListListener,
            CalreviaListener.LogOffListener, CalreviaListener.ShareListener, CalreviaListener.GetAccountInfoListener {
        final List<ResultDefine> results = new CopyOnWriteArrayList<>();
        final List<String> data = new CopyOnWriteArrayList<>();

        @Override
        public void onComplete(ResultDefine result, String value) {
            data.add(value);
            results.add(result);
        }

        /** The next result once it arrives. */
        ResultDefine next() {
            int seen = results.size();
            await(() -> results.size() > seen);
            return results.get(seen);
        }

        ResultDefine first() {
            await(() -> !results.isEmpty());
            return results.get(0);
        }

        String lastData() {
            return data.get(data.size() - 1);
        }
    }
}
