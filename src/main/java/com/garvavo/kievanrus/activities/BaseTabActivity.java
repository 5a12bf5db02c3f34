/*
 * Helpers for activities built on a FragmentTabHost. createTab adds a tab whose indicator is an
 * inflated icon view. updateTabAlpha dims the tabs other than the selected one and reports the
 * selected index to the top activity. Subclasses set up mTabHost before calling them.
 */
package com.garvavo.kievanrus.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import androidx.fragment.app.FragmentTabHost;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;

public class BaseTabActivity extends BaseActivity {

    protected FragmentTabHost mTabHost;

    /**
     * Does nothing for a null host. The title becomes the tab tag, and the fragment class is added
     * with no arguments.
     */
    public void createTab(FragmentTabHost mTabHost, Integer draw, Class fragmentClass, String title)
    {
        if (mTabHost == null) {
            return;
        }

        View tabview = createTabView(mTabHost.getContext(), draw);

        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(title).setIndicator(tabview);
        mTabHost.addTab(tabSpec, fragmentClass, null);
    }

    public static View createTabView(final Context context, int icon) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_header_icon, null);

        ImageView imageView = view.findViewById(R.id.typeIcon);
        imageView.setImageResource(icon);

        return view;
    }

    /**
     * tabs must not exceed the number of tabs added. For tabs = 2 with the second tab selected,
     * tab 0 gets 0.7 alpha and tab 1 gets 1.
     */
    public void updateTabAlpha(int tabs){
        if (mTabHost != null) {
            for (int i = 0; i < tabs; i++) {
                mTabHost.getTabWidget().getChildTabViewAt(i).setAlpha(0.7f);
            }
            mTabHost.getTabWidget().getChildTabViewAt(mTabHost.getCurrentTab()).setAlpha(1f);
            if (GameEngineController.getTopActivity() != null) {
                GameEngineController.getTopActivity().setTabId(mTabHost.getCurrentTab());
            }
        }
    }
}
