/*
 * Lets the player pay to rename an annexed country, a colony, or their own country or capital.
 * Which of these depends on the arguments: a country id, then a "colonyId" key, then the type
 * value. onCreateView picks the branch, sets the price and the hint, and wires the yes button. The
 * button buys the cost through GemsInstantController; in the purchase callback it writes the name,
 * saves it through the matching repository, broadcasts an update and closes. One input filter,
 * shared by all branches, caps the name at 40 characters and limits the characters allowed. A text
 * watcher enables the yes button only once the name holds a real character.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.enums.ChangePlayerCountryNameType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.interfaces.ColonyUpdated;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.libgdx.core.GdxMap;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.AnnexationRepository;
import com.garvavo.kievanrus.repository.ColonyRepository;
import com.garvavo.kievanrus.repository.PlayerCountryRepository;
import com.garvavo.kievanrus.updated.AnnexedCountryUpdated;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.updated.PlayerCountryNameUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.TextChangedListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

public class ChangePlayerCountryNameDialog extends BaseCloseableDialog implements OnDayChanged, CountryDeleted {

    /**
     * Set only in the player-country branch; the purchase callback reads it to choose between
     * setting the country name and the capital name.
     */
    private ChangePlayerCountryNameType type;

    private ImageView resourceImage;
    private OpenSansTextView costView;
    private OpenSansEditText quantity;
    /**
     * GEMS or NOTHING, decided once when the view is built from the gems balance at that moment;
     * NOTHING makes the yes button raise NOT_GEMS instead of buying.
     */
    private IndustryType selectedType;
    /**
     * Price in gold for annexed countries and colonies, and in gems for the player's own country;
     * it is also the number shown in costView.
     */
    private long changePlayerCountryNameCost = 0;
    /**
     * Stays -1 unless the annexed-country branch runs, so countryDeleted can only match that case.
     */
    private int countryId = -1;

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is closed whenever the fragment pauses, so it never survives backgrounding;
        // the state-loss variant lets the dismissal go through even if state was already saved.
        dismissAllowingStateLoss();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        // The base call can return null; that case, and missing arguments, fall through to
        // dismiss() at the end.
        View view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.drawable.bg_military, R.layout.dialog_player_country_change_name, true);
        if (view != null && bundle != null) {
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
            setTextButton(R.string.confirmation_dialog_btn_title_no, R.string.religion_dialog_btn_title_select);

            costView = view.findViewById(R.id.changeDialogCost);
            quantity = view.findViewById(R.id.quantity);
            resourceImage = view.findViewById(R.id.resourceGoldIcon);
            HighlightController.getInstance().setImageViewListener(resourceImage, OtherResourceType.GOLD.name());

            countryId = BundleUtil.getCountyId(bundle);
            // An id of 0 or more selects the annexed-country branch; the lookup result is used
            // without a null check.
            if (countryId > -1) {
                AnnexedCountry annexedCountry = AnnexationController.getInstance().getAnnexedCountryById(countryId);
                changePlayerCountryNameCost = 500000L;

                configureCostView();
                // The current name is shown as a hint, not as text, so the field starts empty and
                // the yes button starts disabled.
                quantity.setHint(annexedCountry.getName());

                yesButton.setOnClickListener(v -> {
                    // An empty field makes the click do nothing; the name is only written inside
                    // the purchase callback, after the gold is paid.
                    if (quantity.length() > 0) {
                        ResourceCostAdapter resourceAdapter = new ResourceCostAdapter(1);
                        resourceAdapter.addResource(OtherResourceType.GOLD, new BigDecimal(changePlayerCountryNameCost));
                        GemsInstantController.getInstance().buyResourceOnGems(resourceAdapter, () -> {
                            annexedCountry.setCustomName(quantity.getText().toString());
                            new AnnexationRepository().update(annexedCountry);
                            UpdatesListener.update(AnnexedCountryUpdated.class);
                            dismiss();
                        });
                    }
                });
            } else if (bundle.containsKey("colonyId")) {
                // Reached only when no annexed-country id was given.
                Colony colony = ColoniesController.getInstance().getColonyById(bundle.getInt("colonyId"));
                changePlayerCountryNameCost = 100000L;

                configureCostView();
                quantity.setHint(colony.getNameTrans());

                yesButton.setOnClickListener(view1 -> {
                    if (quantity.length() > 0) {
                        ResourceCostAdapter resourceAdapter = new ResourceCostAdapter(1);
                        resourceAdapter.addResource(OtherResourceType.GOLD, new BigDecimal(changePlayerCountryNameCost));
                        GemsInstantController.getInstance().buyResourceOnGems(resourceAdapter, () -> {
                            // The typed text is stored as the local name, while the hint showed
                            // the translated name.
                            colony.setNameLocal(quantity.getText().toString());
                            new ColonyRepository().update(colony);
                            UpdatesListener.update(ColonyUpdated.class);
                            dismiss();
                        });
                    }
                });
            } else {
                // The type string must be an exact constant name, otherwise valueOf throws
                // IllegalArgumentException.
                type = ChangePlayerCountryNameType.valueOf(BundleUtil.getType(bundle));
                final PlayerCountry country = PlayerCountry.getInstance();

                if (type == ChangePlayerCountryNameType.COUNTRY_NAME) {
                    quantity.setHint(country.getResByNameCountry());
                    changePlayerCountryNameCost = 600L;
                } else if (type == ChangePlayerCountryNameType.CAPITAL_NAME) {
                    changePlayerCountryNameCost = 100L;
                    if (country.isCapitalName()) {
                        quantity.setHint(country.getCapitalName());
                    } else {
                        // Without a custom capital name, the hint comes from the constants array
                        // indexed by the country id.
                        quantity.setHint(CountryConstants.capitals[country.getId()]);
                    }
                }

                resourceImage.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        UpdatesListener.onResourceClicked(IndustryType.GEMS, false);
                    }
                });
                // This branch pays in gems, so the gold icon set up earlier is swapped for the
                // gems icon.
                resourceImage.setBackgroundResource(R.drawable.ic_resources_gems);

                // For example, with a cost of 600 and 599 gems the type becomes NOTHING and the
                // cost turns red; with 600 gems it becomes GEMS.
                if (PlayerCountry.getInstance().getGems() >= changePlayerCountryNameCost) {
                    selectedType = IndustryType.GEMS;
                    costView.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorBlack));
                } else {
                    selectedType = IndustryType.NOTHING;
                    costView.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorRed));
                }

                yesButton.setOnClickListener(v -> {
                    if (quantity.length() > 0) {
                        if (selectedType != IndustryType.NOTHING) {
                            ResourceCostAdapter resourceAdapter = new ResourceCostAdapter(1);
                            resourceAdapter.addResource(selectedType, new BigDecimal(changePlayerCountryNameCost));
                            GemsInstantController.getInstance().buyResourceOnGems(resourceAdapter, () -> {
                                if (type == ChangePlayerCountryNameType.COUNTRY_NAME) {
                                    country.setCountryName(quantity.getText().toString());
                                } else if (type == ChangePlayerCountryNameType.CAPITAL_NAME) {
                                    country.setCapitalName(quantity.getText().toString());
                                }
                                new PlayerCountryRepository().update(country);
                                // Stores the new country and capital names as a Crashlytics custom
                                // key, so later crash reports carry them.
                                FirebaseCrashlytics.getInstance().setCustomKey("Имена страны/столицы", country.getCountryName() + "/" + country.getCapitalName());

                                // The GdxMap flag is raised before the update broadcast, so
                                // listeners reacting to the broadcast already see it set.
                                GdxMap.isPlayerCountryNameChanged = true;
                                UpdatesListener.update(PlayerCountryNameUpdated.class);
                                dismiss();
                            });
                        } else {
                            // When the player lacked gems at build time, the purchase is skipped
                            // and the NOT_GEMS event is raised instead.
                            GameEngineController.onEvent(EventType.NOT_GEMS, null);
                        }
                    }
                });
            }
            quantity.removeWatcherCount();
            // Every edit re-runs the check that enables the yes button.
            quantity.addTextChangedListener(new TextChangedListener() {
                @Override
                public void afterTextChanged(Editable s) {
                    updateChangePlayerCountryNameCost();
                }
            });
            quantity.setFilters(new InputFilter[]{
                    (source, start, end, dest, dstart, dend) -> {
                        // inserted is the net number of characters this edit adds. Typing one
                        // character gives 1 - 0 - 0 = 1; replacing a 3-character selection with 1
                        // character gives -2. cut is inserted plus start and is used to trim
                        // source.
                        int inserted = end - start - (dend - dstart);
                        int cut = inserted + start;

                        // Deletions arrive with an empty source and are passed through unchanged.
                        if (source.toString().equals("")) {
                            return source;
                        }
                        // Name length is limited to 40 characters
                        if (dest.toString().length() > 40 - inserted) {
                            // Example: with 40 characters already present, typing one gives 40 >
                            // 39, and substring(0, 1 - 1) is "", so it is dropped. With 39 present
                            // the check fails and the name reaches 40.
                            String temp = source.toString().substring(start, source.toString().length() - cut);
                            return temp;
                        }
                        // If every character of source is in the allowed class, which includes
                        // digits, spaces, hyphens and both apostrophe forms, the input is kept as
                        // typed.
                        if (source.toString().matches("[0-9a-zA-Z\u0430-\u044f\u0410-\u042f\u0490\u0491\u0404\u0454\u0406\u0456\u0407\u0457\u040e\u045e\u00c1\u00e1\u00c2\u00e2\u00c3\u00e3\u00c0\u00e0\u00c7\u00e7\u00c9\u00e9\u00ca\u00ea\u00cd\u00ed\u00d3\u00f3\u00d4\u00f4\u00d5\u00f5\u00da\u00faKWY\u00d1\u00f1\u2019\u00c6\u00e6\u00d8\u00f8\u00c5\u00e5'\u00ce\u00ee\u00db\u00fb\u00c8\u00e8\u00d9\u00f9\u00cb\u00eb\u00cf\u00ef\u00dc\u00fc\u0178\u00ff\u011e\u011f\u0130iI\u0131\u00d6\u00f6\u015e\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u00c4\u00e4\u00df\u0608-\u06ff\u00ec\u00f2\u3190-\u319f\u2e80-\u2ef3\u31c0-\u31e3\u3200-\u32fe\u3300-\u33ff\uf900-\ufa6d\u4e00-\u8fff\u3400-\u380f\u2ee0-\u33f4\u4b65-\u9fcb\ud840\udc00-\ud841\udc0d\ud869\udf9d-\ud86a\ude9d\u30f3\u30ef\u30e9\u30e4\u30de\u30cf\u30ca\u30bf\u30b5\u30ab\u30a2\u30ea\u30df\u30d2\u30cb\u30c1\u30b7\u30ad\u30a4\u30eb\u30e6\u30e0\u30d5\u30cc\u30c4\u30b9\u30af\u30a6\u30ec\u30e1\u30d8\u30cd\u30c6\u30bb\u30b1\u30a8\u30f2\u30ed\u30e8\u30e2\u30db\u30ce\u30c8\u30bd\u30b3\u30aa\u304b\u304d\u304f\u3051\u3053\u3055\u3057\u3059\u305b\u305d\u305f\u3061\u3064\u3066\u3068\u306a\u306b\u306c\u306d\u306e\u306f\u3072\u3075\u3078\u307b\u307e\u307f\u3080\u3081\u3082\u3084\u3086\u3088\u3089\u308a\u308b\u308c\u308d\u308f\u3092\u3093\u304c\u304e\u3050\u3052\u3054\u3056\u3058\u305a\u305c\u305e\u3060\u3062\u3065\u3067\u3069\u3070\u3073\u3076\u3079\u307c\u3071\u3074\u3077\u307a\u307d\u3083\u3085\u3087 -]+")) {
                            return source;
                        }
                        // Otherwise the input is trimmed. A single disallowed character typed at
                        // the caret gives inserted 1 and cut 1, so substring(0, 0) is "" and it is
                        // dropped. An edit that shrinks the text has negative inserted and is
                        // passed through.
                        if (source.toString().length() - inserted >= 0 && inserted >= 0) {
                            String temp = source.toString().substring(start, source.toString().length() - cut);
                            return temp;
                        } else
                            return source;
                    }
            });

            // The French locale groups thousands with a space-like separator, so 500000 displays
            // as 500 000.
            costView.setText(String.format(Locale.FRANCE, "%,d", changePlayerCountryNameCost));
            // Runs once on the still-empty field, which disables the yes button until a name is
            // typed.
            updateChangePlayerCountryNameCost();

            setInputMethodManager(view, R.id.constraint);
            setInputMethodManager(view, R.id.interceptorPeople);

            return view;
        }
        dismiss();
        return null;
    }

    /**
     * Enables the yes button only if the text is non-empty after spaces, both apostrophe forms and
     * hyphens are removed. For example, "- '" leaves nothing and disables it, while "a-b" leaves
     * "ab" and enables it.
     */
    public void updateChangePlayerCountryNameCost() {
        String reg = quantity.getText().toString();
        String regName = reg.replace(" ", "");
        String regName1 = regName.replace("’", "");
        String regName2 = regName1.replace("'", "");
        String regName3 = regName2.replace("-", "");

        if ((quantity.getText().toString()
                .equals("")) || regName3.equals("")) {
            yesButton.setEnabled(false);
        } else {
            yesButton.setEnabled(true);
        }
    }

    @Override
    public void onDayChanged(Date currentDate) {
        if (getActivity() != null && isAdded()) {
            // Runs only while attached, and switches to the UI thread because the method touches a
            // view.
            GameEngineController.runOnUiThread(this::updateChangePlayerCountryNameCost);
        }
    }

    @Override
    public void countryDeleted(int countryId) {
        // Closes only when the deleted country is the annexed country being renamed.
        if (this.countryId == countryId) {
            dismiss();
        }
    }

    private void configureCostView() {
        // Only sets the cost color, black when the player has at least the gold cost and red
        // otherwise; the yes handlers do not read it.
        if (PlayerCountry.getInstance().getHaveResourcesByType(IndustryType.GOLD, new BigDecimal(changePlayerCountryNameCost))) {
            costView.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorBlack));
        } else {
            costView.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorRed));
        }
    }
}
