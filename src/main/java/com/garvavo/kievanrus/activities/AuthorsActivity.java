/*
 * Shows the authors screen and registers itself on the game engine's activity stack. Tapping
 * either the link text or the logo opens the same studio web page in an external viewer.
 */
package com.garvavo.kievanrus.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;

public class AuthorsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);
        setContentView(R.layout.activity_authors);
        // Both listeners fire an identical ACTION_VIEW intent, so a change to the address must be
        // made in both places.
        findViewById(R.id.linkText).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example"))));
        findViewById(R.id.logo).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example"))));
    }
}
