/*
 * Shows the drill menu for army unit types in a three-column grid and reacts to taps on units and
 * on their info buttons. A warship tap without sea access only shows a sea-access message. Any
 * other unit tap sends a DRILL event only when the drill level controller's getEndDate for that
 * type returns an empty string. Info taps send an info event with the drill-level message, titled
 * for the unit type. Resume and army updates redraw every item.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.DraftDrillAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.ArmyUnitUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;

public class DraftDrillFragment extends BaseFragment
        implements DraftDrillAdapter.DrillMenuOnClickListener, ArmyUnitUpdated {

    private DraftDrillAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.emptyRecView);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);

        // Positions 0 and 7 span the full row, so positions 1 to 6 fill two rows of three between
        // them.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (position == 0 || position == 7) ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DraftDrillAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);

        HighlightController.getInstance().uiLoaded((ViewGroup) rootView);

        return rootView;
    }

    @Override
    public void onUnitClicked(ArmyUnitType type) {
        KievanLog.user("DrillFragment -> unit clicked - " + type);
        // The sea-access check runs first, so a warship without sea access never reaches the drill
        // event, whatever its end date.
        if (type == ArmyUnitType.WARSHIP && !PlayerCountry.getInstance().isSeaAccess()) {
            GameEngineController.onEvent(EventType.BASE_INFO,
                    new BundleUtil().mes(R.string.countries_sea_access).get());
        } else if (GameEngineController.getInstance().getDrillLevelController().getEndDate(type)
                .equals("")) {
            showDrillDialog(type);
        }
    }

    @Override
    public void onInfoClicked(ArmyUnitType type) {
        KievanLog.user("DrillFragment -> info clicked - " + type);
        GameEngineController.onEvent(EventType.EVENT_INFO,
                new BundleUtil().mes(R.string.drill_level_info_message_percent)
                        .title(StringsFactory.getDraftTitle(type)).get());
    }

    /**
     * Sends DRILL with the unit type's enum name; this method shows nothing itself.
     */
    private void showDrillDialog(ArmyUnitType type) {
        GameEngineController.onEvent(EventType.DRILL, new BundleUtil().type(type.name()).get());
    }

    @Override
    public void onResume() {
        super.onResume();
        armyUnitLevelUpdated();
    }

    @Override
    public void armyUnitUpdated() {
        GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    /**
     * Same refresh as armyUnitUpdated, but skipped when called before onCreateView has created the
     * adapter.
     */
    public void armyUnitLevelUpdated() {
        if (adapter != null) {
            GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }
}
