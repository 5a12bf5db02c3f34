/*
 * Shows unit losses from a JSON "losses" argument in a list of fixed height, and registers itself
 * as UpdatesListener.saveCurrentDialog while open. When destroyed, it resumes the calendar and
 * re-enables clicks only if no invasions are pending. It clears the saved dialog reference unless
 * the activity is paused, and it always calls getNextSaveDialogTimeWar(true).
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.LossesAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.helperClass.EnumMapToGson;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.lang.reflect.Type;
import java.util.EnumMap;

public class LossesDialog extends BaseDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, DialogImageType.LARGE_50, R.layout.dialog_losses, true);

        // If the base class returns no view, the dialog closes at once.
        if (rootView == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        UpdatesListener.saveCurrentDialog = this;

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.stockView);

        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        // The list takes 54% of the LARGE_50 image height, so a height of 1000 gives 540.
        layoutParams.height = Math.round(DialogImageType.LARGE_50.getHeight() * 0.54f);

        String json = getArguments().getString("losses");
        Gson gson = EnumMapToGson.outInstance().getGson();
        // The anonymous TypeToken subclass keeps the generic key and value types, so Gson can
        // build an EnumMap from ArmyUnitType to String.
        Type type = new TypeToken<EnumMap<ArmyUnitType, String>>(){}.getType();
        EnumMap<ArmyUnitType, String> losses = gson.fromJson(json, type);

        recyclerView.setAdapter(new LossesAdapter(getContext(), losses));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setAutoMeasureEnabled(false);

        recyclerView.setLayoutManager(layoutManager);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Game time and clicks resume only when the invasion list is empty.
        if (InvasionController.getInstance().getInvasionCount().size() <= 0) {
            CalendarController.getInstance().resumeGame();
            GameEngineController.enableClicks();
        }

        // This cast requires the context to be a BaseActivity; while that activity is paused, the
        // saved dialog reference is kept.
        if (!((BaseActivity) GameEngineController.getContext()).paused) {
            UpdatesListener.saveCurrentDialog = null;
        }

        // Runs on every destroy, whichever branch above was taken.
        InvasionController.getInstance().getNextSaveDialogTimeWar(true);
        super.onDestroy();
    }
}
