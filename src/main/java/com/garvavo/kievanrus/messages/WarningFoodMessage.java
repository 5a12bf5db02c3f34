/*
 * Creates a COMMON warning about the player's own country and draws it as a text line, followed,
 * for food shortages, by a horizontal strip of icons for the deficit products. The constructor
 * picks the message type from whether a deficit string was given and keeps that string in resType.
 * getLayoutWarningFood later splits resType back into names and maps each one to an icon through
 * DomesticBuildingType and IconFactory.
 */
package com.garvavo.kievanrus.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.WariningFoodAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

/**
 * Warning that the population shrinks. With the deficit products, a WARNING_FOOD that lists
 * them; resType holds their names, each followed by "_". Without them, a WARNING_TAXES about
 * tributes too high.
 */
public class WarningFoodMessage extends Message {

    public WarningFoodMessage() {
    }

    public WarningFoodMessage(String deficit) {
        category = MessageCategory.COMMON;
        // A null deficit is the only input that yields WARNING_TAXES; any other string, even one
        // with no valid product names, gives WARNING_FOOD.
        type = deficit == null ? MessageType.WARNING_TAXES : MessageType.WARNING_FOOD;
        date = CalendarController.getInstance().getCurrentDate().getTime();
        countryId = PlayerCountry.getInstance().getId();
        countryName = PlayerCountry.getInstance().getName();
        decision = DecisionType.NONE;
        // Stored unchanged, trailing "_" included; the split in getLayoutWarningFood expects that
        // separator.
        resType = deficit;
    }

    /**
     * Builds the warning and appends it to root, which is returned.
     */
    public View getLayoutWarningFood(LinearLayout root) {
        Context context = GameEngineController.getContext();
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only a bottom margin of 10 dp, unlike the block from createContainer in
        // MessageWithLosses, which has 10 dp above and below.
        lp.setMargins(0, 0, 0, DisplayMetricsHelper.dpToPx(10));
        linearLayout.setLayoutParams(lp);

        // Inflating against the container without attaching lets the root of the XML get
        // LinearLayout params; the view is then added explicitly.
        View view = LayoutInflater.from(context).inflate(R.layout.message_empty_textview, linearLayout, false);
        ((OpenSansTextView) view.findViewById(R.id.infoMessage)).setText(
                type == MessageType.WARNING_FOOD ? R.string.message_warning_food : R.string.message_warning_taxes);
        linearLayout.addView(view);

        // The type, not resType alone, decides whether the strip appears, so a WARNING_TAXES
        // message never shows icons even if resType is set.
        if (type == MessageType.WARNING_FOOD && resType != null) {
            ArrayList<Integer> foodIcons = new ArrayList<>();
            // String.split drops trailing empty strings, so "X_Y_" yields the two names X and Y,
            // not three entries.
            for (String name : resType.split("_")) {
                DomesticBuildingType food = DomesticBuildingType.fromString(name);
                // Names for which fromString returns null add no icon; if none resolve, an empty
                // strip is still added below the text.
                if (food != null) {
                    foodIcons.add(IconFactory.getResourceReport(food));
                }
            }
            RecyclerView foodView = new RecyclerView(context);
            foodView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            foodView.setAdapter(new WariningFoodAdapter(context, foodIcons));
            linearLayout.addView(foodView);
        }

        // The block is appended after root's existing children, and root itself, not the new
        // block, is returned.
        root.addView(linearLayout);
        return root;
    }
}
