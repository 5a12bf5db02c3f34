package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.CaravanController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.ParleyWarType;
import com.garvavo.kievanrus.models.BaseCountry;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.ParleyTradeItem;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * The terms of a parley, opened from the parley screen for the invasion in the "invasionId" extra.
 * <p>
 * When the player attacks, the enemy asked for talks and offers a tribute; accepting it turns the
 * player's armies back and a parley caravan brings the tribute home. When the player defends, the
 * invader agreed to talk and demands a tribute; paying it (any shortfall in gems) turns its armies
 * back. The tribute is a share of the payer's gold, military and fossil stocks that grows with the
 * other side's power advantage. Refusing ends the talks, unless DIPLOMACY_FOUR_DUSTING_EYES is
 * researched: then the invader is talked into leaving without payment.
 */
public class ParleyTradeOrResultActivity extends BaseActivity {

    private static final BigDecimal MIN_SHARE = new BigDecimal("0.05");
    private static final BigDecimal MAX_SHARE = new BigDecimal("0.5");

    private Invasion invasion;
    private Country enemy;
    private boolean defence;
    private final List<ParleyTradeItem> tribute = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);
        setContentView(R.layout.activity_parley_trade_or_result);

        invasion = InvasionController.getInstance().getInvasionById(getIntent().getIntExtra("invasionId", -1));
        if (invasion == null) {
            finish();
            return;
        }
        defence = invasion.getMilitaryAction() == MilitaryActionType.DEFENCE;
        int enemyId = defence ? invasion.getInvaderCountryId() : invasion.getTargetCountryId();
        enemy = CountriesController.getInstance().getCountryById(enemyId);
        if (enemy == null) {
            finish();
            return;
        }
        KievanLog.main("ParleyTradeOrResultActivity -> onCreate(), invasion " + invasion.getInvasionId());

        ((ImageView) findViewById(R.id.iconCountry)).setImageBitmap(ResByName.countryEmblemById(enemyId));
        String enemyName = ResByName.stringById(enemyId);
        ((OpenSansTextView) findViewById(R.id.countryName)).setText(enemyName);
        ((OpenSansTextView) findViewById(R.id.parleyMessage)).setText(
                getString(defence ? R.string.parley_enemy_demand : R.string.parley_enemy_offer, enemyName));

        // The payer is the player when defending and the enemy when attacking. The advantage is
        // getRatioPowerProcent: positive, up to 1, when the player is stronger.
        // A computer country's stock is brought up to date only when it is involved.
        CountriesController.getInstance().updateCountryResources(enemy);
        BigDecimal advantage = InvasionController.getInstance().getRatioPowerProcent(invasion);
        if (defence) {
            advantage = advantage.negate();
        }
        composeTribute(defence ? PlayerCountry.getInstance() : enemy, advantage.max(MIN_SHARE).min(MAX_SHARE));

        ResourceCostAdapter adapter = new ResourceCostAdapter(this, 1);
        for (ParleyTradeItem item : tribute) {
            adapter.addResource(item.getNameType(), item.getAmmount());
        }
        // A tribute received is shown as a gain.
        adapter.setGreenText(!defence);
        adapter.setRecyclerView((RecyclerView) findViewById(R.id.resourceRecView));
        adapter.notifyDataSetChanged();

        OpenSansButton yesButton = findViewById(R.id.yesButton);
        OpenSansButton noButton = findViewById(R.id.noButton);
        yesButton.setText(R.string.parley_accept);
        noButton.setText(R.string.title_refuse);
        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (defence) {
                    GemsInstantController.getInstance().buyResourceOnGems(adapter, () -> {
                        for (ParleyTradeItem item : tribute) {
                            enemy.addResourcesByType(item.getNameType(), item.getAmmount());
                        }
                        endParley(ParleyWarType.SUCCESS);
                    });
                } else {
                    for (ParleyTradeItem item : tribute) {
                        enemy.decResourcesByType(item.getNameType(), item.getAmmount());
                    }
                    CaravanController.getInstance().createParleyCaravan(enemy.getId(), tribute);
                    endParley(ParleyWarType.SUCCESS);
                }
            }
        });
        noButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (defence && BigResearchController.getInstance().isFinish(BigResearchType.DIPLOMACY_FOUR_DUSTING_EYES)) {
                    // The parley screen shows DustingEyesDialog when it starts again.
                    parleyDustingEyes = true;
                    endParley(ParleyWarType.SUCCESS);
                } else {
                    endParley(ParleyWarType.FAIL);
                }
            }
        });
    }

    /**
     * share of the payer's gold and of each military and fossil stock (gold mines excluded), the
     * goods a parley caravan carries. Amounts are whole units; empty ones are left out.
     */
    private void composeTribute(BaseCountry payer, BigDecimal share) {
        List<Enum> types = new ArrayList<>();
        types.add(OtherResourceType.GOLD);
        for (MilitaryBuildingType type : MilitaryBuildingType.values()) {
            types.add(type);
        }
        for (FossilBuildingType type : FossilBuildingType.getResButGold()) {
            types.add(type);
        }
        for (Enum type : types) {
            BigDecimal amount = payer.getResourcesByType(type).multiply(share).setScale(0, RoundingMode.DOWN);
            if (amount.signum() > 0) {
                tribute.add(new ParleyTradeItem(String.valueOf(type), amount));
            }
        }
    }

    private void endParley(ParleyWarType result) {
        KievanLog.user("ParleyTradeOrResultActivity -> parley " + result + ", invasion " + invasion.getInvasionId());
        InvasionController.getInstance().setResultParley(invasion, result);
        finish();
    }
}
