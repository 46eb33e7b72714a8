/*
 * Base for modules that take commands by string key. Each subclass fills functionList with the
 * keys it answers, and then receives data for those keys as text or bytes, together with the
 * current Activity.
 */
package com.calrevia.sdkbase.define;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A string-command module: it handles the command keys it puts in functionList.
 */
public abstract class AbstractActivity {
    protected final List<String> functionList = new ArrayList<>();

    /**
     * Returns the live list, not a copy, so callers see the module's keys and can change them.
     */
    public List<String> getFunctionList() {
        return functionList;
    }

    public abstract void onActivityCreate(Context context);

    public abstract void sendStringData(Activity activity, String key, String data);

    public abstract void sendBytesData(Activity activity, String key, byte[] data);

    public abstract void onResume();

    public abstract void onPause();

    public abstract String getSDKConfig(String key, String defaultValue);
}
