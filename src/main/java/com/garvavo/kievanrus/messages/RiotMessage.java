/*
 * Fills a riot report with three losses, each shown negative beside a square icon sized from
 * screen metrics: budget from cost, population from dead, and rating from amount.
 */
package com.garvavo.kievanrus.messages;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

public class RiotMessage extends Message {

    @Override
    public void manageLayout(LinearLayout itemLayout, MessagesAdapter adapter) {
        // The icon side is the phGems metrics bottom divided by 1.5 and truncated, e.g. bottom 90
        // gives 60 and bottom 100 gives 66.
        int height = BigDecimal.valueOf(GameEngineController.getDisplayMetrics().getMetrics("phGems").bottom / 1.5).intValue();
        // One params object is shared by all three images, giving each the same square size.
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(height, height);
        ImageView populationImage = itemLayout.findViewById(R.id.populationImage);
        ImageView budgetImage = itemLayout.findViewById(R.id.budgetImage);
        ImageView ratingImage = itemLayout.findViewById(R.id.ratingImage);
        populationImage.setLayoutParams(imageLayoutParams);
        budgetImage.setLayoutParams(imageLayoutParams);
        ratingImage.setLayoutParams(imageLayoutParams);

        OpenSansTextView population = itemLayout.findViewById(R.id.population);
        OpenSansTextView budget = itemLayout.findViewById(R.id.budget);
        OpenSansTextView rating = itemLayout.findViewById(R.id.rating);
        // When the locale string is "ar", the minus sign goes after the number instead of before,
        // e.g. "500-" rather than "-500".
        if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar")) {
            budget.setText(String.format("%s-", NumberHelp.get(cost)));
            population.setText(String.format("%s-", NumberHelp.get(new BigDecimal(dead))));
            // Rating prints amount as is, without NumberHelp formatting.
            rating.setText(String.format("%s-", amount));
        } else {
            budget.setText(String.format("-%s", NumberHelp.get(cost)));
            population.setText(String.format("-%s", NumberHelp.get(new BigDecimal(dead))));
            rating.setText(String.format("-%s", amount));
        }
    }
}
