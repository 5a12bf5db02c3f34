/*
 * Fills the winner-statistics screen with progress toward three victory goals: countries the
 * player has annexed out of all countries, countries that share the player's current religion, and
 * colonies that share it. initData reads each goal's count and total from singleton controllers
 * and passes them to a state-view helper. That helper highlights the message and shows the
 * achieved badge only when the count equals the total. initData runs once after the views are
 * bound in onCreateView, and again, posted to the UI thread, on every resume and day change, so
 * the view fields must be bound before any refresh.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.ReligionController;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Religion;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.Date;

public class StatisticsWinnerFragment extends BaseFragment implements OnDayChanged {

    /**
     * View references bound once in onCreateView and rewritten on each initData pass: one
     * description text and one achieved badge per goal.
     */
    private OpenSansTextView tvDescriptionMilitaryVictory;
    private ImageView imageMilitaryAchieved;

    private ImageView imageReligion;
    private OpenSansTextView tvDescriptionReligionVictoryCountry;
    private ImageView imageReligionAchievedCountry;

    private OpenSansTextView tvDescriptionReligionVictoryColony;
    private ImageView imageReligionAchievedColony;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistics_winner, container, false);

        OpenSansTextView tvHeaderTitleMilitaryVictory = view.findViewById(R.id.tvHeaderTitleMilitaryVictory);
        tvHeaderTitleMilitaryVictory.setText(R.string.title_military_victory);
        tvDescriptionMilitaryVictory = view.findViewById(R.id.tvDescriptionMilitaryVictory);
        imageMilitaryAchieved = view.findViewById(R.id.imageMilitaryAchieved);

        imageReligion = view.findViewById(R.id.imageReligion);
        OpenSansTextView tvHeaderTitleReligionVictory = view.findViewById(R.id.tvHeaderTitleReligionVictory);
        tvHeaderTitleReligionVictory.setText(getResources().getString(R.string.title_religious_victory));
        tvDescriptionReligionVictoryCountry = view.findViewById(R.id.tvDescriptionReligionVictoryCountry);
        imageReligionAchievedCountry = view.findViewById(R.id.imageReligionAchievedCountry);
        tvDescriptionReligionVictoryColony = view.findViewById(R.id.tvDescriptionReligionVictoryColony);
        imageReligionAchievedColony = view.findViewById(R.id.imageReligionAchievedColony);

        initData();
        return view;
    }

    private void initData() {

        // The total counts countries already annexed plus those still in the countries controller,
        // so with 10 annexed and 2 remaining the total is 12, and the goal is met only when the
        // player's annexation count reaches 12.
        int countries = AnnexationController.getInstance().getAnnexedCountries().size()
                + CountriesController.getInstance().getCountries().size();
        int annexedByPlayer = AnnexationController.getInstance().getAnnexedByPlayerAmount();
        String message = String.format(GameEngineController.getString(R.string.title_captured_countries),
                String.valueOf(annexedByPlayer), String.valueOf(countries));
        // When the curent_locale resource is "tr", the alternate helper highlights the text before
        // " ülke" instead of the text after ": "; every other locale, and both religion goals, use
        // setStateView.
        if(GameEngineController.getString(R.string.curent_locale).equals("tr")){
            setTRBugFixStateView(countries, annexedByPlayer, message, tvDescriptionMilitaryVictory, imageMilitaryAchieved);
        } else {
            setStateView(countries, annexedByPlayer, message, tvDescriptionMilitaryVictory, imageMilitaryAchieved);
        }

        Religion religion = ReligionController.getInstance().getReligion();

        // Sets the religion icon before counting; the same Religion value is reused for both
        // religion goals below.
        setIconReligion(religion);

        // the player's own country counts as well
        int annexedCountries = 1;
        // Annexed countries are matched with equals on their religion type, and remaining
        // countries with ==, both against the current religion. Example: with 3 annexed and 5
        // remaining (total 8), the player plus 2 matching annexed and 4 matching remaining gives 7
        // of 9, so the badge stays hidden.
        for (AnnexedCountry annexedCountry : AnnexationController.getInstance().getAnnexedCountries()) {
            if (annexedCountry.getReligionType().equals(religion.getCurrentReligion())) {
                annexedCountries += 1;
            }
        }
        for (Country country : CountriesController.getInstance().getCountries()) {
            if (country.getReligion() == religion.getCurrentReligion()) {
                annexedCountries += 1;
            }
        }

        // The total is countries + 1 to include the player's own country, matching the starting
        // value of 1 in the count.
        message = String.format(getString(R.string.title_countries_confessing_our_religion),
                String.valueOf(annexedCountries), String.valueOf(countries + 1));
        setStateView(countries + 1, annexedCountries, message, tvDescriptionReligionVictoryCountry, imageReligionAchievedCountry);


        // The colony goal reuses both variables; with no colonies both are 0, so the colony goal
        // is shown as achieved.
        countries = ColoniesController.getInstance().getColonies().size();
        annexedCountries = 0;
        for (Colony colony : ColoniesController.getInstance().getColonies()) {
            // Colonies without a religion type are skipped rather than compared, so they count
            // against the goal.
            if (colony.getReligionType() != null && colony.getReligionType().equals(religion.getCurrentReligion())) {
                annexedCountries += 1;
            }
        }

        message = String.format(getString(R.string.title_colonies_confessing_our_religion),
                String.valueOf(annexedCountries), String.valueOf(countries));
        setStateView(countries, annexedCountries, message, tvDescriptionReligionVictoryColony, imageReligionAchievedColony);
    }

    private void setIconReligion(Religion religion) {
        // Only the four listed religions set an icon; any other value leaves whatever drawable
        // imageReligion already had.
        switch (religion.getCurrentReligion()) {
            case PAGANISM:
                imageReligion.setImageDrawable(GameEngineController.getDrawable(R.drawable.ic_religion_paganism));
                break;
            case CHRISTIANITY:
                imageReligion.setImageDrawable(GameEngineController.getDrawable(R.drawable.ic_religion_christianity));
                break;
            case ISLAM:
                imageReligion.setImageDrawable(GameEngineController.getDrawable(R.drawable.ic_religion_islam));
                break;
            case BUDDHISM:
                imageReligion.setImageDrawable(GameEngineController.getDrawable(R.drawable.ic_religion_buddhism));
                break;
        }
    }

    /**
     * Posts initData to the UI thread so callers off that thread, such as day-change callbacks,
     * can trigger it; it relies on the views bound in onCreateView.
     */
    public void refresh() {
        GameEngineController.runOnUiThread(this::initData);
    }

    /**
     * On equality of count and total, the message is rebuilt with its tail bold and colored and
     * the badge is shown; otherwise the plain message is set and the badge is removed from layout
     * with GONE.
     */
    private void setStateView(int all, int own, String message, OpenSansTextView tvDescription, ImageView image) {
        if (all == own) {
            // Masking with 0x00ffffff drops the alpha byte so the color fits an HTML font
            // attribute; for example 0xFF2E7D32 becomes "#2e7d32".
            String colorHex = "#" + Integer.toHexString(GameEngineController.getColor(R.color.colorDarkGreen) & 0x00ffffff);
            // Expects the formatted message to contain ": "; the text before it stays plain, and
            // the segment after it is wrapped by getColoredSpanned and parsed back into styled
            // text by Html.fromHtml.
            String []split = message.split(": ");
            Spanned dialogMessage = Html.fromHtml(getColoredSpanned(split[1], colorHex));
            SpannableStringBuilder ssBuilder = new SpannableStringBuilder().append(split[0]).append(": ").append(dialogMessage);
            tvDescription.setText(ssBuilder);
            image.setVisibility(View.VISIBLE);
        } else {
            tvDescription.setText(message);
            image.setVisibility(View.GONE);
        }
    }

    /**
     * Same outcome as setStateView, but the message is split on the literal " ülke": the part
     * before it is highlighted and the part after it is appended plain, so the message must
     * contain that text.
     */
    private void setTRBugFixStateView(int all, int own, String message, OpenSansTextView tvDescription, ImageView image) {
        if (all == own) {
            String colorHex = "#" + Integer.toHexString(GameEngineController.getColor(R.color.colorDarkGreen) & 0x00ffffff);
            String []split = message.split(" ülke");
            Spanned dialogMessage = Html.fromHtml(getColoredSpanned(split[0], colorHex));
            SpannableStringBuilder ssBuilder = new SpannableStringBuilder().append(dialogMessage).append(" ülke").append(split[1]);
            tvDescription.setText(ssBuilder);
            image.setVisibility(View.VISIBLE);
        } else {
            tvDescription.setText(message);
            image.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps the text in a bold tag inside a font tag whose color attribute is the given hex value,
     * producing a string for Html.fromHtml.
     */
    private String getColoredSpanned(String text, String color) {
        String input = "<font color=%s><b>%s</b></font>";
        return String.format(input, color, text);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDayChanged(Date date) {
        refresh();
    }

}
