/*
 * Shows the outcome of a lost battle and clears the pending war end. onCreateView closes the
 * country info dialog, reads the current war end, drops its invasion from the invasion counts,
 * replaces any other instant dialog, registers itself as the saved dialog and fills the
 * casualties, emblems and names; it also tears down a finished 3D battle. The close button clears
 * the war-end state and lets the next war dialog be scheduled, while onDestroy resets the battle
 * flags and refreshes the population, rating and army views.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.badlogic.gdx.Gdx;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.adapters.WarCasualtiesAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers3DBattle.GameController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.WarEndDialogItem;
import com.garvavo.kievanrus.updated.ArmyUnitUpdated;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

/**
 * Dialog shown after the player loses a battle, the counterpart of WarEndDialog: the casualties of
 * the pending war end (InvasionController.getCurrentWarEnd) and a close button. The winner stands
 * in the first name slot and the player, struck through, in the second.
 */
public class WarEndLoseDialog extends BaseDialog {

    /**
     * Kept for onDestroy; it stays 0 when onCreateView returned early.
     */
    private int invasionId;
    /**
     * Null after an early return, which onDestroy's instanceof check handles.
     */
    private Context context;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared war-end layout is reused; the sections a loss does not need are hidden
        // further down.
        final View view = super.onCreateView(inflater, DialogImageType.MEGA_90, R.layout.dialog_war_end, false);
        if (view == null) {
            dismiss();
            return null;
        }
        // Closed before the war end is read, so it cannot stay open over the result.
        UpdatesListener.close(CountryInfoAllDialog.class);

        WarEndDialogItem warEnd = InvasionController.getInstance().getCurrentWarEnd();
        // Without a pending war end there is nothing to report.
        if (warEnd == null) {
            dismiss();
            return null;
        }
        context = GameEngineController.getContext();
        invasionId = warEnd.getInvasionId();
        int countryId = warEnd.getCountryId();
        // Invasion counts are keyed by the id as a string; updateHashSet runs right after the
        // removal.
        InvasionController.getInstance().getInvasionCount().remove(String.valueOf(invasionId));
        InvasionController.getInstance().updateHashSet();

        // Only a BaseActivity can drop the other instant dialog.
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).destroyAnotherInstantDialog();
        }
        // Registered like WarEndDialog; the close button resets it.
        UpdatesListener.saveCurrentDialog = this;

        RecyclerView rvCasualties = view.findViewById(R.id.casualtiesRecView);
        rvCasualties.setAdapter(new WarCasualtiesAdapter(getContext(), warEnd));
        rvCasualties.setLayoutManager(new GridLayoutManager(getContext(), 1));

        // A lost battle offers nothing to take: no annex, plunder or retreat, and no gems.
        view.findViewById(R.id.annexBlock).setVisibility(View.GONE);
        view.findViewById(R.id.downLinear).setVisibility(View.GONE);

        View enemy = view.findViewById(R.id.enemyEmblem);
        ((ImageView) enemy.findViewById(R.id.iconParley)).setImageResource(R.drawable.ic_parley_defence_emblem);
        ((ImageView) enemy.findViewById(R.id.iconCountry)).setImageBitmap(ResByName.countryEmblemById(countryId));
        View player = view.findViewById(R.id.playerEmblem);
        ((ImageView) player.findViewById(R.id.iconCountry)).setImageBitmap(
                ResByName.countryEmblemById(PlayerCountry.getInstance().getId()));

        ((OpenSansTextView) view.findViewById(R.id.attacker)).setText(ResByName.stringById(countryId));
        ((OpenSansTextView) view.findViewById(R.id.defender)).setText(PlayerCountry.getInstance().getResByNameCountry());

        OpenSansButton closeDialog = view.findViewById(R.id.closeDialog);
        closeDialog.setVisibility(View.VISIBLE);
        // The listener clears the war end, the saved dialog and isStartDialog, and schedules the
        // next war dialog before closing.
        closeDialog.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                KievanLog.user("WarEndLoseDialog -> clicked CloseButton");
                InvasionController.getInstance().removeWarEndDialog();
                UpdatesListener.saveCurrentDialog = null;
                // Passes false, the same flag for every close of this dialog.
                InvasionController.getInstance().getNextSaveDialogTimeWar(false);
                CalendarController.getInstance().updateMovementOnMapDialog();
                GameEngineController.getInstance().isStartDialog = false;
                dismiss();
            }
        });

        // As in WarEndDialog, a finished 3D battle that did not run in auto mode is torn down.
        if (GameController.ourInstance() != null && !GameController.ourInstance().isAuto) {
            // Dispose is skipped when the shared flag says it already happened; deleting the
            // controller and clearing gl30 happen in every non-auto case.
            if (!GameEngineController.getShared().getBoolean("isDispose", false)) {
                GameController.ourInstance().dispose();
            }
            GameController.ourInstance().deleteGameController();
            Gdx.gl30 = null;
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // onDestroy runs however the dialog closes, so these resets are not tied to the close
        // button.
        Map3DActivity.noRestoreBattle = false;
        // The id is boxed, so the object overload of remove is used.
        InvasionController.getInstance().getNotGL30Battle().remove(Integer.valueOf(invasionId));
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).populationChanged();
            ((BaseActivity) context).updateRatingUI();
        }
        // Army views redraw with the casualties.
        UpdatesListener.update(ArmyUnitUpdated.class);
        super.onDestroy();
    }
}
