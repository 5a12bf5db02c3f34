package com.garvavo.kievanrus.activities;
import android.app.KeyguardManager;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.RecyclerItemPopupAdapter;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.MeetingsController;
import com.garvavo.kievanrus.controllers.MessagesController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.dialogs.UserSettingsDialog;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.interfaces.ConfirmPositive;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.interfaces.ParleyWarUpdated;
import com.garvavo.kievanrus.interfaces.TutorialViewControl;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.StackElement;
import com.garvavo.kievanrus.services.BackgroundMusicService;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.updated.LawsUpdated;
import com.garvavo.kievanrus.updated.MessagesUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.NewspaperUpdated;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.updated.ViewCloseListener;
import com.garvavo.kievanrus.utils.DateFormatHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.CustomShapeButton;
import com.garvavo.kievanrus.widgets.InterceptorLayout;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import com.garvavo.kievanrus.widgets.OutlineOpenSansTextView;
import com.garvavo.kievanrus.widgets.RecyclerViewCustom;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

@SuppressWarnings ({"ConstantConditions", "VisibleForTests"})
public class BaseActivity extends BaseBillingActivity implements MessagesUpdated, OnDayChanged,
        PopulationUpdated, MilitaryActionsUpdated, NewspaperUpdated, TutorialViewControl, UserSettingsDialog.UserMenuClickListener, UserSettingsDialog.GooglePlayServicesListener,
        View.OnClickListener, ViewCloseListener, BigResearchUpdated, ParleyWarUpdated {

    public static boolean saveOnCooldown = false;
	private static volatile int showCloud = 0;
	private static boolean isParleyButtonFirst;
	private static boolean isMeetingButtonFirst;

	private OutlineOpenSansTextView phBudget, phBudgetGrowth;
	private LinearLayout phAnimationLayout;
	private GifImageView phAnimationGold;
	private GifDrawable phMoneyAnimation;

	private GifImageView phAnimationGems;
	private OutlineOpenSansTextView phBudgetGems;
	private LinearLayout phAnimationLayoutGems;
	private GifDrawable phGemsAnimation;

	public boolean isAttachedToWindow = true;

	private RecyclerViewCustom recyclerPopup;
	private OpenSansTextView phMoney, phGems, phRating;
	protected OpenSansTextView phDate;

	protected CustomShapeButton normalButton, acceleratedButton, pauseButton, btPlayerResources, btGemsGold;
	protected OpenSansTextView countFirstCellConst, countSecondCell, countThirdCell, meetingsText, parleyText;
	protected ImageView resourceFirstCell, resourceSecondCell, resourceThirdCell, meetingsButton, parleyButton;
	protected ImageView messagesButton, emblemLarge;
	protected InterceptorLayout fullView;
	protected RecyclerItemPopupAdapter adapter;
	protected ProgressBar researchProgressBar;
	protected static Thread saveThread;
	public FragmentManager fragmentManager;
	public boolean savedInstanceStateDone;
	protected boolean toolbarGdxClosed = false;

	protected List<DialogFragment> pendingCloseDialogs;

	private List<DialogFragment> pendingDialogs;

	// Shows the gold or gems gain cloud over the toolbar. It does nothing while the toolbar is
	// closed or any invasion is running. The toolbar switch made here is undone by
	// runBackToSelectedToolBar 1600 ms later.
	public synchronized void startCloudAnimation(boolean isBudget, boolean isGems, long actualBudgetGrowth) {
		if (toolbarGdxClosed || InvasionController.getInstance().getInvasionCount().size() > 0) {
			return;
		}

		// showCloud counts net toolbar switches still waiting to be undone. It is +1 when this
		// call clicked btGemsGold, and -1 when the main toolbar was already showing. With a second
		// cloud started before the first ends, the counter goes to 2, and each delayed callback
		// reverses one step.
		if (!GameEngineController.isMainToolBarIsVisible() || showCloud > 0) {
			btGemsGold.callOnClick();
			showCloud++;
		} else {
			showCloud--;
		}

		// Both drawables are created together on first use and then reused on later calls.
		if (phMoneyAnimation == null || phGemsAnimation == null) {
			try {
				phMoneyAnimation = new GifDrawable(getResources(), R.drawable.bg_cloud_anim);
				phGemsAnimation = new GifDrawable(getResources(), R.drawable.bg_cloud_anim);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (isGems) {
			phAnimationGems.setImageDrawable(phMoneyAnimation);
			startAnimationOne(phMoneyAnimation);
			phBudgetGems.setText(String.format("+%s", String.valueOf(actualBudgetGrowth)));
		} else {
			phAnimationGold.setImageDrawable(phGemsAnimation);
			startAnimationOne(phGemsAnimation);
			if (isBudget) {
				phBudget.setText(String.format("+%s", String.valueOf(actualBudgetGrowth)));
				phBudgetGrowth.setVisibility(View.GONE);
			} else {
				// Blank padding keeps the budget line's space while the gain is shown in
				// phBudgetGrowth instead.
				phBudget.setText("            ");
				phBudgetGrowth.setText(String.format("+%s", String.valueOf(actualBudgetGrowth)));
				phBudgetGrowth.setVisibility(View.VISIBLE);
			}
		}
		// The cloud layout appears 700 ms after start and hides at 1600 ms, so it stays visible
		// for about 900 ms.
		TimerController.postDelayed(() -> {
					if (isGems) {
						phAnimationLayoutGems.setVisibility(View.VISIBLE);
					} else {
						phAnimationLayout.setVisibility(View.VISIBLE);
					}
				},
				700);
		TimerController.postDelayed(() -> {
					if (isGems) {
						phAnimationLayoutGems.setVisibility(View.GONE);
					} else {
						phAnimationLayout.setVisibility(View.GONE);
					}
					runBackToSelectedToolBar();
				}, 1600);
	}

	// Reverses one switch made by startCloudAnimation, moving showCloud one step back toward 0.
	private synchronized void runBackToSelectedToolBar() {
		if (showCloud > 0) {
			btPlayerResources.callOnClick();
			showCloud--;
		} else if (showCloud < 0) {
			btGemsGold.callOnClick();
			showCloud++;
		}
	}

	public void stopAnimation(GifDrawable animationDrawable) {
		animationDrawable.setLoopCount(0);
		animationDrawable.stop();
	}

	// Resumes from the frame stored under "indexFrame" (0 if absent) and plays the GIF once.
	public void startAnimationOne(GifDrawable animationDrawable) {
		animationDrawable.seekToFrame(GameEngineController.getShared().getInt("indexFrame", 0));
		animationDrawable.start();
		animationDrawable.setLoopCount(1);
	}

	private void playMusic() {
		boolean flag = ((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
		if (!flag) {
			if (UserSettingsController.isPlayMusic() && BackgroundMusicService.destroyServise) {
				UserSettingsController.playBackgroundMusic();
			} else if (UserSettingsController.bugfixMusic) {
				UserSettingsController.init();
				UserSettingsController.bugfixMusic = false;
			}
		} else {
			// While the lock screen restricts input, this retries every 400 ms until it is
			// dismissed.
			TimerController.postDelayed(this::playMusic, 400);
		}
	}

	public void updateResourcesToolbar() {
		if (CalendarController.getInstance().getSideCheckedButton() == R.id.btPlayerResources) {
			toggleAddToolbar();
		} else {
			toggleMainToolbar();
		}
	}

	@Override
	protected void onResumeFragments() {
		// Dialogs cannot be shown after instance state is saved, so they wait in pendingDialogs
		// until the next resume.
		savedInstanceStateDone = false;
		KievanLog.main("BaseActivity " + hashCode() + " -> savedInstanceStateDone -> onResumeFragments() == FALSE, " + savedInstanceStateDone);
		if (pendingDialogs != null && pendingDialogs.size() > 0) {
			KievanLog.main("BaseActivity -> onResumeFragments() -> showing " + pendingDialogs.size() + " pending dialogs");
			// Walks backwards so remove(i) does not shift the entries still to be visited. It
			// stops early if state is saved again mid-loop, leaving the rest queued.
			for (int i = pendingDialogs.size() - 1; i >= 0; i--) {
				if (!savedInstanceStateDone) {
					pendingDialogs.get(i).show(fragmentManager, "dialog");
					pendingDialogs.remove(i);
				} else {
					break;
				}
			}
		}
		if (pendingCloseDialogs != null && pendingCloseDialogs.size() > 0) {
			KievanLog.main("BaseActivity -> onResumeFragments() -> closing " + pendingCloseDialogs.size() + " pending dialogs needs to be closed");
			for (int i = pendingCloseDialogs.size() - 1; i >= 0; i--) {
				// Only dialogs attached to a fragment manager are dismissed and dequeued. Others
				// stay queued for a later resume.
				if (pendingCloseDialogs.get(i) != null && pendingCloseDialogs.get(i).getFragmentManager() != null) {
					pendingCloseDialogs.get(i).dismiss();
					pendingCloseDialogs.remove(i);
				}
			}
		}
		super.onResumeFragments();
	}

	private void saveStateAnimateMilitaryAnimate() {
		if (TimerController.getInstance().isActivateState()) {
			TimerController.getInstance().setActivateState(false);
			TimerController.getInstance().removeAnimate();
		}
	}

	public void saveGame(boolean internalLoad, boolean isMandatory) {
		// internalLoad bypasses the cooldown, but never the single-running-thread rule.
		// saveOnCooldown is set here and is not cleared in this class.
		if (!saveOnCooldown || internalLoad) { // save allowed when not on cooldown or when forced
			if ((saveThread == null || !saveThread.isAlive()) && !GameEngineController.isRestartInProcess()) {
				KievanLog.main("BaseActivity -> saveGame() -> Save available and save thread dead, starting save");
				saveThread = new Thread(() -> GameEngineController.saveGame(isMandatory));
				saveThread.setPriority(Thread.MIN_PRIORITY);
				saveThread.start();
				// Now we set the loop to timeout until Save can be externally run again.
				saveOnCooldown = true;
				TimerController.getInstance().startSaveGame();
				return;
			}
		}
		// Reached whenever a full save was not started (cooldown, save thread still alive, or
		// restart in progress). Outside a restart, it falls back to a background
		// executeUpdateToDB.
		if (!GameEngineController.isRestartInProcess()) {
			Thread deInitThread = new Thread(GameEngineController::executeUpdateToDB);
			deInitThread.setPriority(Thread.MIN_PRIORITY);
			deInitThread.start();

			if (saveOnCooldown) {
				KievanLog.main("BaseActivity -> saveGame() -> Save not available, on cooldown!");
			} else {
				KievanLog.main("BaseActivity -> saveGame() -> Save Thread alive, skipping saving");
			}
		}
	}

	public void updateGameSpeed(int resId) {
		if (fullView != null) {
			runOnUiThread(() -> {
				if (resId == R.id.accelerateButton) {
					acceleratedButton.callOnClick();
				} else if (resId == R.id.playButton) {
					normalButton.callOnClick();
				} else {
					pauseButton.callOnClick();
				}
			});
		}
	}

	public void updateSpeedChecked(int resId) {
		int speedId;
		// During a no-tap period, pause is always shown as checked, whatever resId asks.
		if (CalendarController.getInstance().isNoTapPeriod()) {
			speedId =  R.id.pauseButton;
		} else {
			speedId = resId;
		}
		switch (speedId) {
			case R.id.pauseButton:
				pauseButton.setChecked(true);
				normalButton.setChecked(false);
				acceleratedButton.setChecked(false);
				break;
			case R.id.playButton:
				// While any invasion runs, play and accelerate leave the checked buttons
				// unchanged.
				if (InvasionController.getInstance().getInvasionCount().size() == 0) {
					pauseButton.setChecked(false);
					normalButton.setChecked(true);
					acceleratedButton.setChecked(false);
				}
				break;
			case R.id.accelerateButton:
				if (InvasionController.getInstance().getInvasionCount().size() == 0) {
					pauseButton.setChecked(false);
					normalButton.setChecked(false);
					acceleratedButton.setChecked(true);
				}
				break;
		}
	}

	@Override
	public void onDayChanged(Date date) {
		UpdatesListener.update(PopulationUpdated.class);
		UpdatesListener.update(LawsUpdated.class);
		// These two post their own UI work, so they run before the runOnUiThread block.
		playerBudgetUpdated();
		updateDateUI(date);
		runOnUiThread(() -> {
			updateRatingUI();
			updateNewsUI();
			updateResearchUI();
			updateAddingToolbarAdapter();
			updateSelectedAdditionalToolbar();
		});
	}

	private void updateDateUI(Date date) {
		String dayM = (String) DateFormat.format("MM", date);
		String daydD = (String) DateFormat.format("dd", date);
		// A high score is submitted on every 1 January except in the year 862.
		if (dayM.equals("01") && daydD.equals("01") && !((String) DateFormat.format("yyyy", date)).equals("862")) {
			submitHighScore();
		}
		updateCalendarView(DateFormatHelper.formatDate(date));
	}

	public void playerBudgetUpdated() {
		if (isToolbarNotUpdate()) {
			return;
		}
		PlayerCountry player = PlayerCountry.getInstance();
		// Growth is converted through double, so it carries only double precision.
		BigDecimal actualBudgetGrowth = BigDecimal.valueOf(player.getMainResources().getBudgetGrowth().doubleValue());
		BigDecimal actualBudget = player.getResourcesByType(OtherResourceType.GOLD);
		String growth = NumberHelp.get(actualBudgetGrowth);
		String budget = NumberHelp.get(actualBudget);
		Spanned result;
		// Only positive growth gets green text and an explicit "+". Zero or negative growth is red
		// and unsigned, with a negative value carrying its own minus.
		if (actualBudgetGrowth.compareTo(BigDecimal.ZERO) > 0) {
			result = Html.fromHtml(budget + "<font color='green' ><small><small><sup> " + "+" + growth + "</sup></small></small></font>");
		} else {
			result = Html.fromHtml(budget + "<font color='red'> <small><small><sup> " + growth + "</sup></small></small></font>");
		}
		runOnUiThread(() -> phMoney.setText(result));
	}

	public void updateGemsUI() {
		if (isToolbarNotUpdate()) {
			return;
		}
		runOnUiThread(() -> NumberHelp.set(phGems, PlayerCountry.getInstance().getResourcesByType(IndustryType.GEMS)));
	}

	public void updateCalendarView(final String date) {
		if (GameEngineController.isRestartInProcess() || GameEngineController.isControllerRestarted() || fullView == null) {
			return;
		}
		runOnUiThread(() -> {
			updateSpeedChecked(CalendarController.getInstance().getCheckedButton());
			phDate.setText(date);
		});
	}

	public void updateRating() {
		runOnUiThread(this::updateRatingUI);
	}

	public void updateRatingUI() {
		if (isToolbarNotUpdate()) {
			return;
		}
		// Rounded before the range checks, so 9.6 becomes 10 and falls in the dark-red band rather
		// than blinking.
		long rating = Math.round(PlayerCountry.getInstance().getMainResources().getRating());
		phRating.setText(String.valueOf(rating));

		// 10–29 is steady dark red, below 10 blinks via the timer, and 30 or more is white.
		// Leaving the blinking band cancels the timer.
		if (rating < 30 && rating >= 10) {
			phRating.setTextColor(getResources().getColor(R.color.colorDarkRed));
			TimerController.getInstance().cancelUpdateRatingDown();
		} else if (rating < 10) {
			TimerController.getInstance().startUpdateRatingDown(StorageListener.put(new ConfirmPositive() {
				// The first callback sets white, then colours alternate red and white.
				boolean color = false; // when true "red", otherwise false "white"

				@Override
				public void onPositive() {
					if (color) {
						phRating.setTextColor(getResources().getColor(R.color.colorDarkRed));
					} else {
						phRating.setTextColor(getResources().getColor(R.color.colorWhite));
					}
					color = !color;
				}
			}));
		} else {
			phRating.setTextColor(getResources().getColor(R.color.colorWhite));
			TimerController.getInstance().cancelUpdateRatingDown();
		}
	}

	private void updateNewsUI() {
		onNewsUpdated();
	}

	private void updateResearchUI() {
		if (GameEngineController.isRestartInProcess() || GameEngineController.isControllerRestarted() || fullView == null) {
			return;
		}
		BigResearchType type = PlayerCountry.getInstance().getCurrentResearch();
		if (type == BigResearchType.RESEARCH_NOTHING || type == null) {
			researchProgressBar.setProgress(0);
			return;
		}
		double procentProgress = BigResearchController.getInstance().getProcentProgress(type);
		// Maps 0–100 % onto 5–95, truncating. 50 % gives 45 + 5 = 50, bumped to 51 below; 33.3 %
		// gives 29 + 5 = 34.
		int i = (int) (procentProgress * 0.9) + 5;
		i = (i == 50) ? 51 : i; //must not be 50
		researchProgressBar.setProgress(i);
	}

	public void updateSelectedAdditionalToolbar() {
		if (GameEngineController.isRestartInProcess() || GameEngineController.isMainToolBarIsVisible()) {
			return;
		}
		// Runs only while the additional toolbar, not the main one, is visible.
		updateSelectToolbar(1, countFirstCellConst, resourceFirstCell);
		updateSelectToolbar(2, countSecondCell, resourceSecondCell);
		updateSelectToolbar(3, countThirdCell, resourceThirdCell);
	}

	public void updateAddingToolbarAdapter() {
		if (adapter == null || GameEngineController.isMainToolBarIsVisible()) {
			return;
		}
		recyclerPopup.post(() -> adapter.notifyDataSetChanged());
	}

	@Override
	public void messageAdded(List<Message> message) {
		runOnUiThread(this::updateMessagesButton);
	}

	@Override
	public void messageDeleted(int messageCategory) {
		runOnUiThread(this::updateMessagesButton);
	}

	public void updateEmblem() {
		emblemLarge.setImageBitmap(ResByName.countryEmblemById(PlayerCountry.getInstance().getId()));
	}

	public void updateMessagesButton() {
		// Glide loads are skipped while the view is detached from the window.
		if (isAttachedToWindow) {
			if (MessagesController.getInstance().hasUrgent()) {
				Glide.with(this).load(R.drawable.bt_messages_urgent).into(messagesButton);
			} else if (MessagesController.getInstance().hasUnread()) {
				Glide.with(this).load(R.drawable.bt_messages_new).into(messagesButton);
			} else {
				Glide.with(this).load(R.drawable.bt_messages_empty).into(messagesButton);
			}
		}
	}

	@Override
	public void bigResearchUpdated(BigResearchType research) {
		runOnUiThread(this::updateResearchUI);
	}

	@Override
	public void onNewspaperUpdated() {
		animateNewspaperButton();
	}

	@Override
	public void parleyWarUpdated() {
		updateSideButtons();
	}

	public void onPendingMeetingsUpdated() {
		updateSideButtons();
	}

	private void updateSideButtons() {
		Context context = GameEngineController.getContext();
		boolean noAttackEnemies;
		boolean noDefenceEnemies;
		int parleyWarCount;
		int meetingsCount;
		InvasionController invasionController = InvasionController.getInstance();
		// Counts are read on the calling thread and captured for the UI block.
		noAttackEnemies = invasionController.getInvasionAttackPlayer().size() == 0;
		noDefenceEnemies = invasionController.getInvasionDefencePlayer().size() == 0;
		parleyWarCount = invasionController.getNotSeeInvasion();
		meetingsCount = MeetingsController.getInstance().getUnvotedMeetingsAmount();
		runOnUiThread(() -> {
			// The parley button shows only when some attacking or defending invasion exists and
			// the current screen is none of the listed activities.
			if (!(noAttackEnemies && noDefenceEnemies) && !(context instanceof ParleyWarActivity) && !(context instanceof BigResearchActivity)
					&& !(context instanceof ParleyTradeOrResultActivity) && !(context instanceof Map3DActivity)) {
				if (!(context instanceof Map3DActivity)) {
					parleyText.setVisibility(View.VISIBLE);
					parleyButton.setVisibility(View.VISIBLE);
					parleyText.setText(String.valueOf(parleyWarCount));
				}

			} else {
				parleyText.setVisibility(View.GONE);
				parleyButton.setVisibility(View.GONE);
				isParleyButtonFirst = false;
				// With no enemies at all, ParleyWarActivity is also removed from the activity
				// stack. Hiding it only because of the current screen keeps it.
				if (noAttackEnemies && noDefenceEnemies) {
					GameEngineController.removeActivity(new StackElement(ParleyWarActivity.class));
				}
			}
			if (meetingsCount > 0 && !(context instanceof MeetingsActivity) && !(context instanceof BigResearchActivity) && !(context instanceof ParleyTradeOrResultActivity) && !(context instanceof Map3DActivity)) {
				meetingsText.setText(String.valueOf(meetingsCount));
				meetingsText.setVisibility(View.VISIBLE);
				meetingsButton.setVisibility(View.VISIBLE);

			} else {
				// INVISIBLE rather than GONE keeps the meetings button's space in the layout.
				meetingsText.setVisibility(View.INVISIBLE);
				meetingsButton.setVisibility(View.INVISIBLE);
				isMeetingButtonFirst = false;
			}
			// Parley is configured before meetings. It reads isMeetingButtonFirst as left by
			// earlier calls.
			configureParleyButton();
			configureMeetingsButton();
		});
	}


	private void configureParleyButton() {
		if (parleyButton.getVisibility() == View.VISIBLE) {
			// Margins scale with the button height. For a height of 100, the margin is 115 above
			// the meetings button, or 8 when parley is placed first.
			int heightbtPlayerResources = GameEngineController.getDisplayMetrics().getMetrics("btButton").height;
			if (isMeetingButtonFirst) {
				ConstraintLayout.LayoutParams buttonParams = (ConstraintLayout.LayoutParams) parleyButton.getLayoutParams();
				buttonParams.setMargins(0, 0, 0, (int) (heightbtPlayerResources * 1.15));
			} else {
				ConstraintLayout.LayoutParams buttonParams = (ConstraintLayout.LayoutParams) parleyButton.getLayoutParams();
				buttonParams.setMargins(0, 0, 0, (int) (heightbtPlayerResources * 0.08));
				// Marks parley as occupying the first slot. It is reset to false when the parley
				// button is hidden.
				isParleyButtonFirst = true;
			}
		}
	}

}
