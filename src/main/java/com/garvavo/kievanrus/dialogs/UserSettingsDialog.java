/*
 * Builds the in-game menu dialog, which pauses the game and blocks game clicks while open, and
 * routes each menu tap to a host callback or an activity or web intent. The host activity supplies
 * two listener interfaces in onAttach; every item click goes through one shared listener, and the
 * sign-in button's visibility follows the Play Games sign-in state through signInUpdated. The
 * fields resumedGame and notEnabledClick record whether a click already resumed the game or must
 * keep clicks disabled, so onDestroy undoes only what is still pending.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.AuthorsActivity;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.ContactUsActivity;
import com.garvavo.kievanrus.activities.HelpActivity;
import com.garvavo.kievanrus.activities.UserSettingsActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GameServicesController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.fragments.InAppShopRewardedVideoFragment;
import com.garvavo.kievanrus.updated.SignInUpdated;
import com.garvavo.kievanrus.updated.ViewCloseListener;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;

public class UserSettingsDialog extends BaseCloseableDialog implements SignInUpdated {

    /**
     * Callbacks the host uses to open follow-up dialogs; each receives the calendar's last speed.
     */
    public interface UserMenuClickListener {
        void showRestartGameDialog(int index);
        void showChangeCountryDialog(int index);
    }

    /**
     * Callbacks the host uses to run Play Games actions started from this menu.
     */
    public interface GooglePlayServicesListener {
        void showCloudSaveFromMenu();
        void showLeaderBoardsFromMenu();
        void showAchievementsFromMenu();
        void startSignInFromMenu();
    }

    private UserMenuClickListener mListener;
    private GooglePlayServicesListener mPlayServicesListener;
    private SignInButton signInButton;
    /**
     * Set when the click blocking taken in onCreateView must outlast this dialog, so onDestroy
     * skips enableClicks.
     */
    boolean notEnabledClick;
    /**
     * Set once a Play Games action has resumed the game, so onDestroy neither resumes it again nor
     * reports the highlight view as closed.
     */
    private boolean resumedGame;

    public UserSettingsDialog() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a BaseActivity host is wired; the cast throws ClassCastException if that host lacks
        // either interface. Any other host leaves both listeners null.
        if (context instanceof BaseActivity) {
            mListener = (UserMenuClickListener) context;
            mPlayServicesListener = (GooglePlayServicesListener) context;
        }
    }

    private final OnOneClickListener listener = new OnOneClickListener() {
        @Override
        public void onOneClick(View v) {
            // Most branches log, run their action and then dismiss. The network-gated branches
            // post a no-internet info event and keep the menu open when offline.
            switch (v.getId()) {
                case R.id.newGame:
                    KievanLog.user("UserSettingsDialog -> clicked NewGame");
                    startNewGame();
                    dismiss();
                    break;
                case R.id.informationGames:
                    KievanLog.user("UserSettingsDialog -> clicked Information");
                    openHelp();
                    dismiss();
                    break;
                case R.id.changeCountry:
                    KievanLog.user("UserSettingsDialog -> clicked ChangeCountry");
                    changeCountry();
                    dismiss();
                    break;
                case R.id.moreGames:
                    KievanLog.user("UserSettingsDialog -> clicked MoreGames");
                    openGamesPage();
                    dismiss();
                    break;
                case R.id.gameFacebookAddress:
                    KievanLog.user("UserSettingsDialog -> clicked Facebook");
                    openGarvavoFacebookPage();
                    dismiss();
                    break;
                case R.id.gameInstagramAddress:
                    KievanLog.user("UserSettingsDialog -> clicked Help");
                    openGarvavoInstagramPage();
                    dismiss();
                    break;
                case R.id.gameVKAddress:
                    KievanLog.user("UserSettingsDialog -> clicked VKontakte");
                    openGarvavoVKPage();
                    dismiss();
                    break;
                case R.id.contactUs:
                    KievanLog.user("UserSettingsDialog -> clicked ContactUs");
                    contactUs();
                    dismiss();
                    break;
                case R.id.settingsOption:
                    KievanLog.user("UserSettingsDialog -> clicked Settings");
                    showSettings();
                    dismiss();
                    break;
                case R.id.authorsOption:
                    KievanLog.user("UserSettingsDialog -> clicked Staff");
                    authors();
                    dismiss();
                    break;
                case R.id.leaderboardsOption:
                    KievanLog.user("UserSettingsDialog -> clicked Leaderboard");
                    if (!GameEngineController.isNetworkAvailable()) {
                        GameEngineController.onEvent(
                                EventType.EVENT_INFO,
                                new BundleUtil().mes(R.string.in_app_shop_error_no_internet).get()
                        );
                    } else {
                        launchLeaderBoards();
                        // The menu closes only for a signed-in user; otherwise it stays open so
                        // the sign-in button is still reachable.
                        if (GameServicesController.getInstance().isSignedIn()) {
                            dismiss();
                        }
                    }
                    break;
                case R.id.achievementsOption:
                    KievanLog.user("UserSettingsDialog -> clicked Leaderboard");
                    if (!GameEngineController.isNetworkAvailable()) {
                        GameEngineController.onEvent(
                                EventType.EVENT_INFO,
                                new BundleUtil().mes(R.string.in_app_shop_error_no_internet).get()
                        );
                    } else {
                        launchAchievements();
                        if (GameServicesController.getInstance().isSignedIn()) {
                            dismiss();
                        }
                    }
                    break;
                case R.id.cloudOption:
                    KievanLog.user("UserSettingsDialog -> clicked CloudSave");
                    if (!GameEngineController.isNetworkAvailable()) {
                        GameEngineController.onEvent(
                                EventType.EVENT_INFO,
                                new BundleUtil().mes(R.string.in_app_shop_error_no_internet).get()
                        );
                    } else {
                        // The clicks re-enabled by the timer after 1000 ms replace the re-enable
                        // in onDestroy, which notEnabledClick suppresses.
                        GameEngineController.disableClicks();
                        notEnabledClick = true;
                        TimerController.postDelayed(GameEngineController::enableClicks, 1000L);
                        launchCloudSave();
                        if (GameServicesController.getInstance().isSignedIn()) {
                            // The back stack is cleared only on the signed-in path, just before
                            // the menu is dismissed.
                            GameEngineController.clearBackStack();
                            dismiss();
                        }
                    }
                    break;
                case R.id.sign_in_button:
                    KievanLog.user("UserSettingsDialog -> clicked Leaderboard");
                    if (!GameEngineController.isNetworkAvailable()) {
                        GameEngineController.onEvent(
                                EventType.EVENT_INFO,
                                new BundleUtil().mes(R.string.in_app_shop_error_no_internet).get()
                        );
                    } else {
                        // The dialog stays open here; the sign-in button's visibility is refreshed
                        // later through signInUpdated.
                        launchSignIn();
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        KievanLog.user("UserSettingsDialog -> onCreateView()");
        View view = super.onCreateView(inflater, DialogImageType.LARGE_77, R.layout.dialog_user_settings, true);
        // A null view from the base dialog aborts creation. No pause or click blocking has
        // happened yet, so there is nothing to undo.
        if (view == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        // dismiss on touching outside
        getDialog().setCanceledOnTouchOutside(true);
        // stop game itself
        CalendarController.getInstance().stopGame();
        // disable clicks
        GameEngineController.disableClicks();

        OpenSansButton newGame = view.findViewById(R.id.newGame);
        OpenSansButton changeCountry = view.findViewById(R.id.changeCountry);
        OpenSansButton contactUs = view.findViewById(R.id.contactUs);
        OpenSansButton moreGames = view.findViewById(R.id.moreGames);
        OpenSansButton informationGames = view.findViewById(R.id.informationGames);

        ImageView gameFacebookAddress = view.findViewById(R.id.gameFacebookAddress);
        ImageView gameVKAddress = view.findViewById(R.id.gameVKAddress);

        ImageView cloudOption = view.findViewById(R.id.cloudOption);
        ImageView leaderboardsOption = view.findViewById(R.id.leaderboardsOption);
        ImageView achievementsOption = view.findViewById(R.id.achievementsOption);
        ImageView gameInstagramAddress = view.findViewById(R.id.gameInstagramAddress);
        ImageView settingsOption = view.findViewById(R.id.settingsOption);
        ImageView authorsOption = view.findViewById(R.id.authorsOption);

        newGame.setOnClickListener(listener);
        informationGames.setOnClickListener(listener);
        changeCountry.setOnClickListener(listener);
        contactUs.setOnClickListener(listener);
        moreGames.setOnClickListener(listener);
        gameFacebookAddress.setOnClickListener(listener);
        gameVKAddress.setOnClickListener(listener);

        cloudOption.setOnClickListener(listener);
        leaderboardsOption.setOnClickListener(listener);
        achievementsOption.setOnClickListener(listener);
        gameInstagramAddress.setOnClickListener(listener);
        settingsOption.setOnClickListener(listener);
        authorsOption.setOnClickListener(listener);

        // signInButton must be assigned before signInUpdated runs, because that method
        // dereferences it.
        signInButton = view.findViewById(R.id.sign_in_button);
        centerTextInGoogleButton(signInButton);
        signInUpdated();
        signInButton.setOnClickListener(listener);

        // Passes the fully wired view tree to the highlight controller once all listeners are
        // attached.
        HighlightController.getInstance().uiLoaded((ViewGroup) view);
        return view;
    }

    /**
     * Adds 20 px of right padding to the first TextView child of the Google button and stops,
     * leaving other children unchanged.
     */
    private void centerTextInGoogleButton(SignInButton signInButton) {
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setPadding(0, 0, 20, 0);
                return;
            }
        }
    }

    /**
     * Called at creation and by the host when sign-in changes. INVISIBLE rather than GONE keeps
     * the button's space, so the layout does not shift.
     */
    @Override
    public void signInUpdated() {
        if (GameServicesController.getInstance().isSignedIn()) {
            signInButton.setVisibility(View.INVISIBLE);
        } else {
            signInButton.setVisibility(View.VISIBLE);
        }
    }

    private void showSettings() {
        Context context = GameEngineController.getContext();
        Intent intent = new Intent(context, UserSettingsActivity.class);
        // SINGLE_TOP reuses the settings activity if it is already on top instead of stacking a
        // second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private void startNewGame() {
        // Clicks stay disabled after this dialog closes, because the restart dialog opens next.
        notEnabledClick = true;
        mListener.showRestartGameDialog(CalendarController.getInstance().getLastSpeed());
    }

    private void changeCountry() {
        mListener.showChangeCountryDialog(CalendarController.getInstance().getLastSpeed());
    }

    private void openGarvavoFacebookPage() {
        Intent facebook = new Intent(Intent.ACTION_VIEW, Uri.parse(getFacebookPageURL()));
        startActivity(facebook);
    }

    /**
     * Picks the link used to open the page. With the app for package com.facebook.katana installed
     * and enabled, version codes at or above 3002850 get a facewebmodal deep link that wraps the
     * web URL, and lower ones get a page-ID deep link. A disabled app, or a NameNotFoundException
     * when it is missing, falls back to the plain web URL.
     */
    private String getFacebookPageURL() {
        String FACEBOOK_URL = "https://www.facebook.com/ExampleGamePage/";
        PackageManager packageManager = GameEngineController.getContext().getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            boolean enabled = packageManager.getPackageInfo("com.facebook.katana", 0).applicationInfo.enabled;
            if (enabled) {
                if (versionCode >= 3002850) {
                    return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
                } else {
                    return "fb://page/" + InAppShopRewardedVideoFragment.FACEBOOK_PAGE_ID;
                }
            } else {
                return FACEBOOK_URL;
            }
        } catch (PackageManager.NameNotFoundException ignored) { }
        return FACEBOOK_URL;
    }

    private void openGarvavoVKPage() {
        Intent vk = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/examplegamepage"));
        startActivity(vk);
    }

    private void openGamesPage() {
        Intent games = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleStudio"));
        startActivity(games);
    }

    /**
     * Each Play Games launcher resumes the game itself and marks it, so onDestroy does not resume
     * a second time.
     */
    private void launchCloudSave() {
        CalendarController.getInstance().resumeGame();
        resumedGame = true;
        mPlayServicesListener.showCloudSaveFromMenu();
    }

    private void launchLeaderBoards() {
        CalendarController.getInstance().resumeGame();
        resumedGame = true;
        mPlayServicesListener.showLeaderBoardsFromMenu();
    }

    private void launchAchievements() {
        CalendarController.getInstance().resumeGame();
        resumedGame = true;
        mPlayServicesListener.showAchievementsFromMenu();
    }

    /**
     * Unlike the other launchers, this one leaves the game paused, so onDestroy still resumes it.
     */
    private void launchSignIn() {
        mPlayServicesListener.startSignInFromMenu();
    }

    private void openHelp() {
        Context context = GameEngineController.getContext();
        Intent intent = new Intent(getContext(), HelpActivity.class);
        context.startActivity(intent);
    }

    private void openGarvavoInstagramPage() {
        Intent instagram = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplestudio/"));
        startActivity(instagram);
    }

    private void contactUs() {
        Context context = GameEngineController.getContext();
        Intent intent = new Intent(context, ContactUsActivity.class);
        // SINGLE_TOP reuses the contact activity if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private void authors() {
        Context context = GameEngineController.getContext();
        Intent intent = new Intent(getContext(), AuthorsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Undoes the pause and click blocking from onCreateView unless a click has already taken
     * charge of them. It then drops both listener references so the dialog keeps no hold on the
     * host activity.
     */
    @Override
    public void onDestroy() {
        if (!resumedGame) {
            CalendarController.getInstance().resumeGame();
            Context context = GameEngineController.getContext();
            // The highlight-closed notice is sent only on the path where this dialog resumes the
            // game itself.
            if (context instanceof ViewCloseListener) {
                ((ViewCloseListener) context).onHighlightViewClosed();
            }
        }
        if (!notEnabledClick) {
            GameEngineController.enableClicks();
        }
        mListener = null;
        mPlayServicesListener = null;
        super.onDestroy();
    }

}
