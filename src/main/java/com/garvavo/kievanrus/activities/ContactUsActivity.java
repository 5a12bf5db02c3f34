package com.garvavo.kievanrus.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.utils.LocaleManager;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansEditText;

import java.util.Locale;

/**
 * The menu's "contact us": the player writes a message, and send hands it to an e-mail app
 * addressed to the support address, as the translation rating does.
 */
public class ContactUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);
        setContentView(R.layout.activity_contact_us);

        final OpenSansEditText messageView = findViewById(R.id.contactUsMessage);
        // Free text: the watcher that reformats numbers is not wanted here.
        messageView.removeWatcherCount();

        OpenSansButton sendButton = findViewById(R.id.sendButton);
        sendButton.setText(R.string.espionage_btn_title_send);
        sendButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // A bare mailto: URI limits the choice to e-mail apps.
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, LocaleManager
                        .getLocaleStringResource(new Locale("en"), R.string.app_name, ContactUsActivity.this));
                emailIntent.putExtra(Intent.EXTRA_TEXT, messageView.getText().toString());
                // Without an e-mail app the screen stays open with the message kept.
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(emailIntent);
                    finish();
                }
            }
        });
    }
}
