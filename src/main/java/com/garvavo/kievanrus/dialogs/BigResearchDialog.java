/*
 * Shows one big research item, named by the type in the fragment arguments. It displays the item's
 * title, description, ring and icon images, progress, remaining days, gem price for finishing
 * instantly and a status line. The build button starts, pauses or resumes that research, or raises
 * a confirmation event when another research is running, and then closes the dialog. The instant
 * button pays gems and completes the research in place. updateProgress refreshes every
 * progress-dependent view, at first build, after an instant finish and on each day change reported
 * through OnDayChanged.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.factories.BigResearchFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.Date;

public class BigResearchDialog extends BaseCloseableDialog implements OnDayChanged {

    /**
     * Parsed from the arguments in onCreateView; every later method reads it, so it must be set
     * before configureViewsWithType runs.
     */
    private BigResearchType type;
    private ImageView iconStatus;


    private LinearLayout buildInstantLayout;
    private OpenSansButton buildButton;
    private ProgressBar progressBar;
    private OpenSansTextView researchTitle;
    private OpenSansTextView researchDescription;
    private OpenSansTextView titleRequirements;
    private OpenSansTextView progressText;
    private OpenSansTextView requirements;
    private NewsTextView instantGems;
    private ImageView researchIcon;
    private ImageView researchRing;
    private OpenSansTextView researchStatus;
    /**
     * Used only for gem-cost calculations from remaining days; it is created before the first
     * updateProgress, which needs it.
     */
    private ResourceCostAdapter adapter;
    private View requirementsBalance;
    private View titleRequirementsBalance;
    private View instantBlock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The shell uses the LARGE_62 frame and is closable.
        View v = super.onCreateView(
                inflater, DialogImageType.LARGE_62, R.layout.dialog_big_research, true
        );

        // A missing view or missing arguments close the dialog at once and return no view.
        if (v != null && args != null) {
            // This dialog, unlike the base default, can be cancelled by back or by tapping
            // outside.
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);

            Glide.with(
                    GameEngineController.getContext()
            ).load(R.drawable.ic_research_background)
             .into(backgroundView);


            type = BigResearchType.fromString(BundleUtil.getType(args));

            configureViewsWithType(v);
        } else {
            dismiss();
            return null;
        }

        return v;
    }


    public void configureViewsWithType(View v) {

        researchTitle = v.findViewById(R.id.researchTitle);
        researchDescription = v.findViewById(R.id.researchDescription);
        progressBar = v.findViewById(R.id.progressBar);
        progressText = v.findViewById(R.id.progressText);
        buildButton = v.findViewById(R.id.buildButton);
        // The initial label is set here, and updateProgress may replace it with pause or continue.
        buildButton.setText(R.string.research_research);
        buildInstantLayout = v.findViewById(R.id.buildInstantLayout);
        instantBlock = v.findViewById(R.id.instantBlock);
        requirements = v.findViewById(R.id.requirements);
        titleRequirements = v.findViewById(R.id.titleRequirements);
        researchIcon = v.findViewById(R.id.researchIcon);
        researchRing = v.findViewById(R.id.researchRing);
        iconStatus = v.findViewById(R.id.iconStatus);
        researchStatus = v.findViewById(R.id.researchStatus);
        instantGems = v.findViewById(R.id.instantGems);


        requirementsBalance = v.findViewById(R.id.requirementsBalance);
        titleRequirementsBalance = v.findViewById(R.id.titleRequirementsBalance);

        researchTitle.setText(BigResearchFactory.getTitleText(type));
        researchDescription.setText(BigResearchFactory.getDescriptText(type));

        // Must exist before updateProgress below, which calls the adapter's text cost method.
        adapter = new ResourceCostAdapter(GameEngineController.getContext());

        // When the requirement type is RESEARCH_NOTHING, the requirements text and both of its
        // titles are hidden.
        if (BigResearchFactory.getRequirementsType(type)
            == BigResearchType.RESEARCH_NOTHING) {
            requirements.setVisibility(View.GONE);
            titleRequirementsBalance.setVisibility(View.GONE);
            titleRequirements.setVisibility(View.GONE);
        }

        // Runs only after every view field and the adapter are bound, since it writes to all of
        // them.
        updateProgress();

        // A finished research just closes the dialog. If a different research is running,
        // CONFIRM_BIG_RESEARCH_DIALOG is raised with this type's name; for example, with X running
        // and this dialog showing Y, the event carries Y. Otherwise the click toggles: this type
        // becomes current, or RESEARCH_NOTHING if it already was. Every path ends in dismiss.
        buildButton.setOnClickListener(__ -> {
            if (!BigResearchController.getInstance().isFinish(type)) {
                if (PlayerCountry.getInstance().getCurrentResearch() != type &&
                    PlayerCountry.getInstance().getCurrentResearch()
                            != BigResearchType.RESEARCH_NOTHING) {
                    GameEngineController.onEvent(
                        EventType.CONFIRM_BIG_RESEARCH_DIALOG,
                        new BundleUtil().type(type.name()).get()
                    );
                } else {
                    if (PlayerCountry.getInstance().getCurrentResearch() == type) {
                        BigResearchController.getInstance()
                            .setCurrentResearch(BigResearchType.RESEARCH_NOTHING);
                    } else {
                        BigResearchController.getInstance().setCurrentResearch(type);
                    }
                }
            }
            dismiss();
        });

        // The gem price is computed from the remaining days; after payment the research is
        // finished through endZeroDay and the views refresh without closing the dialog.
        buildInstantLayout.setOnClickListener(__ -> GemsInstantController
            .getInstance()
            .instantOnGems(
                adapter.getCostGems(
                    new BigDecimal(
                        BigResearchController.getInstance().getLeftDays(type)
                    )
                ),
                () -> {
                    BigResearchController.getInstance().endZeroDay(type);
                    updateProgress();
                }
        ));

        // The ring image is read from an asset path built from the research's ring name.
        researchRing.setImageBitmap(
                IconFactory.getAssetsBitmap(
                    String.format(
                     "research/line_background/%s.png",
                     BigResearchFactory.getRingResearch(BigResearchFactory.getResearchGdx(type))
                    )
                )
        );

        // An empty frame list from the controller closes the dialog instead of setting the icon.
        if (BigResearchController.getInstance().getBitmapFrame().size() == 0) {
            dismiss();
        } else {
            researchIcon.setImageBitmap(
                BigResearchFactory.getPartResearch(type)
            );
        }

    }

    public void updateProgress() {
        // The bar takes the controller's percentage directly.
        progressBar.setProgress(
                BigResearchController.getInstance().getProcentProgress(type));
        // The days text and the gem price both come from the same remaining-day count.
        progressText.setText(
                GameEngineController
                    .getContext()
                    .getString(
                        R.string.production_info_title_days,
                        NumberHelp.get(Integer.valueOf(BigResearchController.getInstance().getLeftDays(type)))
                    )
        );
        instantGems.setText(
                adapter.getTextCostGems(
                        new BigDecimal(BigResearchController.getInstance().getLeftDays(type))
                )
        );
        requirements.setText(
                BigResearchFactory.getRequirementsText(type)
        );

        Resources resources = GameEngineController.getContext().getResources();

        // Exactly one status applies, checked in order: finished, requirements not met, then open.
        // The finished state hides the instant block, progress bar and days text but leaves the
        // buttons' enabled state unchanged.
        if (BigResearchController.getInstance().isFinish(type)) {
            instantBlock.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            researchStatus.setVisibility(View.VISIBLE);
            researchStatus.setText(R.string.research_completed);
            iconStatus.setImageResource(R.drawable.ic_research_completed);
            researchStatus.setTextColor(
                    resources.getColor(R.color.research_completed)
            );
        } else if (BigResearchFactory.isRequirementsDisable(type)) {
            // Unmet requirements disable both the build and the instant buttons.
            buildButton.setEnabled(false);
            buildInstantLayout.setEnabled(false);
            researchStatus.setText(R.string.research_unavailable);
            iconStatus.setImageResource(R.drawable.ic_research_unavailable);
            researchStatus.setTextColor(
                    resources.getColor(R.color.research_unavailable)
            );
        } else {
            buildButton.setEnabled(true);
            buildInstantLayout.setEnabled(true);

            // The research currently running shows the pause label and the requirements balance
            // and hides the status line.
            if (PlayerCountry.getInstance().getCurrentResearch() == type) {
                buildButton.setText(R.string.pause);
                requirementsBalance.setVisibility(View.VISIBLE);
                researchStatus.setVisibility(View.GONE);
            } else {
                requirementsBalance.setVisibility(View.GONE);
                researchStatus.setVisibility(View.VISIBLE);
                // A getDays value of 0 shows the research label with the available status, and any
                // other value shows continue with the paused status.
                if (BigResearchController.getInstance().getDays(type) == 0) {
                    buildButton.setText(R.string.research_research);
                    researchStatus.setText(R.string.research_available);
                    iconStatus.setImageResource(R.drawable.ic_research_available);
                    researchStatus.setTextColor(
                            resources.getColor(R.color.research_available)
                    );
                } else {
                    buildButton.setText(R.string.research_continue);
                    researchStatus.setText(R.string.research_paused);
                    iconStatus.setImageResource(R.drawable.ic_research_paused);
                    researchStatus.setTextColor(
                            resources.getColor(R.color.research_paused)
                    );
                }
            }
        }
    }

    @Override
    public void onDayChanged(Date time) {
        // The refresh is posted to the UI thread and skipped when the fragment has no activity or
        // is not added, since updateProgress writes to views.
        if (getActivity() != null && isAdded()) {
            GameEngineController.runOnUiThread(this::updateProgress);
        }
    }
}
