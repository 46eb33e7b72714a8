/*
 * Builds a vertical panel of two buttons in code, labelled through LanguageManager. A tap passes
 * that button's method code to CalreviaProxy.login, sets RESULT_OK and finishes, so RESULT_OK
 * means only that a choice was made.
 */
package com.calrevia.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calrevia.sdk.CalreviaProxy;
import com.calrevia.sdkbase.lang.LanguageManager;

/**
 * The login panel: each choice starts that login and closes the panel.
 */
public class LoginActivity extends Activity {
    /**
     * Codes handed unchanged to CalreviaProxy.login as its method argument.
     */
    private static final int GUEST_LOGIN = 3;
    private static final int ACCOUNT_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(choice(LanguageManager.getInstance().guestLogin(), GUEST_LOGIN));
        root.addView(choice(LanguageManager.getInstance().accountLogin(), ACCOUNT_LOGIN));
        setContentView(root);
    }

    /**
     * The listener captures method, so each button keeps its own code.
     */
    private Button choice(String text, final int method) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalreviaProxy.getInstance().login(method);
                setResult(RESULT_OK);
                finish();
            }
        });
        return button;
    }
}
