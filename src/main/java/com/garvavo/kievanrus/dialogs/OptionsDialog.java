/*
 * Shows an options dialog with a language picker and a music toggle, and passes the user's choices
 * to a listener that the host sets through setListener. onCreateView builds the view through the
 * base class with the "medium" size. configureSpinner then fills the language spinner and
 * preselects the entry for the device's default locale, and configureViews wires the music button.
 * Picking a language compares its code with the current locale and calls onLanguageChanged only
 * when they differ. Clicking the music button calls onMusicOptionClicked and then redraws the
 * button from the stored setting.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.OptionsSpinnerAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.widgets.SpinnerWithHeader;

import java.util.ArrayList;
import java.util.Locale;

public class OptionsDialog extends BaseCloseableDialog {

    private ArrayList<String> languageList;
    /**
     * Receives the language and music events. The selection and click handlers use it without a
     * null check, so setListener must run before the user can pick a different language or tap the
     * music button.
     */
    private OptionsDialogOnClickListener mListener;
    /**
     * Kept as a field so setMusicButtonSelection can restyle it both when the dialog is created
     * and after each click.
     */
    private ImageView musicButton;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class inflates the layout for the given size. A null result means no view was
        // built, so the dialog closes itself and returns no view instead of configuring widgets
        // that do not exist.
        View dialogView = super.onCreateView(inflater, "medium", R.layout.dialog_options, true);

        if (dialogView == null) {
            dismiss();
            return null;
        }

        // Lets a back press or a tap outside the dialog close it.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        configureSpinner(dialogView);
        configureViews(dialogView);

        return dialogView;
    }

    private void configureSpinner(View dialogView) {

        if (dialogView == null) return;

        // The order of this list fixes the positions used by both the preselection switch and the
        // selection handler, so adding or reordering a language means updating both switches. The
        // trailing empty entry sits at position 9 and has a case in neither switch.
        final ArrayList<String> dataList = new ArrayList<>();
        dataList.add(getString(R.string.language_en));
        dataList.add(getString(R.string.language_es));
        dataList.add(getString(R.string.language_uk));
        dataList.add(getString(R.string.language_pt));
        dataList.add(getString(R.string.language_fr));
        dataList.add(getString(R.string.language_zh));
        dataList.add(getString(R.string.language_ru));
        dataList.add(getString(R.string.language_nb));
        dataList.add(getString(R.string.language_tr));
        dataList.add("");

        final OptionsSpinnerAdapter adapter = new OptionsSpinnerAdapter(getContext(), R.layout.spinner_main_item, dataList);

        final SpinnerWithHeader languageSelectionSpinner
                = dialogView.findViewById(R.id.optionsDialogLanguageSpinner);
        languageSelectionSpinner.setAdapter(adapter);
        languageSelectionSpinner.setHeader("");
        // Only the language part of the default locale is compared, so regional variants such as
        // Brazilian Portuguese still give "pt" and map to the same entry.
        String currentLanguage = Locale.getDefault().getLanguage();

        // unknown languages select the trailing empty item
        int index = 9;

        switch (currentLanguage) {
            case "en":
                index = 0;
                break;
            case "es":
                index = 1;
                break;
            case "uk":
                index = 2;
                break;
            case "pt":
                index = 3;
                break;
            case "fr":
                index = 4;
                break;
            case "zh":
                index = 5;
                break;
            case "ru":
                index = 6;
                break;
            case "nb":
                index = 7;
                break;
            case "tr":
                index = 8;
                break;
        }

        // The position comes from the default locale; for example "fr" gives 4, and a language
        // missing from the switch keeps 9.
        languageSelectionSpinner.setSelection(index);

        // Runs on every layout pass of the view tree, so the popup area is recomputed from
        // wherever the spinner currently sits on screen.
        languageSelectionSpinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                languageSelectionSpinner.getGlobalVisibleRect(r);
                // Turns the rect's right and bottom edges from screen coordinates into the space
                // left up to the screen's right and bottom, minus margins of 30 and 430, clamped
                // at zero. For example, on a screen 1080 wide with the spinner ending at 900,
                // right becomes 1080 - 900 - 30 = 150.
                r.right = Math.max(DisplayMetricsHelper.getScreenWidth() - r.right - 30, 0);
                r.bottom = Math.max(DisplayMetricsHelper.getScreenHeight() - r.bottom - 430, 0);
                languageSelectionSpinner.setPopupRect(r);
            }
        });

        languageSelectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                KievanLog.log("OptionsDialog -> onItemSelected() item " + position);
                // The locale is read at selection time, so the comparisons below use whatever
                // language is active at that moment.
                final String currentLanguage = Locale.getDefault().getLanguage();

                // The host context is cast to an Activity, and the adapter update is posted to
                // that Activity's UI thread.
                Activity activity = (Activity) GameEngineController.getContext();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the chosen position lies beyond the adapter's item count, the full
                        // list is loaded back and redrawn. Otherwise the adapter is only told
                        // which position is now current.
                        if (adapter.getItemsCount() < position) {
                            adapter.setItems(dataList);
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.setCurrentTopic(position);
                        }
                        // Choosing the language already in use does nothing; for example, picking
                        // English while the locale is "en" never calls the listener. Position 9
                        // has no case and is ignored.
                        switch (position) {
                            case 0:
                                if (!currentLanguage.equals("en")) {
                                    mListener.onLanguageChanged("en");
                                }
                                break;
                            case 1:
                                if (!currentLanguage.equals("es")) {
                                    mListener.onLanguageChanged("es");
                                }
                                break;
                            case 2:
                                if (!currentLanguage.equals("uk")) {
                                    mListener.onLanguageChanged("uk");
                                }
                                break;
                            case 3:
                                if (!currentLanguage.equals("pt")) {
                                    mListener.onLanguageChanged("pt");
                                }
                                break;
                            case 4:
                                if (!currentLanguage.equals("fr")) {
                                    mListener.onLanguageChanged("fr");
                                }
                                break;
                            case 5:
                                if (!currentLanguage.equals("zh")) {
                                    mListener.onLanguageChanged("zh");
                                }
                                break;
                            case 6:
                                if (!currentLanguage.equals("ru")) {
                                    mListener.onLanguageChanged("ru");
                                }
                                break;
                            case 7:
                                if (!currentLanguage.equals("nb")) {
                                    mListener.onLanguageChanged("nb");
                                }
                                break;
                            case 8:
                                if (!currentLanguage.equals("tr")) {
                                    mListener.onLanguageChanged("tr");
                                }
                                break;
                        }
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

    }

    private void configureViews(View dialogView) {

        musicButton = dialogView.findViewById(R.id.optionsDialogMusic);
        // Gives the button its initial look before any click.
        setMusicButtonSelection();

        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs first and the button is then restyled from
                // UserSettingsController, so its look follows the stored setting rather than a
                // local toggle.
                mListener.onMusicOptionClicked();
                setMusicButtonSelection();
            }
        });
    }

    private void setMusicButtonSelection() {
        // Full opacity means music is on; an alpha of 0.7 dims the button when music is off.
        if (UserSettingsController.isPlayMusic()) {
            musicButton.setAlpha(1f);
        } else {
            musicButton.setAlpha(0.7f);
        }
    }


    public void setListener(OptionsDialogOnClickListener listener) {
        mListener = listener;
    }

    public interface OptionsDialogOnClickListener {
        void onLanguageChanged(String newLangugae);
        void onMusicOptionClicked();
    }
}
