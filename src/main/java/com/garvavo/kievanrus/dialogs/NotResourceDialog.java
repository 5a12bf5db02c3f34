/*
 * Offers to cover a resource shortfall with gems, using the cost adapter that
 * GemsInstantController.currentAdapter holds when the view is created, and closes itself if that
 * slot is empty. The ok button shows the gem cost and checks that the player holds that many gems;
 * if so it calls the positive listener and closes, otherwise it raises a NOT_GEMS event. On resume
 * it checks that the country given through setCountryId and setCountryType still qualifies, and
 * closes if not. When the view is destroyed it calls the destroy listener and clears the shared
 * adapter slot.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.interfaces.ConfirmPositive;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.NewsTextView;

import java.math.BigDecimal;
import java.util.Date;

public class NotResourceDialog extends BaseCloseableDialog implements OnDayChanged {

    /**
     * Invoked by the ok button once the player is found to hold enough gems, just before the
     * dialog closes.
     */
    protected ConfirmPositive listener;
    /**
     * Optional; called from onDestroyView when non-null, however the dialog was closed.
     */
    protected ConfirmPositive listenerDestroy;

    /**
     * Values for setCountryType that pick which controller onResume consults; any value other than
     * ANNEXED_COUNTRY or COLONY uses the plain country lookup.
     */
    public static final int COUNTRY = 0;
    public static final int ANNEXED_COUNTRY = 1;
    public static final int COLONY = 2;

    /**
     * -1 means no country is bound, and onResume then skips its check entirely; set it before the
     * dialog resumes.
     */
    private int countryId = -1;
    private int countryType = -1;

    /**
     * Taken from GemsInstantController.currentAdapter rather than created here, so its cost rows
     * are prepared by whoever opens the dialog.
     */
    private ResourceCostAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();

        // Closes the dialog when its target no longer applies, for example when an annexed country
        // is gone or the country no longer exists.
        if (countryId != -1) {
            switch (countryType) {
                case ANNEXED_COUNTRY:
                    if (AnnexationController.getInstance().getAnnexedCountryById(countryId) == null) dismiss();
                    break;
                case COLONY:
                    // For a colony, the dialog closes when the colony's colonizer id differs from
                    // the player's id.
                    if (ColoniesController.getInstance().getColonyById(countryId).getColonizedById() != PlayerCountry.getInstance().getId()) dismiss();
                    break;
                default:
                    if (CountriesController.getInstance().getCountryById(countryId) == null) dismiss();
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (listenerDestroy!= null) {
            listenerDestroy.onPositive();
        }

        // Clears the shared slot, so a later dialog that finds it empty dismisses itself instead
        // of reusing this adapter.
        GemsInstantController.getInstance().currentAdapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A null slot means no costs were prepared, and the else branch closes the dialog and
        // returns no view.
        adapter = GemsInstantController.getInstance().currentAdapter;

        if (adapter != null) {

            View view;

            // More than four cost rows get the taller LARGE_50 frame: 5 rows give LARGE_50 and 4
            // rows give LARGE_40.
            if (adapter.getItemCount() > 4) {
                view = super.onCreateView(inflater, DialogImageType.LARGE_50, R.layout.dialog_not_resource, true);
            } else {
                view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.layout.dialog_not_resource, true);
            }

            // The base class may return no view, so the dialog closes instead of continuing with a
            // null view.
            if (view == null) {
                dismiss();
                return null;
            }

            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);

            NewsTextView okButton = view.findViewById(R.id.okButton);

            // For the Arabic locale string the gem icon tag comes before the number and a bottom
            // padding of margin_4_dp is added; other locales put the number first.
            if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar")) {
                // max(ONE) makes the label show at least 1, so a cost of 0 is displayed as 1,
                // while the click check below uses the unclamped cost.
                okButton.setText(String.format(" [img src=ic_resources_gems/] %s ", NumberHelp.get(adapter.getCostGems().max(BigDecimal.ONE))));
                okButton.setPadding(0,0,0, (int) GameEngineController.getContext().getResources().getDimension(R.dimen.margin_4_dp));
            } else {
                okButton.setText(String.format(" %s [img src=ic_resources_gems/] ", NumberHelp.get(adapter.getCostGems().max(BigDecimal.ONE))));
            }

            okButton.setOnClickListener(v -> {
                // The adapter's gem cost is read at tap time, so it reflects any refresh done
                // since the label was drawn.
                if (PlayerCountry.getInstance().getHaveResourcesByType(IndustryType.GEMS, adapter.getCostGems())) {
                    listener.onPositive();
                    dismiss();
                } else {
                    GameEngineController.onEvent(EventType.NOT_GEMS, null);
                }
            });

            RecyclerView resourceRecView = view.findViewById(R.id.resourceRecView);
            // Binds the shared adapter to this dialog's list and switches it to green text, then
            // refreshes so the rows redraw in that style.
            adapter.setRecyclerView(resourceRecView);
            adapter.setGreenText(true);
            adapter.notifyDataSetChanged();

            return view;
        } else {
            dismiss();
            return null;
        }
    }


    @Override
    public void onDayChanged(Date newDate) {

        // Posted to the UI thread because RecyclerView adapter updates must run there; only the
        // rows are refreshed, not the ok button label set in onCreateView.
        GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    public void setListener(ConfirmPositive listener) {
        this.listener = listener;
    }

    public void setDestroyListener(ConfirmPositive listenerDestroy) {
        this.listenerDestroy = listenerDestroy;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public void setCountryType(int countryType) {
        this.countryType = countryType;
    }
}
