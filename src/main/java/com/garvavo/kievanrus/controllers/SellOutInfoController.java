/*
 * Schedules and shows the game's limited-time in-app offers and the rate-the-game prompt, and
 * binds offer cards shown in a RecyclerView. State lives in two places: shared preferences hold
 * the sell-out end time, its randomly chosen purchase type, the first-start delay and the per-day
 * "already shown" flags, while the single instance holds in-memory timers measured from
 * sellOutTime and startEasyTime. createFirstStartDate seeds the preference dates once;
 * createDateIfNeed then rolls a new one-hour sell-out when the day changes and clears the daily
 * flags. Each show method checks elapsed time, tutorial state and dialog availability before
 * firing an event through GameEngineController. onBindViewHolder fills a SellOutHolder for one
 * purchase type, wiring its buy button and sizing the card from DisplayMetricsHelper.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.BaseGdxActivity;
import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DateFormatHelper;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.widgets.CircleArcTextView;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SellOutInfoController {

    /**
     * Created on the first getInstance call and kept for the process, so the in-memory timers
     * below survive across screens but start over when the app restarts.
     */
    private static SellOutInfoController ourInstance;
    private boolean firstStartGifImage = false;

    /**
     * Epoch millis from which showGemsMadnessDialog, showKingDialog and showSubscriptionDialog
     * measure elapsed time; it is read here but assigned outside this class.
     */
    public long sellOutTime;

    /**
     * Set when the rate prompt fires; showRateGame never clears it, so it sends at most one prompt
     * until other code resets the flag.
     */
    public boolean startDialog;
    public boolean timerRestart;
    /**
     * Makes the daily flag reset in createDateIfNeed run at most once per instance, however often
     * it is called.
     */
    private boolean firstStartGame = false;
    public long startRateGame;
    /**
     * Zero means no rate prompt time is recorded, and the delay is then counted from startRateGame
     * instead.
     */
    public long lastRateTime = 0;

    /**
     * Zero disarms the easy-start timer; setStartEasyTime arms it with the current time.
     */
    private long startEasyTime = 0;
    /**
     * Thresholds in millis after sellOutTime: 13, 26 and 35 minutes. The first two are pushed
     * later while a tutorial runs, and all three live only in memory.
     */
    private long lastShowGemsMadness = 13 * 60000;
    private long startRoyalTime = 26 * 60000;
    private long startSubscriptionTime = 35 * 60000;

    public static SellOutInfoController getInstance() {
        if (ourInstance == null) {
            ourInstance = new SellOutInfoController();
        }
        return ourInstance;
    }

    /**
     * Meant to be called repeatedly; it does two independent jobs. The first, gated on network,
     * the first-start delay and the screen state, replaces an expired sell-out with one lasting an
     * hour and fires SELL_OUT while the offer is unseen. The second runs even offline and clears
     * the daily gems, royal and subscription flags when the stored clock day differs from the day
     * of the last reset.
     */
    public void createDateIfNeed() {
        if (GameEngineController.isNetworkAvailable()) {
            if (isTimeToAddSell()) {
                // Proceeds only on a non-main activity with entries on its back stack, or on
                // MainActivity with an empty back stack.
                if ((!(GameEngineController.getContext() instanceof MainActivity) && GameEngineController.sizeBackStack() > 0) ||
                    (GameEngineController.getContext() instanceof MainActivity && GameEngineController.sizeBackStack() == 0)) {

                    long currentTime = System.currentTimeMillis();

                    Calendar currentCalendar = Calendar.getInstance();
                    currentCalendar.setTimeInMillis(currentTime);
                    int currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH);

                    Calendar soldOutCalendar = Calendar.getInstance();
                    long soldOutTime = GameEngineController.getShared().getLong("SellOutDateStart", 0);
                    // The stored value is the sell-out end, so subtracting an hour gives the day
                    // it started; only the day of month is compared.
                    soldOutCalendar.setTimeInMillis(soldOutTime - 60 * 60000);
                    int soldOutDay = soldOutCalendar.get(Calendar.DAY_OF_MONTH);

                    long soldOutCurrent = GameEngineController.getShared().getLong("SellOutDateStart", 0) - currentTime;

                    // Example from createFirstStartDate: the end is set to first launch plus 85
                    // minutes and offers are allowed after 25. At minute 25 the end is 60 minutes
                    // away, which is not more than 60, and the start day equals today, so the
                    // seeded sell-out stays. The next day the end is in the past and the days
                    // differ, so the end becomes now plus one hour with a new random type.
                    if (currentDay != soldOutDay && (soldOutCurrent < 0 || soldOutCurrent > 60 * 60000)) {
                        GameEngineController.getShared().edit().putLong("SellOutDateStart", currentTime + 60 * 60000).apply();
                        GameEngineController.getShared().edit().putInt("SellOutDateType", getNewSellOut().ordinal()).apply();
                        GameEngineController.getShared().edit().putBoolean("SellOutDateSeaAds", false).apply();
                    }

                    // Fires on every call while the seen flag stays false, not only on the call
                    // that creates a sell-out.
                    if (!GameEngineController.getShared().getBoolean("SellOutDateSeaAds", false) &&
                        !GameEngineController.isNotAvailableStartAnyDialog()) {

                        GameEngineController.onEvent(EventType.SELL_OUT, null);
                    }
                }
            }
        }

        Calendar todayCalendar = Calendar.getInstance();
        // Uses the day of the stored "CurrentTimeAndroid" value, not of System.currentTimeMillis;
        // both keys read as 0 when unset.
        long today = GameEngineController.getShared().getLong("CurrentTimeAndroid", 0);
        todayCalendar.setTimeInMillis(today);
        int todayDay = todayCalendar.get(Calendar.DAY_OF_MONTH);

        Calendar soldOutCalendar = Calendar.getInstance();
        long soldOutTime = GameEngineController.getShared().getLong("SellOutDateNoInternet", 0);
        soldOutCalendar.setTimeInMillis(soldOutTime);
        int soldOutDay = soldOutCalendar.get(Calendar.DAY_OF_MONTH);

        if (todayDay != soldOutDay && !firstStartGame) {
            firstStartGame = true;
            // Records the reset day, so later calls and launches on the same stored day skip the
            // reset.
            GameEngineController.getShared().edit().putLong("SellOutDateNoInternet", GameEngineController.getShared().getLong("CurrentTimeAndroid", 0)).apply();
            GameEngineController.getShared().edit().putBoolean("SellOutGems", false).apply();
            GameEngineController.getShared().edit().putBoolean("SellOutRoyal", false).apply();
            GameEngineController.getShared().edit().putBoolean("SellOutSubscription", false).apply();
        }
    }

    /**
     * Runs only while "SellOutDateStartFirst" is unset. Offers may start 25 minutes after this
     * call, and the first sell-out ends at 85 minutes, which gives it the same one-hour span as
     * later ones.
     */
    public static void createFirstStartDate() {
        if (GameEngineController.getShared().getLong("SellOutDateStartFirst", 0) == 0) {
            GameEngineController.getShared().edit().putLong("SellOutDateStartFirst", System.currentTimeMillis() + 25 * 60000).apply();
            GameEngineController.getShared().edit().putLong("SellOutDateStart", System.currentTimeMillis() + 85 * 60000).apply();
            GameEngineController.getShared().edit().putInt("SellOutDateType", getInstance().getNewSellOut().ordinal()).apply();
            GameEngineController.getShared().edit().putBoolean("SellOutDateSeaAds", false).apply();
        }
    }

    /**
     * True once the first-start delay has passed, and also when the key was never written, since
     * its default 0 is always in the past.
     */
    public static boolean isTimeToAddSell() {
        return GameEngineController.getShared().getLong("SellOutDateStartFirst", 0) < System.currentTimeMillis();
    }

    /**
     * Returns the remaining sell-out time formatted by DateFormatHelper.formatMinute plus a
     * trailing newline. Anything above 59:59 is clamped and the clamped end is written back,
     * moving the stored end earlier; 61 minutes left becomes 59 minutes 59 seconds. After the end,
     * the negative difference is passed on unchanged.
     */
    public static String getLastTimeSell() {
        long milliseconds = GameEngineController.getShared().getLong("SellOutDateStart", 0) - System.currentTimeMillis();
        if (milliseconds > 59 * 60000 + 59000) {
            GameEngineController.getShared().edit().putLong("SellOutDateStart", System.currentTimeMillis() + 59 * 60000 + 59000).apply();
            milliseconds = 59 * 60000 + 59000;
        }
        return DateFormatHelper.formatMinute(new Date(milliseconds)) + "\n";
    }

    /**
     * Acceleration earned by watching ads, kept in the shared preferences beside the sell-out
     * dates: "AccelerationTimeLeft" holds the seconds granted, "AccelerationCount" the ads watched.
     */
    public static class SellOutInfo {
        /**
         * Reads 0 before any ad has been counted.
         */
        public int getAccelerationCount() {
            return GameEngineController.getShared().getInt("AccelerationCount", 0);
        }
    }

    /**
     * Returns a new stateless wrapper each time; its getter reads preferences afresh.
     */
    public SellOutInfo getSellOutInfo() {
        return new SellOutInfo();
    }

    /**
     * Adds the seconds one watched ad grants and counts that ad.
     */
    public void addTimeLeft(int seconds) {
        // One editor commits both keys in a single apply; each value is read, incremented and
        // written back.
        GameEngineController.getShared().edit()
                .putLong("AccelerationTimeLeft", GameEngineController.getShared().getLong("AccelerationTimeLeft", 0) + seconds)
                .putInt("AccelerationCount", getSellOutInfo().getAccelerationCount() + 1)
                .apply();
    }

    /**
     * True once the stored end is past, or when no end is stored.
     */
    public static boolean isTimeToEnd() {
        return GameEngineController.getShared().getLong("SellOutDateStart", 0) < System.currentTimeMillis();
    }

    public boolean isFirstStartGifImage() {
        return firstStartGifImage;
    }

    public void setFirstStartGifImage(boolean firstStartGifImage) {
        this.firstStartGifImage = firstStartGifImage;
    }

    /**
     * Picks one of six purchase types through RandomHelper.randomBetween with bounds 0 and size
     * minus 1. Its ordinal is what createDateIfNeed and createFirstStartDate store under
     * "SellOutDateType".
     */
    public InAppPurchaseType getNewSellOut() {
        ArrayList<InAppPurchaseType> inAppTypes = new ArrayList<>();
        inAppTypes.add(InAppPurchaseType.ONE_TIME_50M);
        inAppTypes.add(InAppPurchaseType.ONE_TIME_100M);
        inAppTypes.add(InAppPurchaseType.DAILY_500K);
        inAppTypes.add(InAppPurchaseType.DAILY_1M);
        inAppTypes.add(InAppPurchaseType.GEMS_45000);
        inAppTypes.add(InAppPurchaseType.GEMS_93750);

        return inAppTypes.get(RandomHelper.randomBetween(0, inAppTypes.size() - 1));
    }

    /**
     * Proceeds when the rating status is not 2, no prompt was started, dialogs are not blocked and
     * the context is not a BaseGdxActivity.
     */
    public void showRateGame() {
        int ratingGameStatus = GameEngineController.getShared().getInt("RatingGameStatus", 0);
        if (ratingGameStatus != 2 &&
            !startDialog &&
            !GameEngineController.isNotAvailableStartAnyDialog() &&
            !(GameEngineController.getContext() instanceof BaseGdxActivity)) {

            long currentTime = System.currentTimeMillis();
            long lastTime = currentTime - startRateGame;

            // Three timing cases. With no lastRateTime, the prompt comes 30 minutes after
            // startRateGame, or 15 minutes when the status is 1; otherwise it comes 30 minutes
            // after lastRateTime. With status 1, startRateGame 16 minutes ago and lastRateTime 0,
            // the second case matches.
            if ((lastRateTime == 0 && lastTime >= 30 * 60000) ||
                (lastRateTime == 0 && lastTime >= 15 * 60000 && ratingGameStatus == 1) ||
                (lastRateTime > 0 && currentTime - lastRateTime >= 30 * 60000 )) {
                // Also checks the engine's own isStartDialog flag; if that is set, nothing changes
                // and the next call retries.
                if (!GameEngineController.getInstance().isStartDialog) {
                    startDialog = true;
                    GameEngineController.onEvent(EventType.RATE_GAME, null);
                }
            }
        }
    }

    /**
     * Runs only when armed and more than 5 minutes have passed. If getHaveResourcesByType reports
     * 1600 gems, the timer is disarmed; during a tutorial it re-arms from now; otherwise it fires
     * SELL_OUT_START_DIALOG and disarms. If dialogs are blocked or the game is paused, the timer
     * stays armed and the next call retries.
     */
    public void showSellOutEasyDialog() {
        if (startEasyTime != 0 && System.currentTimeMillis() - startEasyTime > 5 * 60000) {
            if (!PlayerCountry.getInstance().getHaveResourcesByType(IndustryType.GEMS, BigDecimal.valueOf(1600))) {
                if (InteractiveController.getInstance().getStep() == 0 &&
                    !InteractiveController.getInstance().isAdditionalTutorialStarted()) {

                    if (!GameEngineController.isNotAvailableStartAnyDialog() &&
                        !(GameEngineController.getContext() instanceof BaseGdxActivity) &&
                        !GameEngineController.getBase().paused) {

                        GameEngineController.onEvent(EventType.SELL_OUT_START_DIALOG, null);
                        startEasyTime = 0;
                    }
                } else {
                    setStartEasyTime();
                }
            } else {
                startEasyTime = 0;
            }
        }
    }

    public void setStartEasyTime() {
        startEasyTime = System.currentTimeMillis();
    }

    /**
     * Fires once per daily flag reset after lastShowGemsMadness has elapsed. During a tutorial the
     * threshold moves to 10 minutes past the current elapsed time, so 14 minutes becomes 24. If
     * only dialogs are blocked, the threshold stays and the next call retries.
     */
    public void showGemsMadnessDialog() {
        long timeRemains = System.currentTimeMillis() - sellOutTime;

        if (timeRemains >= lastShowGemsMadness && !GameEngineController.getShared().getBoolean("SellOutGems", false)) {
            if (InteractiveController.getInstance().getStep() == 0 &&
                !InteractiveController.getInstance().isAdditionalTutorialStarted()) {

                if (!GameEngineController.isNotAvailableStartAnyDialog() &&
                    !(GameEngineController.getContext() instanceof BaseGdxActivity) &&
                    !GameEngineController.getBase().paused) {

                    // The flag is saved before the event is sent, so later calls skip it whatever
                    // the event handler does.
                    GameEngineController.getShared().edit().putBoolean("SellOutGems", true).apply();
                    GameEngineController.onEvent(EventType.SELL_OUT_GEMS_MADNESS_DIALOG, null);
                }
            } else {
                lastShowGemsMadness = timeRemains + 10 * 60000;
            }
        }
    }

    /**
     * Follows the same pattern as showGemsMadnessDialog, using startRoyalTime and a 20-minute
     * push: a tutorial running at 30 minutes elapsed moves the threshold to 50.
     */
    public void showKingDialog() {
        long timeRemains = System.currentTimeMillis() - sellOutTime;

        if (timeRemains >= startRoyalTime && !GameEngineController.getShared().getBoolean("SellOutRoyal", false)) {
            if (InteractiveController.getInstance().getStep() == 0 &&
                !InteractiveController.getInstance().isAdditionalTutorialStarted()) {
                if (!GameEngineController.isNotAvailableStartAnyDialog() &&
                    !(GameEngineController.getContext() instanceof BaseGdxActivity) &&
                    !GameEngineController.getBase().paused) {

                    GameEngineController.getShared().edit().putBoolean("SellOutRoyal", true).apply();
                    GameEngineController.onEvent(EventType.SELL_OUT_ROYAL_DIALOG, null);
                }
            } else {
                startRoyalTime = timeRemains + 20 * 60000;
            }
        }
    }

    /**
     * Has no deferral: once 35 minutes have passed, every condition is rechecked on each call. The
     * flag is set only when all of them hold, for example when getHaveResourcesByType denies 5000
     * gold per day and isGoldGemsSubscriptionAndTime is false.
     */
    public void showSubscriptionDialog() {
        long timeRemains = System.currentTimeMillis() - sellOutTime;

        if (timeRemains >= startSubscriptionTime && !GameEngineController.getShared().getBoolean("SellOutSubscription", false)) {
            if (!PlayerCountry.getInstance().getHaveResourcesByType(OtherResourceType.GOLD_PER_DAY, BigDecimal.valueOf(5000)) &&
                !InAppShopController.getInstance().isGoldGemsSubscriptionAndTime() &&
                InteractiveController.getInstance().getStep() == 0 &&
                !InteractiveController.getInstance().isAdditionalTutorialStarted() &&
                !GameEngineController.isNotAvailableStartAnyDialog() &&
                !(GameEngineController.getContext() instanceof BaseGdxActivity) &&
                !GameEngineController.getBase().paused) {

                GameEngineController.getShared().edit().putBoolean("SellOutSubscription", true).apply();
                GameEngineController.onEvent(EventType.SELL_OUT_SUBSCRIPTION, null);
            }
        }
    }

    /**
     * Binds one offer card. The context comes from GameEngineController and is cast to
     * BaseActivity on click, so it must be one. The type-specific branches look up views that the
     * card's layout must contain for that type, and the sizing block runs only when sellHeightsArc
     * is set.
     */
    public void onBindViewHolder(SellOutHolder holder, InAppPurchaseType inAppPurchaseType) {
        Context context = GameEngineController.getContext();

        holder.oldPrice.setText(StringsFactory.getOldPrice(inAppPurchaseType));
        holder.buySellText.setText(StringsFactory.getBuyPrice(inAppPurchaseType));
        holder.newPrice.setText(context.getString(R.string.gems_sell, StringsFactory.getSellProcent(inAppPurchaseType)));
        holder.buySellButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // When acceleration is not enabled, the TOP_3_SALES card buys TOP_3_SINGLE_SALES
                // instead.
                if (inAppPurchaseType == InAppPurchaseType.TOP_3_SALES && !InAppShopController.getInstance().getAccelerationEnabled()) {
                    ((BaseActivity) context).buyInAppShopProduct(InAppPurchaseType.TOP_3_SINGLE_SALES, null);
                } else {
                    ((BaseActivity) context).buyInAppShopProduct(inAppPurchaseType, null);
                }
            }
        });

        // Masking with 0xffffff drops the alpha byte, so the hex string can go into a font color
        // attribute.
        String greenColor = "#" + Integer.toHexString(GameEngineController.getColor(R.color.colorGreenSale) & 0xffffff);
        String whiteColor = "#" + Integer.toHexString(GameEngineController.getColor(R.color.colorWhite) & 0xffffff);

        if (inAppPurchaseType.equals(InAppPurchaseType.EASY_START)) {
            holder.infoButton.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    String text;

                    text = GameEngineController.getString(StringsFactory.getPremiumInfo(InAppPurchaseType.EPIDEMIES));
                    // Adds the 24-hour line when isPurchasesInTime reports EPIDEMIES as not
                    // active.
                    if (!InAppShopController.getInstance().isPurchasesInTime(InAppPurchaseType.EPIDEMIES)) {
                        text += ("\n" + GameEngineController.getString(R.string.title_effect_lifetime_24_hours));
                    }
                    GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil().mes(text).get());
                }
            });
            // The bonus line reads 2480 + 5400 = 7880 gems, with the middle amount in green.
            String str1 = "[img src=ic_resources_gems/] " + NumberHelp.get(2480) + " + ";
            String str2 = "[img src=ic_resources_gems/] " + NumberHelp.get(5400);
            String str3 = " = [img src=ic_resources_gems/] " + NumberHelp.get(7880);
            Spanned spannedText1 = Html.fromHtml(getColoredSpanned(str1, whiteColor));
            Spanned spannedText2 = Html.fromHtml(getColoredSpanned(str2, greenColor));
            Spanned spannedText3 = Html.fromHtml(getColoredSpanned(str3, whiteColor));

            holder.bonus1.setText(new SpannableStringBuilder().append(spannedText1).append(spannedText2).append(spannedText3));
        } else if (inAppPurchaseType.equals(InAppPurchaseType.ROYAL_SET)) {

            configureRoyalCard(holder);

            // Long descriptions scroll as a single-line marquee
            holder.tvDescription1.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                // Runs before each draw until the text exceeds two lines. It then switches to a
                // single-line marquee that repeats forever, selects the view so the marquee runs,
                // and unregisters itself. Returning true lets the frame draw.
                public boolean onPreDraw() {
                    if (holder.tvDescription1.getLineCount() > 2) {
                        holder.tvDescription1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        holder.tvDescription1.setSingleLine(true);
                        holder.tvDescription1.setMarqueeRepeatLimit(-1);
                        holder.tvDescription1.setSelected(true);
                        holder.tvDescription1.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return true;
                }
            });

            String str1 = "[img src=ic_resources_gems/] " + NumberHelp.get(8250) + " + ";
            String str2 = "[img src=ic_ads_coin/] " + NumberHelp.get(5000000);
            Spanned spannedText1 = Html.fromHtml(getColoredSpanned(str1, whiteColor));
            Spanned spannedText2 = Html.fromHtml(getColoredSpanned(str2, whiteColor));

            holder.bonus1.setText(new SpannableStringBuilder().append(spannedText1).append(spannedText2));
        } else if (inAppPurchaseType.equals(InAppPurchaseType.GEMS_MADNESS)) {

            // The title must contain "50%". That substring is recoloured green and the rest is
            // kept, so "Get 50% more" becomes "Get ", a green "50%", then " more".
            OpenSansTextView premum = holder.itemView.findViewById(R.id.packedTitle);
            if (premum != null) {
                String text = premum.getText().toString();
                int index1 = text.indexOf("50%");
                premum.setText(Html.fromHtml(
                    text.substring(0, index1) + "<font color='green'>50%</font>" + text.substring(index1 + 3)));
            }

            // Shows 8250 and 17250 across the two gems fields, the second in green.
            String str1 = "[img src=ic_resources_gems/] " + NumberHelp.get(8250) + " + ";
            String str2 = "[img src=ic_resources_gems/] " + NumberHelp.get(17250);
            Spanned spannedText1 = Html.fromHtml(getColoredSpanned(str1, whiteColor));
            Spanned spannedText2 = Html.fromHtml(getColoredSpanned(str2, greenColor));
            holder.tvGemsAmountOne.setText(new SpannableStringBuilder().append(spannedText1));
            holder.tvGemsAmountTwo.setText(new SpannableStringBuilder().append(spannedText2));
        }

        // Zero means no arc height has been computed, which leaves the layout sizes as inflated.
        if (DisplayMetricsHelper.sellHeightsArc != 0) {
            holder.background.getLayoutParams().height = (int) DisplayMetricsHelper.sellHeightsArc;
            holder.circleArc.getLayoutParams().height = (int) DisplayMetricsHelper.sellHeightsArc;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.circleArc.getLayoutParams();

            if (inAppPurchaseType.equals(InAppPurchaseType.ROYAL_SET)) {
                // Scales the current margin in place: a 100-pixel top margin becomes 31 for
                // ROYAL_SET and 29 for other types.
                params.topMargin = (int) (params.topMargin * 0.31);
            } else {
                params.topMargin = (int) (params.topMargin * 0.29);
            }

            if (inAppPurchaseType.equals(InAppPurchaseType.EASY_START)) {
                View layout = holder.itemView.findViewById(R.id.premiumCards);
                ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                params2.topMargin = 0;
            } else if (inAppPurchaseType.equals(InAppPurchaseType.GEMS_MADNESS)) {
                View layout = holder.itemView.findViewById(R.id.sellTextLayout);
                ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                params2.topMargin = 0;
            } else if (inAppPurchaseType.equals(InAppPurchaseType.ROYAL_SET)) {
                // Overrides the heights set above: with sellHeightsArc 400, the background becomes
                // 452 and the arc 340.
                holder.background.getLayoutParams().height = (int) (DisplayMetricsHelper.sellHeightsArc * 1.131);
                holder.circleArc.getLayoutParams().height = (int) (DisplayMetricsHelper.sellHeightsArc * 0.85);
            } else if (inAppPurchaseType.equals(InAppPurchaseType.TOP_3_SALES)) {
                View layout = holder.itemView.findViewById(R.id.linearPacked);
                ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                params2.bottomMargin = 0;
            }
            // Converts the dimension resource to pixels and truncates it to int.
            holder.buySellButton.getLayoutParams().height = (int) GameEngineController.getContext().getResources().getDimension(R.dimen.margin_38_dp);
        }
    }

    /**
     * Fans the three cards out: the left one is tilted -10 degrees and shifted 60 pixels right,
     * the right one mirrors it, and both move 12 pixels down. Each card is then filled by its
     * index 0, 1 or 2.
     */
    public void configureRoyalCard(SellOutHolder holder) {
        holder.leftCardContainer.setRotation(-10f);
        holder.leftCardContainer.setTranslationX(60f);
        holder.leftCardContainer.setTranslationY(12f);
        holder.rightCardContainer.setRotation(10f);
        holder.rightCardContainer.setTranslationX(-60f);
        holder.rightCardContainer.setTranslationY(12f);
        configureCard(holder.leftCardContainer, 0);
        configureCard(holder.centerCardContainer, 1);
        configureCard(holder.rightCardContainer, 2);
    }

    /**
     * Each container must hold ivIcon and tvAmount views.
     */
    public void configureCard(RelativeLayout container, int index) {
        ((ImageView) container.findViewById(R.id.ivIcon))
                .setImageResource(getRoyalCardImage(index));
        ((OpenSansTextView) container.findViewById(R.id.tvAmount))
                .setText(getRoyalCardAmount(index));
    }

    /**
     * ("x", "#ffffff") gives <font color=#ffffff><b>x</b></font>; the text is inserted without
     * escaping.
     */
    private String getColoredSpanned(String text, String color) {
        String input = "<font color=%s><b>%s</b></font>";
        return String.format(input, color, text);
    }

    /**
     * Index 1, the center card, gets 10 000; index 0, index 2 and any other index get 100 000.
     */
    public String getRoyalCardAmount(int index) {
        switch (index) {
            case 1:
                return "10 000";
            default:
                return "100 000";
        }
    }

    /**
     * Indexes 1 and 2 have their own images; 0 and any other index fall to the default.
     */
    public int getRoyalCardImage(int index) {
        switch (index) {
            case 1:
                return R.drawable.ic_in_sell_military;
            case 2:
                return R.drawable.ic_in_sell_fossil;
            default:
                return R.drawable.ic_in_sell_domestic;
        }
    }

    /**
     * Looks up every view once at creation; findViewById yields null for ids a given layout lacks.
     * The private text fields are reached directly by the enclosing class.
     */
    public static class SellOutHolder extends RecyclerView.ViewHolder {

        public OpenSansTextView oldPrice;
        public OpenSansTextView newPrice;
        public ImageView buySellButton;
        public ImageView infoButton;
        public OpenSansTextView buySellText;
        public OpenSansTextView tvDescription1;
        public ImageView background;
        public CircleArcTextView circleArc;
        private NewsTextView tvGemsAmountOne;
        private NewsTextView tvGemsAmountTwo;
        private NewsTextView bonus1;

        public RelativeLayout leftCardContainer;
        public RelativeLayout centerCardContainer;
        public RelativeLayout rightCardContainer;

        public SellOutHolder(View itemView) {
            super(itemView);
            oldPrice = itemView.findViewById(R.id.oldPrice);
            newPrice = itemView.findViewById(R.id.newPrice);
            buySellButton = itemView.findViewById(R.id.buySellButton);
            infoButton = itemView.findViewById(R.id.infoButton);
            buySellText = itemView.findViewById(R.id.buySellText);
            tvDescription1 = itemView.findViewById(R.id.tvDescription1);
            background = itemView.findViewById(R.id.background);
            circleArc = itemView.findViewById(R.id.circleArc);

            leftCardContainer = itemView.findViewById(R.id.leftCardContainer);
            centerCardContainer = itemView.findViewById(R.id.centerCardContainer);
            rightCardContainer = itemView.findViewById(R.id.rightCardContainer);

            bonus1 = itemView.findViewById(R.id.bonus1);
            tvGemsAmountOne = itemView.findViewById(R.id.tvGemsAmountOne);
            tvGemsAmountTwo = itemView.findViewById(R.id.tvGemsAmountTwo);
        }
    }
}
