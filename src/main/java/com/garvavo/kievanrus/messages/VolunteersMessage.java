/*
 * Reports volunteers joining the player's army, shown as a single swordsman row. The constructor
 * stores the swordsman unit's strength (with level and officers) in amount, rounded to a whole
 * number, and the volunteer count from InvasionController in cost; the layout reads both fields
 * with those meanings. getLayout builds a vertical container from an info text, a header and one
 * item row, then appends it to the given message layout.
 */
package com.garvavo.kievanrus.messages;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.RoundingMode;

public class VolunteersMessage extends Message {

    public VolunteersMessage(boolean alliesAskForTroops) {
        // Strength is rounded to a whole number with HALF_UP, so 12.5 becomes 13 and 12.4 becomes
        // 12.
        amount = PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitType.SWORDSMAN).getStrengthWithLevelAndOfficers()
                .setScale(0, RoundingMode.HALF_UP);
        // Here cost holds the number of volunteers, not a price.
        cost = InvasionController.getInstance().countNumberVolunteers();
        category = MessageCategory.COMMON;
        type = MessageType.VOLUNTEERS;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        countryName = PlayerCountry.getInstance().getCountryName();
        decision = DecisionType.NONE;
        countryId = PlayerCountry.getInstance().getId();
    }

    public VolunteersMessage() {
    }

    /**
     * Builds the message content and appends it to messageLayout; it returns messageLayout itself,
     * not the new container.
     */
    public View getLayout(final LinearLayout messageLayout) {
        final Context context = GameEngineController.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout linearLayout = new LinearLayout(context);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Converts 10 dp to pixels for the gap below the container.
        lp.setMargins(0, 0, 0, DisplayMetricsHelper.dpToPx(10));
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(lp);

        // Inflated with no parent, so its layout params are set by hand afterwards: full width, 10
        // dp margins on the left, right and bottom.
        View view = inflater.inflate(R.layout.message_empty_textview, null, false);
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.setMargins(
                DisplayMetricsHelper.dpToPx(10), 0,
                DisplayMetricsHelper.dpToPx(10), DisplayMetricsHelper.dpToPx(10));
        view.setLayoutParams(textViewParams);

        linearLayout.addView(view);

        // The lookup goes through the container, so it only finds the text view because the
        // inflated view was added to it just above.
        OpenSansTextView info = linearLayout.findViewById(R.id.infoMessage);
        info.setText(R.string.title_volunteers_joined_our_army);

        view = inflater.inflate(R.layout.message_spies_succeed_army_header, null, false);
        linearLayout.addView(view);

        LinearLayout item;
        item = (LinearLayout) inflater.inflate(R.layout.message_spies_succeed_army_item, null, false);
        ImageView icon = item.findViewById(R.id.icon);
        // The icon comes from the army unit that IndustryType maps from the swordsman type's
        // string form.
        icon.setImageResource(IconFactory.getResourceAttack(IndustryType.getArmyUnit(String.valueOf(ArmyUnitType.SWORDSMAN))));

        OpenSansTextView number = item.findViewById(R.id.amount);
        number.setText(String.valueOf(cost));
        // The amount cell shows cost, which is the volunteer count, and the power cell shows
        // amount, which is the strength; this matches what the constructor stored in each field.
        NumberHelp.set((OpenSansTextView) item.findViewById(R.id.amount), cost);
        NumberHelp.set((OpenSansTextView) item.findViewById(R.id.power), amount);

        linearLayout.addView(item);
        messageLayout.addView(linearLayout);
        return messageLayout;
    }
}
