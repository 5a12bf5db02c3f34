/*
 * Builds a two-column language picker inside a closeable base dialog and reports the chosen
 * language code to a listener. Languages are added in a fixed order, and each item view takes its
 * list index as its id; even indexes fill the left column and odd ones the right. On a tap,
 * getLocaleByIndex turns the id back into a code. The listener is told only when that code differs
 * from the default locale's language, and the dialog closes either way. The list order, the flag
 * switch and the locale switch share one index scheme, so all three must change together.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectLanguageDialog extends BaseCloseableDialog {

    /**
     * May be null; clicks then only close the dialog.
     */
    private OnLanguageChangedListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A null view from the base builder means there is nothing to show, so the dialog closes
        // at once.
        View view = super.onCreateView(inflater, DialogImageType.LARGE_50, R.layout.dialog_select_language, true);
        if (view == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        final LinearLayout leftColumnLayout = view.findViewById(R.id.dialogSelectLanguageLeftColumn);
        LinearLayout rightColumnLayout = view.findViewById(R.id.dialogSelectLanguageRightColumn);

        // The position in this list is the index both switch methods below expect; index 0 falls
        // to their English default.
        List<String> languages = new ArrayList<>();
        languages.add(GameEngineController.getString(R.string.language_en));
        languages.add(GameEngineController.getString(R.string.language_es));
        languages.add(GameEngineController.getString(R.string.language_uk));
        languages.add(GameEngineController.getString(R.string.language_pt));
        languages.add(GameEngineController.getString(R.string.language_fr));
        languages.add(GameEngineController.getString(R.string.language_zh));
        languages.add(GameEngineController.getString(R.string.language_ru));
        languages.add(GameEngineController.getString(R.string.language_tr));
        languages.add(GameEngineController.getString(R.string.language_pl));
        languages.add(GameEngineController.getString(R.string.language_de));
        languages.add(GameEngineController.getString(R.string.language_ar));
        languages.add(GameEngineController.getString(R.string.language_it));
        languages.add(GameEngineController.getString(R.string.language_ja));
        languages.add(GameEngineController.getString(R.string.language_in));

        for (int i = 0; i < languages.size(); i++) {
            String languageTitle = languages.get(i);

            LinearLayout itemView;
            // Even indexes go left and odd ones right, e.g. index 2 (uk) left and index 3 (pt)
            // right, so the two columns read across in list order.
            if (i % 2 == 0) {
                itemView = (LinearLayout) inflater.inflate(R.layout.layout_language_item , leftColumnLayout, false);
                itemView.setGravity(Gravity.START);
                // The id is the only link from a clicked view back to its language.
                itemView.setId(i);

                ImageView flagItemImageView = itemView.findViewById(R.id.languageItemFlagImageView);
                OpenSansTextView languageItemLanguageTextView = itemView.findViewById(R.id.languageItemLanguageTextView);
                flagItemImageView.setImageResource(getResIconFlagByIndex(i));
                languageItemLanguageTextView.setText(languageTitle);

                leftColumnLayout.addView(itemView);
            } else {
                itemView = (LinearLayout) inflater.inflate(R.layout.layout_language_item , rightColumnLayout, false);
                itemView.setGravity(Gravity.END);
                itemView.setId(i);

                ImageView flagItemImageView = itemView.findViewById(R.id.languageItemFlagImageView);
                OpenSansTextView languageItemLanguageTextView = itemView.findViewById(R.id.languageItemLanguageTextView);
                flagItemImageView.setImageResource(getResIconFlagByIndex(i));
                languageItemLanguageTextView.setText(languageTitle);

                rightColumnLayout.addView(itemView);
            }

            itemView.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View itemView1) {
                    if (mListener != null) {
                        // Example: a tap on the item with id 5 gives "zh"; if the default locale
                        // is already "zh", the listener is skipped but the dialog still closes.
                        String newLanguage = getLocaleByIndex(itemView1.getId());
                        if (!newLanguage.equals(Locale.getDefault().getLanguage())) {
                            mListener.onLanguageChanged(newLanguage);
                        }
                    }
                    dismiss();
                }
            });
        }

        // Pad the right column so both columns have the same height
        if (languages.size() % 2 == 1) {
            // With the 14 current entries the count is even, so no blank item is added.
            View viewEmpty = inflater.inflate(R.layout.layout_language_item , rightColumnLayout, false);
            rightColumnLayout.addView(viewEmpty);
        }

        return view;
    }

    public void setListener(OnLanguageChangedListener listener) {
        mListener = listener;
    }

    public interface OnLanguageChangedListener {
        void onLanguageChanged(String language);
    }

    /**
     * Index 0 and any index outside 1–13 get the English flag.
     */
    private int getResIconFlagByIndex(int index) {
        switch (index) {
            case 1: return R.drawable.ic_flag_es;
            case 2: return R.drawable.ic_flag_uk;
            case 3: return R.drawable.ic_flag_pt;
            case 4: return R.drawable.ic_flag_fr;
            case 5: return R.drawable.ic_flag_zh;
            case 6: return R.drawable.ic_flag_ru;
            case 7: return R.drawable.ic_flag_tr;
            case 8: return R.drawable.ic_flag_pl;
            case 9: return R.drawable.ic_flag_de;
            case 10: return R.drawable.ic_flag_ar;
            case 11: return R.drawable.ic_flag_it;
            case 12: return R.drawable.ic_flag_ja;
            case 13: return R.drawable.ic_flag_in;
            default: return R.drawable.ic_flag_en;
        }
    }

    /**
     * Index 0 and any index outside 1–13 return "en", matching the flag default above.
     */
    private String getLocaleByIndex(int index) {
        switch (index) {
            case 1: return "es";
            case 2: return "uk";
            case 3: return "pt";
            case 4: return "fr";
            case 5: return "zh";
            case 6: return "ru";
            case 7: return "tr";
            case 8: return "pl";
            case 9: return "de";
            case 10: return "ar";
            case 11: return "it";
            case 12: return "ja";
            case 13: return "in";
            default: return "en";
        }
    }

}
