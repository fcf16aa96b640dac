// Stand-in for the phone maker's fork of Material's about screen
// (com.google.android.material.about.AboutActivity), which Maven does not serve. It shows the
// application's name with a terms-of-service button (when enableButton1() allows it) and a privacy
// button, and leaves where they lead to the subclass.
package com.google.android.material.about;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base about screen of an application.
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * Build the screen: application name, terms-of-service button and privacy button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getApplicationInfo().loadLabel(getPackageManager()));
        layout.addView(title);
        if (enableButton1()) {
            Button termsButton = new Button(this);
            termsButton.setText("Terms of service");
            termsButton.setOnClickListener(this::gotoTermsService);
            layout.addView(termsButton);
        }
        Button privacyButton = new Button(this);
        privacyButton.setText("Privacy policy");
        privacyButton.setOnClickListener(this::gotoPrivacy);
        layout.addView(privacyButton);
        setContentView(layout);
    }

    /**
     * Whether the first button (terms of service) is shown.
     * @return True to show it; the base screen hides it.
     */
    public boolean enableButton1() {
        return false;
    }

    /**
     * Open the privacy policy; the base screen does nothing.
     * @param view Clicked view.
     */
    public void gotoPrivacy(View view) {
    }

    /**
     * Open the terms of service; the base screen does nothing.
     * @param view Clicked view.
     */
    public void gotoTermsService(View view) {
    }
}
