/*
 * Shows a country's name, relation level and embassy status for the id passed as "CountryId" in
 * the arguments. onCreateView reads the id and hands it, with the inflated view, to
 * configureViewsWithType. That method finds the three text views and lets getStringsForType fill
 * them from CountriesController and DiplomacyController.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.Locale;

public class DiplomacyCountryInfoDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, "info", R.layout.dialog_diplomacy_country_info, true);

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        Bundle bundle = getArguments();
        // Bundle.getInt returns 0 when the key is absent, so the country with id 0 is looked up in
        // that case.
        int countryId = bundle.getInt("CountryId");
        configureViewsWithType(countryId, view);

        return view;
    }

    /**
     * type is the country id, used as-is for lookups in both controllers.
     */
    public void configureViewsWithType(int type, View v) {
        OpenSansTextView country = v.findViewById(R.id.diplomacyInfoDialogCountry);
        OpenSansTextView relations = v.findViewById(R.id.diplomacyInfoDialogRelations);
        OpenSansTextView embassy = v.findViewById(R.id.diplomacyInfoDialogEmbassy);

        getStringsForType(type, country, relations, embassy);
    }

    private void getStringsForType(int type, OpenSansTextView country, OpenSansTextView relations, OpenSansTextView embassyListButton) {
        Context context = GameEngineController.getContext();
        DiplomacyController diplomacyController = DiplomacyController.getInstance();

        String countryName = GameEngineController.getInstance().getCountriesController()
                .getCountryById(type).getName();
        // The country's name is treated as a string resource name and resolved through ResByName
        // against this app's package.
        country.setText(ResByName.stringByName(countryName, context.getPackageName(), context));

        // The relationship value is mapped to a relation level, lowercased with the English locale
        // so the key does not vary with the device locale, and appended to "diplomacy_relation_".
        // For example, a level printing as NEUTRAL would give the key diplomacy_relation_neutral.
        String relation = ResByName.stringByName("diplomacy_relation_" + diplomacyController.getRelationByRelationLevel(GameEngineController.getInstance().getCountriesController().getCountryById(type).getRelationship()).toString().toLowerCase(Locale.ENGLISH), context.getPackageName(), context);
        String stringRelation = getString(R.string.diplomacy_relation) + ": " + relation;
        relations.setText(stringRelation);

        // Defaults to the lowercased "no" label. The embassy counts as present only when
        // getHasEmbassy is 1 and getEmbassyBuildDays is 0, so an embassy still being built shows
        // as absent.
        String girl = getString(R.string.confirmation_dialog_btn_title_no).toLowerCase();
        if (diplomacyController.getDiplomacyAsset(type).getHasEmbassy() == 1 && diplomacyController.getDiplomacyAsset(type).getEmbassyBuildDays() == 0) {
            girl = getString(R.string.diplomacy_has_embassy);
        }
        embassyListButton.setText(getString(R.string.diplomacy_country_dialog_message_embassy) + " " + girl);
    }

}
