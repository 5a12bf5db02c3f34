/*
 * Shows a grid of free-reward offers, with rewarded video ads and social follow or invite actions,
 * and pays the rewards for them. The video buttons store an ad type on InAppShopController and
 * then show MainActivity.rewardedAd, or poll until it loads; the ad's reward callback reads that
 * type to decide what to credit. The social buttons open a page or share link in another app,
 * persist a visited or invited flag in SocialVisited, and remember purchaseType with successLoad.
 * The reward for a social action is paid only in onPause through rewardingUser, which sets
 * animation flags that the next onResume plays. Purchase updates redraw the adapter on the UI
 * thread.
 */
package com.garvavo.kievanrus.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.adapters.InAppShopRewardedVideoAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InAppShopController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.dialogs.EventInfoDialog;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.RewardingVideoAdType;
import com.garvavo.kievanrus.interfaces.ConfirmPositive;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.SocialVisited;
import com.garvavo.kievanrus.repository.SocialVisitedRepository;
import com.garvavo.kievanrus.updated.PurchasesUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.List;

public class InAppShopRewardedVideoFragment extends BaseFragment implements PurchasesUpdated, InAppShopRewardedVideoAdapter.OnClickListener {

    private InAppShopRewardedVideoAdapter adapter;
    /**
     * Builds the adapter with this fragment as its click listener and sets up a six-column grid
     * whose span sizes vary by position.
     */
    private void initAdapter(View view) {
        RecyclerView inAppMenu = view.findViewById(R.id.emptyRecView);
        adapter = new InAppShopRewardedVideoAdapter(getContext(), this);
        inAppMenu.setAdapter(adapter);
        // Clears the video-reward flag each time the view is built; the ad reward callback in
        // showRewardedVideoAd sets it back to true.
        InAppShopController.getInstance().setVideoReward(false);

        ViewCompat.setNestedScrollingEnabled(inAppMenu, false);
        // Six columns let span 3 put two cells in a row and span 2 put three, so positions 0 and 1
        // share a row, positions 2 and 3 each take a whole row, and later items go three to a row.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 6);

        // first two items share a row, headers and the invite divider take the full row, the rest go three per row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0 || position == 1) {
                    return 3;
                }
                // The invite divider position is asked from the adapter on every lookup, so it
                // follows the adapter if items before it are removed.
                if (position == 3 || position == 2 || position == adapter.getPositionForInviteDivider()) {
                    return 6;
                } else {
                    return 2;
                }
            }
        });

        layoutManager.setAutoMeasureEnabled(false);

        inAppMenu.setLayoutManager(layoutManager);
        inAppMenu.scrollToPosition(0);
    }

    /**
     * Package names compared against resolved activities to send a link to the matching social
     * app.
     */
    public static final String FACEBOOK_APP_PACKAGE_ID = "com.facebook.katana";
    private static final String VK_APP_PACKAGE_ID = "com.vkontakte.android";
    private static final String INSTAGRAM_APP_PACKAGE_ID = "com.instagram.android";
    private static final String TWITTER_APP_PACKAGE_ID = "com.twitter.android";

    /**
     * Browsers tried in openLink, in this order, when no matching social app handles the link.
     */
    private static final String CHROME_APP_PACKAGE_ID = "com.android.chrome";
    private static final String BROWSER_APP_PACKAGE_ID = "com.android.browser";

    /**
     * Set by socialIconButtonClicked, read by openLink to pick an app and by rewardingUser to pick
     * the reward, and cleared again in rewardingUser.
     */
    private InAppPurchaseType purchaseType;
    /**
     * True once a social action has been launched; until rewardingUser resets it in onPause,
     * further social taps return early without a message.
     */
    private boolean successLoad = false;

    /**
     * Public and mutable, so other code can change these link targets before a tap.
     */
    public static String FACEBOOK_PAGE_ID = "SamplePage";
    public static String FACEBOOK_URL = "https://www.facebook.com/SamplePage";
    public static String INSTAGRAM_URL = "https://www.instagram.com/_u/samplestudio";
    public static String TWITTER_URL = "https://twitter.com/samplestudio";
    public static String VK_URL = "https://vk.com/samplegroup";

    /**
     * Set by rewardingUser during onPause and consumed once in the next onResume to play the
     * matching reward animation.
     */
    private boolean showAnimationSocial;
    private boolean showAnimationInvite;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);
        initAdapter(view);
        HighlightController.getInstance().uiLoaded((ViewGroup) view);
        return view;
    }

    @Override
    public void onPurchasesUpdated() {
        // The adapter exists only after onCreateView, and the redraw is posted to the UI thread
        // because views must be changed there.
        if(adapter!=null) {
            GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
        }
    }

    @Override
    public void watchSingleButtonClicked() {
        // The ad type is kept on the InAppShopController singleton because the reward callback
        // reads it later, after the ad has played.
        InAppShopController.getInstance().setVideoAdType(RewardingVideoAdType.SINGLE);
        watchRewardedVideoAd();
    }

    @Override
    public void watchConstantButtonClicked() {
        InAppShopController.getInstance().setVideoAdType(RewardingVideoAdType.CONSTANT);
        watchRewardedVideoAd();
    }

    @Override
    public void watchGemsButtonClicked() {
        InAppShopController.getInstance().setVideoAdType(RewardingVideoAdType.GEMS);
        watchRewardedVideoAd();
    }

    @Override
    public void socialIconButtonClicked(InAppPurchaseType purchaseType) {
        SocialVisited sVisited = InAppShopController.getInstance().getSocialVisited();
        // Returns when offline or when an action is already pending; the no-internet message is
        // shown only in the offline case, so a second tap before the pause does nothing silently.
        if (!GameEngineController.isNetworkAvailable() || successLoad) {
            if (!successLoad) {
                KievanLog.main("InAppShopRewardedVideoFragment -> no Internet");
                GameEngineController.onEvent(EventType.EVENT_INFO,
                        new BundleUtil()
                        .mes(R.string.in_app_shop_error_no_internet)
                        .get());
            }
            return;
        }

        // Stored before the switch because openLink reads it to prefer the app for this network.
        this.purchaseType = purchaseType;

        switch (purchaseType) {
            case FACEBOOK:
                // A follow succeeds only once: if the page was already visited or openLink finds
                // no handler, nothing is set, successLoad stays false, and rewardingUser pays
                // nothing.
                if (!sVisited.getFacebookVisited() && openLink(getFacebookPageURL())) {
                    successLoad = true;
                    sVisited.setFacebookVisited(true);
                    new SocialVisitedRepository().update(sVisited);
                }
                break;
            case VKONTAKTE:
                if (!sVisited.getVkontakteVisited() && openLink(VK_URL)) {
                    successLoad = true;
                    sVisited.setVkontakteVisited(true);
                    new SocialVisitedRepository().update(sVisited);
                }
                break;
            case INSTAGRAM:
                if (!sVisited.getInstagramVisited() && openLink(INSTAGRAM_URL)) {
                    successLoad = true;
                    sVisited.setInstagramVisited(true);
                    new SocialVisitedRepository().update(sVisited);
                }
                break;
            case TWITTER:
                if (!sVisited.getTwitterVisited() && openLink(TWITTER_URL)) {
                    successLoad = true;
                    sVisited.setTwitterVisited(true);
                    new SocialVisitedRepository().update(sVisited);
                }
                break;
            // Invite actions do not check an earlier invite or openLink's result; they mark
            // success and persist the flag as soon as the share is launched.
            case INVITE_FRIENDS_FACEBOOK:
                successLoad = true;
                shareToFacebook();
                sVisited.setFacebookInvited(true);
                new SocialVisitedRepository().update(sVisited);
                break;
            case INVITE_FRIENDS_VKONTAKTE:
                successLoad = true;
                // The package prefix "com.vk" selects any resolved handler whose package name
                // starts with it.
                sendPost("https://vk.com/share.php?url=%s&title=%s", "com.vk");
                sVisited.setVkontakteInvited(true);
                new SocialVisitedRepository().update(sVisited);
                break;
            case INVITE_FRIENDS_TWITTER:
                successLoad = true;
                sendPost("https://twitter.com/intent/tweet?text=%s&url=%s", "com.twitter");
                sVisited.setTwitterInvited(true);
                new SocialVisitedRepository().update(sVisited);
                break;
            default:
                // Any other type clears purchaseType, so rewardingUser pays nothing for it.
                this.purchaseType = null;
        }
    }

    /**
     * Shares the store link as plain text to the first resolved activity whose package name starts
     * with the Facebook app id; if none is found it opens the web sharer URL in a view intent
     * instead.
     */
    private void shareToFacebook() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String urlToShare = "https://play.google.com/store/apps/details?id=com.garvavo.kievanrus";
        shareIntent.putExtra(Intent.EXTRA_TEXT, urlToShare);
        boolean facebookAppFound = false;

        PackageManager pm = GameEngineController.getContext().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(shareIntent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith(FACEBOOK_APP_PACKAGE_ID)) {
                shareIntent.setPackage(info.activityInfo.packageName);
                facebookAppFound = true;
                break;
            }
        }
        // no Facebook app installed: fall back to the web sharer
        if (!facebookAppFound) {
            String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + "https://play.google.com/store/apps/details?id=com.garvavo.kievanrus";
            shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));

        }
        startActivity(shareIntent);
    }

    /**
     * Fills the template's two placeholders in order with the encoded store link and the encoded
     * title, then opens the result with ACTION_VIEW, pinned to an app whose package starts with
     * packageId when one resolves.
     */
    public void sendPost(String format, String packageId) {
        String url = null;

        try {
            // Both values go into query parameters, so they are UTF-8 URL-encoded. For example,
            // the store link becomes
            // https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dcom.garvavo.kievanrus,
            // and spaces in the title become '+'.
            url = String.format(format, URLEncoder.encode("https://play.google.com/store/apps/details?id=com.garvavo.kievanrus", "UTF-8"),
                    URLEncoder.encode(GameEngineController.getString(R.string.title_recommend_new_game_by_garvavo), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The template's placeholders are filled by position, so with the Twitter template the
        // link fills text= and the title fills url=.
        Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        PackageManager pm = GameEngineController.getContext().getPackageManager();

        List<ResolveInfo> matches = pm.queryIntentActivities(shareIntent, 0);
        // There is no break here, so when several packages match, the last one wins; if none
        // matches, the package stays unset and the system picks a handler.
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith(packageId)) {
                shareIntent.setPackage(info.activityInfo.packageName);
            }
        }

        startActivity(shareIntent);
    }

    private String getFacebookPageURL() {
        PackageManager packageManager = GameEngineController.getContext().getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo(FACEBOOK_APP_PACKAGE_ID, 0).versionCode;
            boolean activated = packageManager.getPackageInfo(FACEBOOK_APP_PACKAGE_ID, 0).applicationInfo.enabled;
            if (activated) {
                if (versionCode >= 3002850) {
                    return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
                } else {
                    return "fb://page/" + FACEBOOK_PAGE_ID;
                }
            } else {
                return FACEBOOK_URL;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL;
        }
    }

    /**
     * Returns false only when no activity can handle the URL, so the caller skips marking the page
     * visited. A single handler is launched as resolved; with several, the package is chosen by
     * the preference below, or left unset for the system to resolve.
     */
    private boolean openLink(String url) {
        final Context context = GameEngineController.getContext();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);

        // An empty result means launching would fail, so nothing is started.
        if (resInfo.isEmpty()) {
            return false;
        }

        // several handlers: prefer the matching social app, then Chrome, then the stock browser
        if (resInfo.size() != 1) {
            for (ResolveInfo res : resInfo) {
                if (res.activityInfo != null) {
                    if ((VK_APP_PACKAGE_ID.equals(res.activityInfo.packageName) && purchaseType == InAppPurchaseType.VKONTAKTE) ||
                            (TWITTER_APP_PACKAGE_ID.equals(res.activityInfo.packageName) && purchaseType == InAppPurchaseType.TWITTER) ||
                            (FACEBOOK_APP_PACKAGE_ID.equals(res.activityInfo.packageName) && purchaseType == InAppPurchaseType.FACEBOOK) ||
                            (INSTAGRAM_APP_PACKAGE_ID.equals(res.activityInfo.packageName) && purchaseType == InAppPurchaseType.INSTAGRAM)) {
                        intent.setPackage(res.activityInfo.packageName);
                        break;
                    }
                }
            }

            if (intent.getPackage() == null) {
                for (ResolveInfo res : resInfo) {
                    if (res.activityInfo != null &&
                            CHROME_APP_PACKAGE_ID.equals(res.activityInfo.packageName)) {
                        intent.setPackage(res.activityInfo.packageName);
                        break;
                    }
                }
            }

            if (intent.getPackage() == null) {
                for (ResolveInfo res : resInfo) {
                    if (res.activityInfo != null &&
                            BROWSER_APP_PACKAGE_ID.equals(res.activityInfo.packageName)) {
                        intent.setPackage(res.activityInfo.packageName);
                        break;
                    }
                }
            }
        }

        ((AppCompatActivity) context).startActivityForResult(intent, 1);
        return true;
    }

    /**
     * Pays for the pending social action when one was launched: 3000 gold for a follow or 15 gems
     * for an invite. It then removes that item type from the shop list and broadcasts
     * PurchasesUpdated so lists redraw.
     */
    private void rewardingUser() {
        if (purchaseType != null && successLoad) {
            switch (purchaseType) {
                case FACEBOOK:
                case VKONTAKTE:
                case INSTAGRAM:
                case TWITTER:
                    showAnimationSocial = true;
                    // For example, a Twitter follow opens the app, which pauses this fragment;
                    // this branch then adds 3000 gold, and on return onResume plays the cloud
                    // animation with 3000.
                    PlayerCountry.getInstance().addResourcesByType(OtherResourceType.GOLD, BigDecimal.valueOf(3000));
                    break;
                case INVITE_FRIENDS_FACEBOOK:
                case INVITE_FRIENDS_VKONTAKTE:
                case INVITE_FRIENDS_TWITTER:
                    PlayerCountry.getInstance().addResourcesByType(IndustryType.GEMS, BigDecimal.valueOf(15));
                    showAnimationInvite = true;
                    break;
            }

            InAppShopRewardedVideoAdapter.removeItemTypes(purchaseType);
            UpdatesListener.update(PurchasesUpdated.class);
            KievanLog.user("InAppShopRewardedVideoFragment -> rewardingUser()");
        }

        // Both fields are reset even when nothing was paid, so a later pause cannot pay the same
        // action twice.
        purchaseType = null;
        successLoad = false;
    }

    /**
     * Shows the ad at once if it is loaded. Otherwise, when attached and online, it opens a
     * loading dialog and registers a polling callback with TimerController. When offline, it posts
     * a bad-internet message instead.
     */
    private void watchRewardedVideoAd() {
        // Blocks clicks briefly so a double tap does not start two ad requests.
        GameEngineController.disableClicksTemporary(400);

        if (MainActivity.rewardedAd != null) {
            KievanLog.user("InAppShopRewardedVideoFragment -> watchButtonClicked() showing ad");
            showRewardedVideoAd();
        } else {
            if (isAdded()) {
                KievanLog.user("InAppShopRewardedVideoFragment -> watchButtonClicked() waiting for ad");
                if (GameEngineController.isNetworkAvailable()) {
                    // The dialog needs the activity's fragment manager, so the wait is skipped
                    // when the fragment has no activity.
                    if(getActivity() == null) {
                        return ;
                    }
                    EventInfoDialog eventInfoDialog = new EventInfoDialog();
                    eventInfoDialog.setArguments(new BundleUtil()
                            .mes(R.string.rewarding_video_ads_loading)
                            .get());
                    eventInfoDialog.show(getActivity().getSupportFragmentManager(), "dialog");

                    // poll for the ad until it is loaded or the attempts run out
                    TimerController.getInstance().startUpdateAds(StorageListener.put(new ConfirmPositive() {
                        // Counts polling ticks for this click only; each click registers a new
                        // callback with its own counter.
                        int count = 0;

                        @Override
                        public void onPositive() {
                            count++;
                            // When no dialog may be shown, the loading dialog is dismissed and
                            // polling stops without showing the ad.
                            if (GameEngineController.isNotAvailableStartAnyDialog()) {
                                eventInfoDialog.dismiss();
                                TimerController.getInstance().cancelUpdateAds();

                            } else if (count < 120) {
                                if (isAdded() && isResumed()) {
                                    if (MainActivity.rewardedAd != null) {
                                        showRewardedVideoAd();
                                        eventInfoDialog.dismiss();
                                        TimerController.getInstance().cancelUpdateAds();
                                    } else {
                                        MainActivity.loadRewardedAd();
                                    }
                                }
                            } else {
                                // At tick 120 polling gives up, showing the bad-internet message
                                // only if the fragment is still resumed.
                                if (isAdded() & isResumed()) {
                                    KievanLog.main("InAppShopRewardedVideoFragment -> watchButtonClicked() -> onFinish() failed to load Ad");
                                    eventInfoDialog.dismiss();
                                    GameEngineController.onEvent(EventType.EVENT_INFO,
                                            new BundleUtil()
                                                    .mes(R.string.rewarding_video_ads_bad_internet)
                                                    .get());
                                } else {
                                    onDestroy();
                                }

                                TimerController.getInstance().cancelUpdateAds();
                            }
                        }
                    }));

                } else {
                    KievanLog.main("InAppShopRewardedVideoFragment -> no Internet");
                    GameEngineController.onEvent(EventType.BASE_INFO,
                            new BundleUtil()
                                    .mes(R.string.rewarding_video_ads_bad_internet)
                                    .get());
                }
            }
        }
    }

    /**
     * The reward callback marks a video reward on InAppShopController, defaults a null ad type to
     * SINGLE, and pays by type: 1000 gold for SINGLE, 40 gold per day for CONSTANT, or 30 gems for
     * GEMS.
     */
    private void showRewardedVideoAd() {
        MainActivity.rewardedAd.show((Activity) GameEngineController.getContext(), item -> {
            KievanLog.toast("Награждаем пользователя МАГАЗИН");

            KievanLog.main("InAppShoprewardedVideoFragment -> onRewarded() rewarding player, type: "
                    +InAppShopController.getInstance().getVideoAdType());

            PlayerCountry pc = PlayerCountry.getInstance();
            InAppShopController.getInstance().setVideoReward(true);

            if (InAppShopController.getInstance().getVideoAdType() == null)
                InAppShopController.getInstance().setVideoAdType(RewardingVideoAdType.SINGLE);

            switch (InAppShopController.getInstance().getVideoAdType()) {
                case SINGLE:
                    pc.addResourcesByType(OtherResourceType.GOLD, BigDecimal.valueOf(1000));
                    break;
                case CONSTANT:
                    pc.addResourcesByType(OtherResourceType.GOLD_PER_DAY, BigDecimal.valueOf(40));
                    break;
                case GEMS:
                    pc.addResourcesByType(IndustryType.GEMS, BigDecimal.valueOf(30));
                    break;
            }
        });
    }

    @Override
    public void onResume() {
        // Each flag is cleared before its animation starts, so an animation plays only once per
        // reward.
        if (showAnimationSocial) {
            showAnimationSocial = false;
            ((BaseActivity) GameEngineController.getContext()).startCloudAnimation(true, false, 3000);
        }

        if (showAnimationInvite) {
            showAnimationInvite = false;
            ((BaseActivity) GameEngineController.getContext()).startCloudAnimation(false, true, 15);
        }

        // Asks for a new ad on every resume so one may already be loaded when a watch button is
        // tapped.
        MainActivity.loadRewardedAd();
        super.onResume();
    }

    @Override
    public void onPause() {
        // The reward is settled before super.onPause, since launching the social app is what
        // pauses this fragment.
        rewardingUser();
        super.onPause();
    }
}
