/*
 * Asks the player to confirm switching the current big research to another one. The arguments name
 * the target research (confirmType), and the view shows the research now in progress (type): its
 * title, description, icon, ring and progress. Confirming makes the target current through
 * BigResearchController. On each day tick, while attached, the progress is refreshed on the UI
 * thread. The dialog closes itself once no research is running.
 */
package com.garvavo.kievanrus.dialogs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.factories.BigResearchFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.Date;

public class ConfirmationBigResearchDialog extends BaseCloseableDialog implements OnDayChanged {

    private ImageView researchIcon;
    private ImageView researchRing;
    private ProgressBar progressBar;
    private OpenSansTextView progressText;
    private OpenSansTextView researchTitle;
    private OpenSansTextView researchDescription;
    /**
     * The research the player wants to switch to, read from the type argument; only the yes button
     * uses it.
     */
    private BigResearchType confirmType;
    /**
     * The research current when the dialog opened; every displayed value is for this one, not for
     * confirmType.
     */
    private BigResearchType type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.LARGE_62, R.layout.dialog_confirmation_big_research, true);
        if (view != null && bundle != null) {
            setCancelable(true);

            getDialog().setCanceledOnTouchOutside(true);

            setTextButton(R.string.confirmation_dialog_btn_title_no, R.string.confirmation_dialog_btn_title_yes);

            Glide.with(GameEngineController.getContext())
                    .load(R.drawable.ic_research_background)
                    .into(backgroundView);

            // Both values must be read before configureViewsWithType, which uses type at once.
            confirmType = BigResearchType.fromString(BundleUtil.getType(bundle));
            type = PlayerCountry.getInstance().getCurrentResearch();
            configureViewsWithType(view);
        } else {
            dismiss();
            return null;
        }
        return view;
    }

    /**
     * Looks up the views and fills them from type, then wires confirmation. The view lookups must
     * come first, because updateProgress uses progressBar and progressText.
     */
    public void configureViewsWithType(View view) {
        researchTitle = view.findViewById(R.id.researchTitle);
        researchDescription = view.findViewById(R.id.researchDescription);
        progressBar = view.findViewById(R.id.progressBar);
        progressText = view.findViewById(R.id.progressText);
        researchIcon = view.findViewById(R.id.researchIcon);
        researchRing = view.findViewById(R.id.researchRing);

        researchTitle.setText(BigResearchFactory.getTitleText(type));
        researchDescription.setText(BigResearchFactory.getDescriptText(type));

        updateProgress();

        yesButton.setOnClickListener(v -> {
            BigResearchController.getInstance().setCurrentResearch(confirmType);
            dismiss();
        });

        // The icon bitmap is taken from the controller directly rather than derived from type.
        Bitmap bitmapResearch = BigResearchController.getInstance().getBitmapResearch();
        researchIcon.setImageBitmap(bitmapResearch);
        // The ring image is loaded from assets at research/line_background/<ring name>.png, where
        // the ring name comes from the research's Gdx mapping.
        researchRing.setImageBitmap(
                IconFactory.getAssetsBitmap(
                        String.format("research/line_background/%s.png", BigResearchFactory.getRingResearch(
                                BigResearchFactory.getResearchGdx(type)))));
    }

    /**
     * Fills the bar from the controller's percentage for type. If type is still current, the text
     * shows the days left. If no research is running any more, the dialog closes. If another
     * research has become current, the text shows pause.
     */
    public void updateProgress() {
        progressBar.setProgress(BigResearchController.getInstance().getProcentProgress(type));
        if (PlayerCountry.getInstance().getCurrentResearch() == type) {
            progressText.setText(GameEngineController.getContext().getString(R.string.research_days_left,
                    NumberHelp.get(BigResearchController.getInstance().getLeftDays(type))));
        } else if (PlayerCountry.getInstance().getCurrentResearch() == BigResearchType.RESEARCH_NOTHING) {
            dismiss();
        } else {
            progressText.setText(R.string.pause);
        }
    }

    @Override
    public void onDayChanged(Date currentDate) {
        if (getActivity() != null && isAdded()) {
            // Switches to the UI thread because updateProgress touches views and may dismiss.
            GameEngineController.runOnUiThread(this::updateProgress);
        }
    }
}
