/*
 * Lists trade stock in a vertical recycler inside a large closeable frame and redraws it each time
 * a game day passes. The adapter made in onCreateView is kept in a field so that onDayChanged can
 * ask it to rebind, and that refresh is posted to the UI thread because adapter notifications must
 * run there.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.TradeStockAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;

import java.util.Date;

public class TradeStockDialog extends BaseCloseableDialog implements OnDayChanged {

    private TradeStockAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, DialogImageType.LARGE_50, R.layout.dialog_trade_stock, true);

        if (view == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        RecyclerView recyclerView = view.findViewById(R.id.stockView);
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();

        // The list height is a fraction of the frame height: 0.65 for right-to-left or Japanese
        // locales and 0.665 otherwise. A frame height of 1000 gives 650 versus 665.
        if (GameEngineController.isRtl() || GameEngineController.getString(R.string.curent_locale).equals("ja")) {
            int countHeight = Math.round(DialogImageType.LARGE_50.getHeight() * 0.65f);
            params.height = countHeight;
        } else {
            int countHeight = Math.round(DialogImageType.LARGE_50.getHeight() * 0.665f);
            params.height = countHeight;
        }

        // Kept in the field so that day changes can refresh this same adapter.
        recyclerView.setAdapter(adapter = new TradeStockAdapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return view;
    }

    @Override
    public void onDayChanged(Date date) {
        GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
    }
}
