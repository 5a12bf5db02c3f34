/*
 * Help screen that shows its topics in an expandable list backed by HelpListViewAdapter and
 * registers itself on the GameEngineController activity stack.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.widget.ExpandableListView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.HelpListViewAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;

public class HelpActivity extends BaseActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);
        setContentView(R.layout.activity_help);

        ExpandableListView list = findViewById(R.id.helpListView);
        HelpListViewAdapter adapter = new HelpListViewAdapter(this);
        list.setAdapter(adapter);
    }
}
