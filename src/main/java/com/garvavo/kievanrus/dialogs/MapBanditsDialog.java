/*
 * Shows a map dialog for one bandit group, either robbers or one of the pirate kinds, and lets the
 * player attack it. onCreateView reads the group's type name and id from the arguments, picks the
 * header art and builds the base closeable dialog. It then calls configureViewsWithType, which
 * fills in the name, the influence lines, the reward icons, both emblems and a bar comparing the
 * player's forces with the group's. The type and id are kept in fields because the info-button and
 * attack-button listeners read them later, after the view is built. Pressing attack reports
 * missing sea access, raises an attack event or does neither, and the dialog closes in each of
 * those cases.
 */
package com.garvavo.kievanrus.dialogs;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.BanditsController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.models.Bandits;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;

public class MapBanditsDialog extends BaseCloseableDialog {

    /**
     * Group id, read from the arguments' county-id slot. It is used to look up the group, its
     * emblem and its potential, and it is sent with the attack event.
     */
    private int mBanditsId;

    /**
     * Group kind parsed from the arguments. It selects the header art, the info message, the
     * influence and reward rows, the ratio label and whether the sea-access check applies.
     */
    private BanditType mType;
    /**
     * Header art passed to the base dialog: ROBBERS for robbers and PIRATES for every other kind.
     */
    private DialogImageType dialogImageType;

    public MapBanditsDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments there is no type or id to show, so the dialog closes before any view
        // is built.
        Bundle args = getArguments();
        if (args == null) {
            dismiss();
            return null;
        }

        // valueOf needs the exact constant name; a name that matches no constant throws
        // IllegalArgumentException.
        mType = BanditType.valueOf(BundleUtil.getType(args));
        mBanditsId = BundleUtil.getCountyId(args);

        if (mType.equals(BanditType.ROBBERS)){
            dialogImageType = DialogImageType.ROBBERS;
        } else
            dialogImageType = DialogImageType.PIRATES;

        // The base class inflates the layout under the chosen art. A null result leaves nothing to
        // configure, so the dialog closes.
        View view = super.onCreateView(inflater, dialogImageType, R.layout.dialog_map_bandits, true);
        if(view == null){
            dismiss();
            return null;
        }
        getDialog().setCanceledOnTouchOutside(true);

        // The info button explains the group's effect: robbers get the income-and-rating message
        // and every other kind gets the pirate-fleet message.
        setInfoButtonListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (mType.equals(BanditType.ROBBERS)) {
                    GameEngineController.onEvent(EventType.BASE_INFO,
                            new BundleUtil().mes(R.string.message_robbers_negatively_affect_income_and_rating).gravity().get()
                    );
                } else {
                    GameEngineController.onEvent(EventType.BASE_INFO,
                            new BundleUtil().mes(R.string.message_former_naval_officers_formed_pirate_fleet).gravity().get()
                    );
                }
            }
        });

        // Needs the inflated view and both fields set above, because the group is looked up by
        // mType and mBanditsId.
        configureViewsWithType(view);
        view.findViewById(R.id.hideView).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                dismiss();
            }
        });

        setTextButton(R.string.war_end_dialog_btn_title_dismiss, R.string.attack_dialog_btn_title_attack);
        setImages(view);

        return view;
    }

    /**
     * Loads the two scroll backgrounds through Glide at their source size instead of scaling them
     * to the target views, using the application context for the requests.
     */
    private void setImages(View view) {
        Glide.with(getActivity().getApplicationContext())
                .load(R.drawable.bg_dialog_map_bottom_scroll)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .into((ImageView) view.findViewById(R.id.backgroundUp));

        Glide.with(getActivity().getApplicationContext())
                .load(R.drawable.bg_dialog_map_bottom_under)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .into((ImageView) view.findViewById(R.id.backgroundUnder));
    }

    /**
     * Fills every per-type part of the dialog and wires the attack button. It relies on mType and
     * mBanditsId already being set.
     */
    public void configureViewsWithType(View view) {
        OpenSansTextView tvBanditsName = view.findViewById(R.id.tvBanditsName);
        tvBanditsName.setText(BanditsController.getInstance().getBanditsNameByType(mType));

        ViewGroup.MarginLayoutParams viewLayoutParams = (ViewGroup.MarginLayoutParams) tvBanditsName.getLayoutParams();
        // The helper instance is used only for the shared emblem-frame bitmap further down; screen
        // height comes from static calls.
        DisplayMetricsHelper displayMetricsHelper = GameEngineController.getDisplayMetrics();
        // The name row's height and bottom margin scale with screen height: on a 1920-pixel-tall
        // screen they are 120 and 25 (1920 / 75 truncated).
        viewLayoutParams.height = DisplayMetricsHelper.getScreenHeight() / 16;
        viewLayoutParams.bottomMargin = DisplayMetricsHelper.getScreenHeight() / 75;

        OpenSansTextView tvInfluenceOne = view.findViewById(R.id.tvInfluenceOne);

        Bandits specificBandits = BanditsController.getInstance().getBanditsById(this.mBanditsId);
        // Because && binds tighter than ||, robbers always get the red negative lines, and near or
        // far pirates get them only when the group has influence. A pirate fraternity, or pirates
        // without influence, take the else branch.
        if ((mType.equals(BanditType.PIRATES_NEAR) || mType.equals(BanditType.PIRATES_FAR))
                && BanditsController.getInstance().checkIfSpecificBanditsHaveInfluence(specificBandits)
                || mType.equals(BanditType.ROBBERS)) {
            OpenSansTextView tvInfluenceTwo = view.findViewById(R.id.tvInfluenceTwo);

            String textOne = GameEngineController.getContext().getString(R.string.bandits_title_downgrade_budget_growth);
            tvInfluenceOne.setTextColor(Color.RED);
            tvInfluenceOne.setText(textOne);

            String textTwo = GameEngineController.getContext().getString(R.string.bandits_title_downgrade_rating);
            tvInfluenceTwo.setTextColor(Color.RED);
            tvInfluenceTwo.setText(textTwo);

            GameEngineController.editTextViewForMultiLines(tvInfluenceTwo);
        } else {
            // No effect: one neutral line with a thumbs-up icon is shown, and the second text and
            // icon are removed from the layout.
            ImageView ivInfluenceOne = view.findViewById(R.id.ivInfluenceOne);
            String text = GameEngineController.getContext().getString(R.string.bandits_title_none);
            tvInfluenceOne.setText(text);
            ivInfluenceOne.setImageResource(R.drawable.ic_thumb_up_circle);

            View tvInfluenceTwo = view.findViewById(R.id.tvInfluenceTwo);
            tvInfluenceTwo.setVisibility(View.GONE);
            View ivInfluenceTwo = view.findViewById(R.id.ivInfluenceTwo);
            ivInfluenceTwo.setVisibility(View.GONE);
        }

        ImageView ivRewardOne = view.findViewById(R.id.ivRewardOne);
        ImageView ivRewardTwo = view.findViewById(R.id.ivRewardTwo);
        ImageView ivRewardThree = view.findViewById(R.id.ivRewardThree);
        ImageView ivRewardFour = view.findViewById(R.id.ivRewardFour);

        ImageView icRewardCircleOne = view.findViewById(R.id.icRewardCircleOne);
        ImageView icRewardCircleTwo = view.findViewById(R.id.icRewardCircleTwo);
        ImageView icRewardCircleThree = view.findViewById(R.id.icRewardCircleThree);
        ImageView icRewardCircleFour = view.findViewById(R.id.icRewardCircleFour);

        // Near and far pirates keep the layout's first three reward icons. Robbers swap the first
        // icon for a helmet. In both of these cases the fourth slot is hidden. The fraternity
        // replaces all four icons and their circle badges instead.
        switch (mType) {
            case PIRATES_FAR:
            case PIRATES_NEAR:
                ivRewardFour.setVisibility(View.GONE);
                view.findViewById(R.id.icRewardCircleFour).setVisibility(View.GONE);
                break;
            case ROBBERS:
                ivRewardOne.setImageResource(R.drawable.ic_report_helmet);
                icRewardCircleFour.setVisibility(View.GONE);
                ivRewardFour.setVisibility(View.GONE);
                break;
            case PIRATE_FRATERNITY:
                ivRewardOne.setImageResource(R.drawable.ic_report_ship);
                ivRewardTwo.setImageResource(R.drawable.ic_report_gold);
                ivRewardThree.setImageResource(R.drawable.ic_report_gems);
                ivRewardFour.setImageResource(R.drawable.ic_report_cubes);

                icRewardCircleOne.setImageResource(R.drawable.ic_circle_check_mark);
                icRewardCircleTwo.setImageResource(R.drawable.ic_circle_check_mark);
                icRewardCircleThree.setImageResource(R.drawable.ic_circle_check_mark);
                icRewardCircleFour.setImageResource(R.drawable.ic_circle_cube);
                break;
        }

        ImageView ivCountryEmblemBackground = view.findViewById(R.id.countryEmblemBackground);
        ImageView ivEnemyEmblemBackground = view.findViewById(R.id.enemyEmblemBackground);
        // Both emblem frames draw the same bitmap, fetched by name from the display-metrics
        // helper.
        ivCountryEmblemBackground.setBackground(new BitmapDrawable(getResources(), displayMetricsHelper.getBitmap("icMapEmblem")));
        ivEnemyEmblemBackground.setBackground(new BitmapDrawable(getResources(), displayMetricsHelper.getBitmap("icMapEmblem")));

        ImageView ivCountryEmblem = view.findViewById(R.id.countryEmblem);
        ivCountryEmblem.setImageBitmap(ResByName.countryEmblemById(PlayerCountry.getInstance().getId()));
        ImageView ivEnemyEmblem = view.findViewById(R.id.enemyEmblem);
        // The player's emblem is set as the image, while the group's emblem is set as the
        // background.
        ivEnemyEmblem.setBackground(new BitmapDrawable(getResources(), BanditsController.getInstance().getBanditsEmblemById(this.mBanditsId)));

        TextView axesRatioText = view.findViewById(R.id.mapCountryDialogForcesRatio);

        // Only pirate kinds relabel the ratio as warships; robbers keep the label from the layout.
        switch (mType) {
            case PIRATES_FAR:
            case PIRATES_NEAR:
            case PIRATE_FRATERNITY:
                axesRatioText.setText(R.string.bandits_title_ratio_warships);
                break;
        }

        // Both sides are divided by ten with truncating integer division, so a group potential
        // below 10 becomes zero and takes the unknown-power branch. The player's potential is
        // measured for this group's kind.
        BigInteger countryForces = PlayerCountry.getInstance().getMilitaryPotential(mType).divide(BigInteger.TEN);
        BigInteger enemyForces = BanditsController.getInstance().getBanditsPotential(this.mType, this.mBanditsId).divide(BigInteger.TEN);

        ProgressBar forcesProgressBar = view.findViewById(R.id.mapCountryDialogForcesProgressBar);
        ViewGroup.LayoutParams layoutParams = view.findViewById(R.id.backgroundUnder).getLayoutParams();
        // The bottom background is 7% of screen height; for example, 1920 × 0.07 = 134.4, stored
        // as 134.
        layoutParams.height = (int) ((double) DisplayMetricsHelper.getScreenHeight() * 0.07);

        // With zero enemy forces no ratio can be drawn, so the bar container is hidden and the
        // group emblem is shown with the unknown-power view instead.
        if (enemyForces.compareTo(BigInteger.ZERO) == 0) {
            view.findViewById(R.id.forcesRatioContainer).setVisibility(View.GONE);
            ImageView emblem = view.findViewById(R.id.emblem);
            emblem.setImageBitmap(BanditsController.getInstance().getBanditsEmblemById(mBanditsId));
            view.findViewById(R.id.unknownPower).setVisibility(View.VISIBLE);
        } else {
            forcesProgressBar.setMax(100);

            // The bar shows the player's share of the combined forces out of 100; equal forces
            // give exactly 50.
            if (enemyForces.compareTo(countryForces) == 0){
                forcesProgressBar.setProgress(50);
            } else if (enemyForces.equals(BigInteger.ZERO)) {
                forcesProgressBar.setProgress(100);
            } else if (countryForces.equals(BigInteger.ZERO) ) {
                // A zero player side puts the bar at 0 without dividing.
                forcesProgressBar.setProgress(0);
            } else {
                // The division truncates: player 300 and enemy 100 give 30000 / 400 = 75, while
                // player 1 and enemy 2 give 100 / 3 = 33.
                BigInteger totalForces = countryForces.add(enemyForces);
                forcesProgressBar.setProgress(countryForces.multiply(new BigInteger("100")).divide(totalForces).intValue());
            }
        }
        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Robbers can be attacked without sea access. Every pirate kind needs it, and
                // without it only an info message is raised.
                if (!mType.equals(BanditType.ROBBERS) && !PlayerCountry.getInstance().isSeaAccess()) {
                    int resText = R.string.countries_sea_access;
                    GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().mes(resText).get());
                } else if (BanditsController.getInstance().getBanditsById(MapBanditsDialog.this.mBanditsId) != null &&
                        BanditsController.getInstance().getBanditsById(MapBanditsDialog.this.mBanditsId).getStatus() == 1) {
                    // Reached only when the group still exists and its status is 1. The bundle
                    // carries the id, messageId -1, and "robbers" for robbers or "pirates" for
                    // every other kind.
                    Bundle bundle = new Bundle();
                    bundle.putInt("banditsId", MapBanditsDialog.this.mBanditsId);
                    bundle.putInt("messageId", -1);
                    bundle.putString("armyType", mType.equals(BanditType.ROBBERS) ? "robbers" : "pirates");
                    GameEngineController.onEvent(EventType.ATTACK_BANDITS, bundle);
                }
                // The dialog closes after every attack press, whichever branch ran.
                MapBanditsDialog.this.dismiss();
            }
        });
    }
}
