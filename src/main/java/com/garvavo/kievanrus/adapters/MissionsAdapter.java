/*
 * Feeds a RecyclerView with a player-experience header at position 0, followed by mission cards,
 * or achievement cards when no standard list is given. Rows form three consecutive sections taken
 * from the lists passed in: complete, then challenge, then standard, and the standard section is
 * empty in achievement mode. getItemCount and getMissionByPosition must agree on this layout.
 * Binding styles each card by the mission's status, fills its progress text, description and up to
 * three reward slots, and wires the action button to the MissionClickListener. updateDiff triggers
 * a payload bind that rewrites only the progress text.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.AchievementController;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.MissionsFactory;
import com.garvavo.kievanrus.models.Mission;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MissionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to resolve drawables and dimensions while binding.
     */
    private Context context;
    private LayoutInflater layoutInflater;
    private MissionClickListener mListener;
    /**
     * Fixed by the constructor; it picks the card layout, how reward slots are shown, and whether
     * a card shows experience or a description.
     */
    private boolean isAchievements;
    /**
     * Final because sortAchievement uses this list object as its lock.
     */
    private final List<Mission> completeMissions;
    /**
     * Becomes an empty list in achievement mode, so the size arithmetic in the position methods
     * still works.
     */
    private List<Mission> standardMissions;
    private List<Mission> challengeMissions;

    public MissionsAdapter(Context context, MissionClickListener clickListener,
                           List<Mission> completeMissions, List<Mission> challengeMissions,
                           List<Mission> standardMissions) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        mListener = clickListener;
        this.completeMissions = completeMissions;
        this.challengeMissions = challengeMissions;
        // A null standard list is the only switch into achievement mode; sorting at once puts
        // active achievements first before the first bind.
        if (standardMissions == null) {
            this.standardMissions = new ArrayList<>();
            isAchievements = true;
            sortAchievement();
        } else {
            this.standardMissions = standardMissions;
            isAchievements = false;
        }
    }

    /**
     * Replaces the list without notifying the adapter, so the caller must refresh the rows after
     * the section sizes change.
     */
    public void setChallengeMissions(List<Mission> challengeMissions) {
        this.challengeMissions = challengeMissions;
    }

    public void sortAchievement(){
        synchronized(completeMissions) {
            // Collections.sort is stable and the comparator swaps its arguments, so active entries
            // come first and keep their order; for example [A inactive, B active, C active]
            // becomes [B, C, A].
            Collections.sort(completeMissions, (m1, m2) -> Boolean.compare(m2.isActive(), m1.isActive()));
        }
    }

    /**
     * The header holds position 0, so complete missions fill positions 1..size and this is the
     * last complete row; with 3 complete missions they take rows 1-3 and this returns 3.
     */
    private int getHeaderSecondPosition() {
        return completeMissions.size();
    }

    /**
     * Last row of the challenge section; with 3 complete and 2 challenge missions, challenge takes
     * rows 4-5 and this returns 5.
     */
    private int getHeaderThirdPosition() {
        return completeMissions.size() + challengeMissions.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Type 0 comes only from position 0 in getItemViewType.
        if (viewType == 0) {
            View v = layoutInflater.inflate(R.layout.rv_item_icon_and_text, parent, false);
            viewHolder = new VHExperience(v);
        } else {
            View v = isAchievements ? layoutInflater.inflate(R.layout.rv_item_achievement, parent, false) :
                layoutInflater.inflate(R.layout.rv_item_mission, parent, false);
            viewHolder = new VHItem(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The holder class mirrors the view type, so the header never reaches the mission lookup
        // here.
        if (holder instanceof VHItem) {
            configureVHItemHolder((VHItem) holder, position);
        } else {
            configureVHExperienceHolder((VHExperience) holder);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // With no payload, RecyclerView's default three-argument bind falls through to the full
        // two-argument bind. A non-empty payload comes from updateDiff and rewrites only the
        // progress text, leaving the rest of the card as it was.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            Mission mission = getMissionByPosition(position);
            // Missions with no target amount have no progress text to refresh.
            if (mission != null && mission.getTaskAmount() > 0) {
                final VHItem vhItem = (VHItem) holder;
                vhItem.tvDiff.post(() -> {
                    // The runnable runs later, so the check drops the text if the holder has been
                    // recycled for another row in the meantime.
                    if (vhItem.getPosition() == position) {
                        vhItem.tvDiff.setText(getDiff(mission));
                    }
                });
            }
        }
    }

    private void configureVHItemHolder(final VHItem holder, int position) {
        final Mission mission = getMissionByPosition(position);

        if (mission == null) {
            // Mission mode only: a row past the complete section with no mission shows the "no
            // missions" text instead of a card.
            if (position > getHeaderSecondPosition() && !isAchievements) {
                holder.container.setVisibility(View.GONE);
                holder.tvNoMissions.setVisibility(View.VISIBLE);
            }
        } else {
            // A recycled holder may still show the placeholder, so the card is made visible again
            // on every bind.
            if (!isAchievements) {
                holder.container.setVisibility(View.VISIBLE);
                holder.tvNoMissions.setVisibility(View.GONE);
            }
            // A complete mission shows a gold "pick up" button and a full progress count.
            if (mission.getStatus() == MissionsController.MISSION_COMPLETE) {
                // Types without a progress count clear the text so a recycled holder does not keep
                // another mission's count; here the badge is GONE, while the other statuses use
                // INVISIBLE, which keeps its space.
                if (isDiff(mission)) {
                    holder.tvDiff.post(() -> {
                        if (holder.getPosition() == position) {
                            holder.tvDiff.setText(getDiff(mission));
                        }
                    });
                    holder.ivDiffBackground.setVisibility(View.VISIBLE);
                } else {
                    holder.tvDiff.setText(null);
                    holder.ivDiffBackground.setVisibility(View.GONE);
                }
                holder.backgroundFrame.setImageResource(R.drawable.ic_mission_background_frame_complete);
                holder.circleBackgroundFrame.setImageResource(R.drawable.ic_missions_circle_frame_complete);
                holder.btnAction.setBackground(context.getResources().getDrawable(R.drawable.btn_shape_gradient_gold));
                holder.btnAction.setText(R.string.missions_title_pick_up);
                holder.btnAction.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        mListener.pickUpReward(mission.getMissionType(), mission.getObjectType());
                    }
                });
            } else if (mission.getStatus() == MissionsController.MISSION_CHALLENGE) {
                holder.tvDiff.setText(null);
                // Challenge cards never show a count; INVISIBLE hides the badge but keeps its
                // place in the layout.
                holder.ivDiffBackground.setVisibility(View.INVISIBLE);
                holder.backgroundFrame.setImageResource(R.drawable.ic_mission_background_frame_challenge);
                holder.circleBackgroundFrame.setImageResource(R.drawable.ic_missions_circle_frame_challenge);
                holder.btnAction.setBackground(context.getResources().getDrawable(R.drawable.btn_shape_gradient_brown));
                holder.btnAction.post(() -> holder.btnAction.setText(R.string.countries_go));
                holder.btnAction.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        mListener.onGoToClick(mission.getMissionType(), mission.getObjectType());
                    }
                });
            } else if (mission.getStatus() == MissionsController.MISSION_STANDARD) {
                if (isDiff(mission)) {
                    holder.tvDiff.post(() -> {
                        if (holder.getPosition() == position) {
                            holder.tvDiff.setText(getDiff(mission));
                        }
                    });
                    holder.ivDiffBackground.setVisibility(View.VISIBLE);
                } else {
                    holder.tvDiff.setText(null);
                    holder.ivDiffBackground.setVisibility(View.INVISIBLE);
                }
                holder.backgroundFrame.setImageResource(R.drawable.ic_mission_background_frame_available);
                holder.circleBackgroundFrame.setImageResource(R.drawable.ic_missions_circle_frame_available);
                holder.btnAction.setBackground(context.getResources().getDrawable(R.drawable.btn_shape_gradient_silver));
                holder.btnAction.post(() -> holder.btnAction.setText(R.string.party_start));
                holder.btnAction.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        mListener.onGoToClick(mission.getMissionType(), mission.getObjectType());
                    }
                });
            } else if (mission.getStatus() == MissionsController.ACHIEVEMENTS_DONE) {
                holder.backgroundFrame.setImageResource(R.drawable.ic_mission_background_frame_complete);
                holder.circleBackgroundFrame.setImageResource(R.drawable.ic_missions_circle_frame_complete);
                holder.btnAction.setBackground(context.getResources().getDrawable(R.drawable.btn_shape_gradient_gold));
                holder.btnAction.setText(R.string.missions_title_pick_up);
                // Done achievements whose reward is no longer active are dimmed and lose the
                // button; sortAchievement moves them below the active ones.
                if (mission.isActive()) {
                    holder.btnAction.setVisibility(View.VISIBLE);
                    holder.itemView.setAlpha(1f);
                } else {
                    holder.btnAction.setVisibility(View.INVISIBLE);
                    holder.itemView.setAlpha(0.8f);
                }
                holder.btnAction.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        mListener.pickUpReward(mission.getMissionType(), mission.getObjectType());
                        // The pressed row changes at once. The list is then re-sorted by isActive,
                        // whatever state pickUpReward left, and fully rebound so rows move to
                        // their new places.
                        holder.btnAction.setVisibility(View.INVISIBLE);
                        holder.itemView.setAlpha(0.8f);
                        sortAchievement();
                        notifyDataSetChanged();
                    }
                });
            } else if (mission.getStatus() == MissionsController.ACHIEVEMENTS_ACTIVE) {
                holder.backgroundFrame.setImageResource(R.drawable.ic_mission_background_frame_available);
                holder.circleBackgroundFrame.setImageResource(R.drawable.ic_missions_circle_frame_available);
                // Alpha and button visibility are reset here because a recycled holder may have
                // been dimmed or had its button hidden by a done achievement.
                holder.itemView.setAlpha(1f);
                holder.btnAction.setBackground(context.getResources().getDrawable(R.drawable.btn_shape_gradient_silver));
                holder.btnAction.setVisibility(View.VISIBLE);
                holder.btnAction.post(() -> holder.btnAction.setText(R.string.party_start));
                holder.btnAction.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        mListener.onGoToClick(mission.getMissionType(), mission.getObjectType());
                    }
                });
            }

            holder.tvTitle.setText(getTitle(mission));
            holder.ivMissionIcon.setImageResource(MissionsFactory.getTaskIcon(mission.getMissionType(),
                mission.getObjectType(), isAchievements));

            // Mission cards show the experience the mission grants; achievement cards show a
            // description instead.
            if (!isAchievements) {
                String experience = GameEngineController.getContext().getString(R.string.missions_title_experience,
                    MissionsController.getInstance().getExperienceForMission(mission));
                holder.tvExperience.setText(experience);
            } else {
                holder.tvDescription.setText(getDescription(mission));
                // Posted so the line count is read after the text has been laid out; before layout
                // it is not yet known.
                holder.tvDescription.post(() -> {
                    if(holder.tvDescription.getLineCount() >= 4) {
                        RelativeLayout.LayoutParams rewardsContainerLayoutParams = (RelativeLayout.LayoutParams) holder.rewardsContainer.getLayoutParams();
                        rewardsContainerLayoutParams.bottomMargin = 0;
                        holder.rewardsContainer.setLayoutParams(rewardsContainerLayoutParams);

                        RelativeLayout.LayoutParams buttonContainerLayoutParams = (RelativeLayout.LayoutParams) holder.buttonContainer.getLayoutParams();
                        // Puts the button container at 90% of the background's height using
                        // integer division; a 200 px background gives 200 - 20 = 180.
                        buttonContainerLayoutParams.topMargin = holder.background.getHeight() - (holder.background.getHeight() / 10);
                        // A zero anchor clears the ALIGN_BOTTOM rule, so the top margin alone
                        // places the container.
                        buttonContainerLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                        holder.buttonContainer.setLayoutParams(buttonContainerLayoutParams);
                    }
                });
            }

            configureRewardViews(holder, mission);
        }
    }

    /**
     * Reads the player's current experience on each bind, so a rebind of row 0 refreshes the
     * header.
     */
    private void configureVHExperienceHolder(VHExperience holder) {
        String experience = GameEngineController.getContext().getString(R.string.missions_title_experience_amount,
                PlayerCountry.getInstance().getExperience());
        holder.text.setText(experience);
    }

    @Override
    public int getItemCount() {
        // Only mission mode adds the standard section; with 2 complete, 1 challenge and 3 standard
        // this gives 1 + 3 + 1 + 2 = 7, and achievement mode with 4 complete and no challenge
        // gives 5.
        int count = isAchievements ? 1 : 1 + standardMissions.size();
        count += challengeMissions.size() + completeMissions.size();

        return count;
    }

    private void configureRewardViews(VHItem holder, Mission mission) {
        // Every slot is hidden first because the holder may still show rewards from a previous
        // mission.
        makeRewardViewsInvisible(holder);
        int j = 0;
        boolean gold = false;

        for (Map.Entry<String, Long> entry : mission.getRewards().entrySet()) {
            // Rewards of zero or less are skipped without using a slot, so shown rewards are
            // packed from the left in the map's iteration order.
            if (entry.getValue() > 0) {
                if (j == 0) {
                    // Only the first shown reward can set the flag, and only for gold above 9999,
                    // that is, five or more digits.
                    if (entry.getKey().equals(IndustryType.GOLD.toString()) && entry.getValue() > 9999) {
                        gold = true;
                    }
                    NumberHelp.set(holder.tvAmountLeft, entry.getValue());
                    holder.ivCoinLeft.setImageResource(getResourceImage(entry.getKey()));
                    // For the "ar" locale string the coin icon height is set to the small-font
                    // dimension.
                    if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar")) {
                        holder.ivCoinLeft.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.font_small);
                    }
                    // Achievement cards toggle whole containers and have only two of them.
                    if (isAchievements) {
                        holder.rewardContainerOne.setVisibility(View.VISIBLE);
                    } else {
                        makeRewardViewVisible(holder, j);
                    }
                } else if (j == 1) {
                    NumberHelp.set(holder.tvAmountCenter, entry.getValue());
                    holder.ivCoinCenter.setImageResource(getResourceImage(entry.getKey()));
                    if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar")) {
                        holder.ivCoinCenter.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.font_small);
                    }
                    if (isAchievements) {
                        holder.rewardContainerTwo.setVisibility(View.VISIBLE);
                    } else {
                        makeRewardViewVisible(holder, j);
                    }
                } else if (j == 2) {
                    NumberHelp.set(holder.tvAmountRight, entry.getValue());
                    holder.ivCoinRight.setImageResource(getResourceImage(entry.getKey()));
                    if (GameEngineController.getContext().getString(R.string.curent_locale).equals("ar")) {
                        holder.ivCoinRight.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.font_small);
                    }
                    // In achievement mode a third reward fills the right views but nothing makes
                    // them visible.
                    if (!isAchievements) {
                        makeRewardViewVisible(holder, j);
                    }
                } else {
                    // Slots are full after three rewards; any later entries are ignored.
                    continue;
                }
                j += 1;
            }
        }

        // A wide left label only when exactly two rewards are shown and the first is large gold;
        // for example GOLD 15000 plus GEMS 5 gives j = 2, while a third reward makes j = 3 and
        // keeps the normal label.
        if (j == 2 && gold) {
            holder.ivLeftTextContainer.setImageResource(R.drawable.ic_mission_background_text_large);
        } else {
            holder.ivLeftTextContainer.setImageResource(R.drawable.ic_mission_background_text);
        }
    }

    /**
     * Mode matters because each card layout uses a different set of reward views.
     */
    private void makeRewardViewsInvisible(VHItem holder) {
        if (isAchievements) {
            holder.rewardContainerOne.setVisibility(View.GONE);
            holder.rewardContainerTwo.setVisibility(View.GONE);
        } else {
            holder.ivCoinLeft.setVisibility(View.GONE);
            holder.ivCoinCenter.setVisibility(View.GONE);
            holder.ivCoinRight.setVisibility(View.GONE);
            holder.ivLeftTextContainer.setVisibility(View.GONE);
            holder.ivCenterTextContainer.setVisibility(View.GONE);
            holder.ivRightTextContainer.setVisibility(View.GONE);
            holder.tvAmountLeft.setVisibility(View.GONE);
            holder.tvAmountCenter.setVisibility(View.GONE);
            holder.tvAmountRight.setVisibility(View.GONE);
        }
    }

    /**
     * Slot 0, and any index other than 1 or 2, maps to the left views.
     */
    private void makeRewardViewVisible(VHItem holder, int j) {
        switch (j) {
            case 1:
                holder.ivCoinCenter.setVisibility(View.VISIBLE);
                holder.ivCenterTextContainer.setVisibility(View.VISIBLE);
                holder.tvAmountCenter.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.ivCoinRight.setVisibility(View.VISIBLE);
                holder.ivRightTextContainer.setVisibility(View.VISIBLE);
                holder.tvAmountRight.setVisibility(View.VISIBLE);
                break;
            default:
                holder.ivCoinLeft.setVisibility(View.VISIBLE);
                holder.ivLeftTextContainer.setVisibility(View.VISIBLE);
                holder.tvAmountLeft.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns an adapter position into a list entry by removing the header and earlier sections; for
     * example with 2 complete, 1 challenge and 3 standard missions, position 2 is complete[1],
     * position 3 is challenge[0] and position 5 is standard[1]. It returns null when the matching
     * section is empty.
     */
    private Mission getMissionByPosition(int position) {
        Mission mission = null;
        if (position > 0 && position <= getHeaderSecondPosition()) {
            mission = completeMissions.get(position - 1);
        } else if (position <= getHeaderThirdPosition()) {
            if (challengeMissions.size() > 0) {
                mission = challengeMissions.get(position - completeMissions.size() - 1);
            }
        } else if (position > getHeaderThirdPosition()) {
            if (standardMissions.size() > 0) {
                // Both offsets are equal, since with no challenge missions the sum is just the
                // complete count; position 5 with 2 + 1 ahead gives index 5 - 3 - 1 = 1.
                int index = position - (challengeMissions.size() > 0 ?
                    completeMissions.size() + challengeMissions.size() : completeMissions.size()) - 1;
                // Clamped so a computed index below zero reads the first standard mission.
                index = index < 0 ? 0 : index;
                mission = standardMissions.get(index);
            }
        }

        return mission;
    }

    /**
     * The title depends only on type, object type and mode, not on status.
     */
    private String getTitle(Mission mission) {
        return MissionsFactory.getTaskTitle(mission.getMissionType(), mission.getObjectType(),
                isAchievements);
    }

    /**
     * The type list must stay the same as the one in getDiff, or a badge could be shown with no
     * text.
     */
    private boolean isDiff(Mission mission) {
        return mission.getMissionType().equals(MissionType.BUILD) ||
                mission.getMissionType().equals(MissionType.PRODUCE) ||
                mission.getMissionType().equals(MissionType.GET_WARSHIPS) ||
                mission.getMissionType().equals(MissionType.HIRE_SABOTEURS) ||
                mission.getMissionType().equals(MissionType.HIRE_SPIES);
    }

    /**
     * Returns null for other mission types; callers check isDiff first.
     */
    private Spanned getDiff(Mission mission) {
        Spanned diff = null;
        if (mission.getMissionType().equals(MissionType.BUILD) ||
            mission.getMissionType().equals(MissionType.PRODUCE) ||
            mission.getMissionType().equals(MissionType.GET_WARSHIPS) ||
            mission.getMissionType().equals(MissionType.HIRE_SABOTEURS) ||
            mission.getMissionType().equals(MissionType.HIRE_SPIES)) {
            // A complete mission always shows the full target over itself, as in "10/10".
            if(mission.getStatus() != MissionsController.MISSION_COMPLETE) {
                // Only progress above zero is colored; 3 of 10 shows a colored "3" followed by
                // "/10", and 0 of 10 shows plain "0/10".
                if(new BigDecimal(mission.getObjectsAmount()).compareTo(BigDecimal.ZERO) > 0) {
                    diff = Html.fromHtml("<font color='#20C27E'>"
                            + NumberHelp.get(new BigDecimal(mission.getObjectsAmount())) + "</font>"
                            + "/" + NumberHelp.get(mission.getTaskAmount()));
                } else {
                    diff = Html.fromHtml(NumberHelp.get(new BigDecimal(mission.getObjectsAmount()))
                            + "/" + NumberHelp.get(mission.getTaskAmount()));
                }
            } else {
                diff = Html.fromHtml("<font color='#20C27E'>"
                        + NumberHelp.get(mission.getTaskAmount()) + "</font>"
                        + "/" + NumberHelp.get(mission.getTaskAmount()));
            }
        }

        return diff;
    }

    private String getDescription(Mission mission) {
        // The base text depends only on the mission type; the counters added below are global
        // totals shared by each tier of the same family.
        String description = MissionsFactory.getAchievementDescription(mission.getMissionType());

        // Only an active achievement appends live progress from the global counters, for example " (7/10)" for
        // 7 of 10 battles. Other types and statuses get the plain description.
        if (mission.getStatus() == MissionsController.ACHIEVEMENTS_ACTIVE) {
            switch (mission.getMissionType()) {
                case MILITARY_RANK_1:
                case MILITARY_RANK_2:
                case MILITARY_RANK_3:
                case MILITARY_RANK_4:
                    description += " (" + AchievementController.getInstance().getLocalAchievements().getTotalBattles() +
                            "/" + mission.getTaskAmount() + ")";
                    break;
                case MILITARY_ANNEX_2:
                case MILITARY_ANNEX_3:
                    description += " (" + AnnexationController.getInstance().getAnnexedByPlayerAmount() +
                            "/" + mission.getTaskAmount() + ")";
                    break;
                case MILITARY_BARBARIANS_2:
                    description += " (" + AnnexationController.getInstance().getBarbarianAnnexedByPlayerAmount() +
                            "/" + mission.getTaskAmount() + ")";
                    break;
                case MILITARY_WINS_1:
                case MILITARY_WINS_2:
                case MILITARY_WINS_3:
                case MILITARY_WINS_4:
                    description += " (" + AchievementController.getInstance().getLocalAchievements().getTotalVictories() +
                            "/" + mission.getTaskAmount() + ")";
                    break;
            }
        }

        return description;
    }

    /**
     * Gems and experience have their own icons; every other key goes to IconFactory.
     */
    private int getResourceImage(String type) {
        if (type.equals(IndustryType.GEMS.toString())) {
            return R.drawable.ic_resources_gems_test;
        }
        if (type.equals(IndustryType.EXPERIENCE.toString())) {
            return R.drawable.ic_experience_scroll;
        }
        return IconFactory.getResourceTrade(type);
    }

    /**
     * The int is only a marker that makes the payload non-empty; the partial bind reads the
     * mission again from the lists, so they must already hold the new amounts.
     */
    public void updateDiff(int position, int diff) {
        notifyItemChanged(position, diff);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the header row has its own type; all other rows share the card layout of the
        // current mode.
        return position == 0 ? 0 : 1;
    }

    /**
     * Holder for the row-0 header, which holds one text view.
     */
    private class VHExperience extends RecyclerView.ViewHolder {
        OpenSansTextView text;

        public VHExperience(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.textView);
        }
    }

    /**
     * Looks up every view once per holder. The adapter reads the placeholder and experience views
     * only in mission mode, and the reward containers and description only in achievement mode.
     */
    private class VHItem extends RecyclerView.ViewHolder {
        ViewGroup container;

        ImageView background;
        ImageView backgroundFrame;
        ImageView circleBackgroundFrame;
        ImageView ivMissionIcon;
        ImageView ivDiffBackground;
        ImageView ivCoinLeft;
        ImageView ivCoinCenter;
        ImageView ivCoinRight;
        ImageView ivLeftTextContainer;
        ImageView ivCenterTextContainer;
        ImageView ivRightTextContainer;
        RelativeLayout rewardContainerOne;
        RelativeLayout rewardContainerTwo;
        LinearLayout rewardsContainer;
        FrameLayout buttonContainer;

        OpenSansTextView tvNoMissions;
        OpenSansTextView tvTitle;
        OpenSansTextView tvDescription;
        OpenSansTextView tvAmountLeft;
        OpenSansTextView tvAmountCenter;
        OpenSansTextView tvAmountRight;
        OpenSansTextView tvExperience;
        OpenSansTextView tvDiff;

        OpenSansButton btnAction;

        public VHItem(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.missionContainer);
            background = itemView.findViewById(R.id.ivBackground);
            backgroundFrame = itemView.findViewById(R.id.ivBackgroundFrame);
            circleBackgroundFrame = itemView.findViewById(R.id.ivCircleBackgroundFrame);
            ivMissionIcon = itemView.findViewById(R.id.ivMissionIcon);
            ivDiffBackground = itemView.findViewById(R.id.ivDiffBackground);
            ivCoinLeft = itemView.findViewById(R.id.ivCoinLeft);
            ivCoinCenter = itemView.findViewById(R.id.ivCoinCenter);
            ivCoinRight = itemView.findViewById(R.id.ivCoinRight);
            ivLeftTextContainer = itemView.findViewById(R.id.ivLeftTextContainer);
            ivCenterTextContainer = itemView.findViewById(R.id.ivCenterTextContainer);
            ivRightTextContainer = itemView.findViewById(R.id.ivRightTextContainer);
            rewardContainerOne = itemView.findViewById(R.id.rewardContainerOne);
            rewardContainerTwo = itemView.findViewById(R.id.rewardContainerTwo);
            rewardsContainer = itemView.findViewById(R.id.rewardsContainer);
            buttonContainer = itemView.findViewById(R.id.buttonContainer);

            tvNoMissions = itemView.findViewById(R.id.tvNoMissions);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvAmountLeft = itemView.findViewById(R.id.tvAmountLeft);
            tvAmountCenter = itemView.findViewById(R.id.tvAmountCenter);
            tvAmountRight = itemView.findViewById(R.id.tvAmountRight);
            tvExperience = itemView.findViewById(R.id.tvExperience);
            tvDiff = itemView.findViewById(R.id.tvDiff);

            btnAction = itemView.findViewById(R.id.btnAction);
        }
    }

    /**
     * onGoToClick serves challenge, standard and active-achievement cards; pickUpReward serves
     * complete missions and done achievements.
     */
    public interface MissionClickListener {
        void onGoToClick(MissionType missionType, String objectType);
        void pickUpReward(MissionType missionType, String objectType);
    }
}
