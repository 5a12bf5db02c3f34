package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.ParleyTradeOrResultActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.ParleyDialogType;
import com.garvavo.kievanrus.enums.ParleyWarType;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.List;

/**
 * Rows of the parley screen, one per invasion: the enemy, the battle date and the power
 * difference, with a parley button. Null entries are empty slots that keep the two tabs the same
 * length.
 * <p>
 * On the attack tab the enemy asked for talks, so the button opens its offer. On the defence tab
 * the invader first decides whether to talk: an angry country refuses the audience, and
 * InvasionController.getLuckyChance decides whether it negotiates; if it does, its demand opens.
 */
public class ParleyWarAdapter extends RecyclerView.Adapter<ParleyWarAdapter.ViewHolder> {

    private final Context context;
    private final LayoutInflater mInflater;
    private List<Invasion> invasions;
    private final OnParleyListener mListener;

    /**
     * Told the outcome of a parley that ended on this screen.
     */
    public interface OnParleyListener {
        void parleyResult(Invasion invasion, ParleyDialogType parleyDialogType);
    }

    public ParleyWarAdapter(Context context, List<Invasion> invasions, OnParleyListener listener) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.invasions = invasions;
        this.mListener = listener;
    }

    public void updateInvasionList(List<Invasion> invasions) {
        this.invasions = invasions;
    }

    /**
     * An invasion whose battle has just been fought can no longer be talked about: when it is on
     * the list, the listener is told with ALREADY.
     */
    public void haveInvasionAlready(Invasion invasion) {
        if (invasion == null) {
            return;
        }
        for (Invasion item : invasions) {
            if (item != null && item.getInvasionId() == invasion.getInvasionId()) {
                GameEngineController.runOnUiThread(() -> mListener.parleyResult(invasion, ParleyDialogType.ALREADY));
                return;
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.rv_item_parley_war, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Invasion invasion = invasions.get(position);
        // An empty slot keeps its height but shows nothing.
        holder.itemView.setVisibility(invasion == null ? View.INVISIBLE : View.VISIBLE);
        if (invasion == null) {
            return;
        }
        final boolean defence = invasion.getMilitaryAction() == MilitaryActionType.DEFENCE;
        final int enemyId = defence ? invasion.getInvaderCountryId() : invasion.getTargetCountryId();

        holder.iconCountry.setImageBitmap(ResByName.countryEmblemById(enemyId));
        holder.countryName.setText(ResByName.stringById(enemyId));
        // The battle date, then the player's power advantage in percent, e.g. "-35%".
        holder.parleyInfo.setText(CalendarController.getInstance().getFormatTime(invasion.getDaysLeft())
                + "\n" + NumberHelp.get(InvasionController.getInstance().getProcentPowerInvasion(invasion)) + "%");

        holder.parleyButton.setText(R.string.parley_offer);
        holder.parleyButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (defence) {
                    startDefenceParley(invasion);
                } else {
                    openParley(invasion);
                }
            }
        });
    }

    private void startDefenceParley(Invasion invasion) {
        InvasionController invasionController = InvasionController.getInstance();
        if (DiplomacyController.getInstance().getDiplomacyAsset(invasion.getInvaderCountryId()).isAngryCountry()) {
            KievanLog.user("ParleyWarAdapter -> audience denied by " + invasion.getInvaderCountryId());
            mListener.parleyResult(invasion, ParleyDialogType.AUDIENCE_DENIED);
        } else if (invasionController.getLuckyChance(invasion)) {
            openParley(invasion);
        } else {
            KievanLog.user("ParleyWarAdapter -> negotiations denied by " + invasion.getInvaderCountryId());
            invasionController.setResultParley(invasion, ParleyWarType.FAIL);
            mListener.parleyResult(invasion, ParleyDialogType.NEGOTIATIONS_DENIED);
        }
    }

    private void openParley(Invasion invasion) {
        Intent intent = new Intent(context, ParleyTradeOrResultActivity.class);
        intent.putExtra("invasionId", invasion.getInvasionId());
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return invasions.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iconCountry;
        OpenSansTextView countryName;
        OpenSansTextView parleyInfo;
        OpenSansButton parleyButton;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            iconCountry = itemView.findViewById(R.id.iconCountry);
            countryName = itemView.findViewById(R.id.countryName);
            parleyInfo = itemView.findViewById(R.id.parleyInfo);
            parleyButton = itemView.findViewById(R.id.parleyButton);
        }
    }
}
