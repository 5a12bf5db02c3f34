/*
 * Keeps the player's in-app shop state in a lazily created singleton loaded from SQLite
 * repositories: one-time unlocks, officers, daily income, one-day bans on epidemics, attacks and
 * riots, the gold/gems subscription and visited social networks. applyPurchase maps a product id
 * through InAppShopFactory to a purchase type, grants resources, flags or ban timers, and then
 * writes the record back, refreshes listeners and updates the Crashlytics key. Ban finish times
 * live in shared preferences, and checkPurchases reconciles the in-memory flags with them when the
 * three ban getters or updateSubscription run. Subscription state is compared with the billing
 * query held by the base activity, and its expiry is fetched from the Google Play Developer API on
 * a background AsyncTask.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.os.AsyncTask;

import com.android.billingclient.api.Purchase;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.model.SubscriptionPurchase;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.OfficerType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.RewardingVideoAdType;
import com.garvavo.kievanrus.factories.InAppShopFactory;
import com.garvavo.kievanrus.fragments.InAppShopGemsFragment;
import com.garvavo.kievanrus.fragments.InAppShopPremiumFragment;
import com.garvavo.kievanrus.fragments.OfficersFragment;
import com.garvavo.kievanrus.models.InAppShopPurchases;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.SocialVisited;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.repository.InAppShopPurchasesRepository;
import com.garvavo.kievanrus.repository.SocialVisitedRepository;
import com.garvavo.kievanrus.updated.PurchasesUpdated;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

public class InAppShopController {

    // Время дохода в МС равно 1 день.
    private final int dayMillis;
    public static final int SUBSCRIPTION_GOLD_BONUS = 3000;

    /**
     * Created on the first getInstance call and cleared by reset, so the next call reloads
     * everything from the repositories.
     */
    private static InAppShopController ourInstance;
    /**
     * Static guard set before refreshSubscriptions starts an InitSubscription task and cleared in
     * its onPostExecute, so repeated refreshes do not start overlapping expiry queries from that
     * path.
     */
    private static boolean querySubTime = false;

    /**
     * Set when the subscription is found expired while no dialog may be shown; updateSubscription
     * fires SUBSCRIPTION_EXPIRED later, once dialogs are allowed and the activity is not paused,
     * then clears it.
     */
    private boolean recoverySubscription;
    /**
     * Video-ad fields are held only in memory and are not part of the persisted purchases record.
     */
    private RewardingVideoAdType videoAdType = null;
    private boolean videoReward = false;

    /**
     * Setters here change this record only in memory; it reaches the database through the
     * repository update calls and DatabaseHelper.update elsewhere in this class.
     */
    private InAppShopPurchases purchases;
    private SocialVisited socialVisited;

    private InAppShopController() {
        //Получение покупок в МАГАЗИНЕ из SQLite, заполнение объекта
        purchases = new InAppShopPurchasesRepository().load();
        //Список соц сетей
        socialVisited = new SocialVisitedRepository().load();

        // With no stored row, defaults are created and the first-purchase flags are seeded from
        // shared preferences, which getBudgetIncrease and getGemsIncrease also write, so a lost
        // row does not bring back the doubled first-purchase bonus.
        if (purchases == null) {
            purchases = new InAppShopPurchases();
            purchases.setFirstPurchase(GameEngineController.getShared().getBoolean("IS_FIRST_PURCHASE_GOLD", false));
            purchases.setFirstPurchaseGems(GameEngineController.getShared().getBoolean("IS_FIRST_PURCHASE_GEMS", false));
            purchases.setDailyIncome(BigInteger.ZERO);
            new InAppShopPurchasesRepository().save(purchases);
        }

        if (socialVisited == null) {
            socialVisited = new SocialVisited();
            new SocialVisitedRepository().save(socialVisited);
        }

        //Работа с Firebase
        FirebaseCrashlytics.getInstance().setCustomKey("Покупки в магазине", getStringPurchases());

        // 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int; it is assigned last, so code run
        // earlier in the constructor (getStringPurchases and the checks it triggers) must not read
        // it.
        dayMillis = 24 * 3600 * 1000;
    }

    /**
     * Lazily builds the controller on the first call; every later call returns the same object
     * until reset runs.
     */
    public static InAppShopController getInstance() {
        if (ourInstance == null) {
            ourInstance = new InAppShopController();
        }
        return ourInstance;
    }

    /**
     * Only drops the static reference; objects already held by callers keep working on their own
     * copy of the state.
     */
    public void reset() {
        ourInstance = null;
    }

    public InAppShopPurchases getPurchases() {
        return purchases;
    }

    public SocialVisited getSocialVisited() {
        return socialVisited;
    }

    //Ежедневный доход
    public BigInteger getDailyIncome() {
        return purchases.getDailyIncome();
    }

    public void setDailyIncome(BigInteger income) {
        this.purchases.setDailyIncome(income);
    }

    //Отключение Эпидемии
    public boolean getEpidemiesDisabled() {
        checkPurchases(InAppPurchaseType.EPIDEMIES);
        return purchases.getEpidemiesDisabled();
    }

    public void setEpidemiesDisabled(boolean enabled) {
        purchases.setEpidemiesDisabled(enabled);
    }

    //Отключение Атаки
    public boolean getAttacksDisabled() {
        checkPurchases(InAppPurchaseType.ATTACKS);
        return purchases.getAttacksDisabled();
    }

    public void setAttacksDisabled(boolean enabled) {
        purchases.setAttacksDisabled(enabled);
    }

    //Отключение Бунта
    public boolean getRiotsDisabled() {
        checkPurchases(InAppPurchaseType.RIOTS);
        return purchases.getRiotsDisabled();
    }

    public void setRiotsDisabled(boolean enabled) {
        purchases.setRiotsDisabled(enabled);
    }

    //Премиум
    public boolean getPremiumEnabled() {
        return purchases.getPremiumEnabled();
    }

    /**
     * Premium alone is enough; otherwise a budget of at least 100,000 or a running
     * country-selection timer counts, e.g. a budget of 99,999.5 with the timer at 0 gives false.
     */
    public boolean getPremiumOrGoldEnabled() {
        if (purchases.getPremiumEnabled()) {
            return true;
        }
        return PlayerCountry.getInstance().getMainResources().getBudget().doubleValue() >= 100000.0
                || TimerController.getInstance().getSelectCountryTimer() > 0;
    }

    public void setPremiumEnabled(boolean enabled) {
        purchases.setPremiumEnabled(enabled);
    }

    //Ускорение
    public boolean getAccelerationEnabled() {
        return purchases.getAccelerationEnabled();
    }

    public void setAccelerationEnabled(boolean enabled) {
        purchases.setAccelerationEnabled(enabled);
    }

    //Ads
    public boolean getAdsDisabled() {
        return purchases.getAdsDisabled();
    }

    public void setAdsDisabled(boolean enabled) {
        purchases.setAdsDisabled(enabled);
    }

    //NAVY OFFICER
    public boolean getNavyOfficerEnabled() {
        return purchases.getNavyOfficer();
    }

    public void setNavyOfficerEnabled(boolean enabled) {
        purchases.setNavyOfficer(enabled);
    }

    //MILITARY OFFICER
    public boolean getMilitaryOfficerEnabled() {
        return purchases.getMilitaryOfficer();
    }

    public void setMilitaryOfficerEnabled(boolean enabled) {
        purchases.setMilitaryOfficer(enabled);
    }

    //TradeOfficer
    public boolean getTradeOfficerEnabled() {
        return purchases.getTradeOfficer();
    }

    public void setTradeOfficerEnabled(boolean enabled) {
        purchases.setTradeOfficer(enabled);
    }

    //TributeOfficer
    public boolean getTributeOfficerEnabled() {
        return purchases.getTributeOfficer();
    }

    public void setTributeOfficerEnabled(boolean enabled) {
        purchases.setTributeOfficer(enabled);
    }

    //GeneralOfficer
    public boolean getGeneralOfficerEnabled() {
        return purchases.getGeneralOfficer();
    }

    public void setGeneralOfficerEnabled(boolean enabled) {
        purchases.setGeneralOfficer(enabled);
    }

    //BuildingOfficer
    public boolean getBuildingOfficerEnabled() {
        return purchases.getBuildingOfficer();
    }

    public void setBuildingOfficerEnabled(boolean enabled) {
        purchases.setBuildingOfficer(enabled);
    }

    // Первая покупка Золото
    public boolean isFirstPurchase() {
        return purchases.isFirstPurchase();
    }

    public void setFirstPurchase(boolean firstPurchase) {
        purchases.setFirstPurchase(firstPurchase);
    }

    //Первая покупка Кристалы
    public boolean isFirstPurchaseGems() {
        return purchases.isFirstPurchaseGems();
    }

    public void setFirstPurchaseGems(boolean firstPurchaseGems) {
        purchases.setFirstPurchaseGems(firstPurchaseGems);
    }

    //Подписка на Gold Gems
    public boolean isGoldGemsSubscription() {
        return purchases.isGoldGemsSubscription();
    }

    public boolean isGoldGemsSubscriptionAndTime() {
        return purchases.isGoldGemsSubscriptionAndTime();
    }

    public RewardingVideoAdType getVideoAdType() {
        return this.videoAdType;
    }

    public void setVideoAdType(RewardingVideoAdType videoAdType) {
        this.videoAdType = videoAdType;
    }

    public boolean isVideoReward() {
        return videoReward;
    }

    public void setVideoReward(boolean videoReward) {
        this.videoReward = videoReward;
    }

    //Разовая покупка
    public InAppShopPurchases getNonConsumablePurchases() {
        InAppShopPurchases result = new InAppShopPurchases();
        result.setDailyIncome(BigInteger.ZERO);
        result.setAdsDisabled(purchases.getAdsDisabled());
        result.setPremiumEnabled(purchases.getPremiumEnabled());
        result.setAccelerationEnabled(purchases.getAccelerationEnabled());
        result.setFirstPurchase(purchases.isFirstPurchase());
        result.setFirstPurchaseGems(purchases.isFirstPurchaseGems());
        result.setGoldGemsSubStartTime(purchases.getGoldGemsSubStartTime());
        result.setGoldGemsSubFinishTime(purchases.getGoldGemsSubFinishTime());
        return result;
    }

    //Обновление подписки
    public void refreshSubscriptions(){
        KievanLog.main("InAppShopController -> refreshSubscriptions()");

        // getBase is used below, so nothing happens unless the current context is a BaseActivity.
        if (!(GameEngineController.getContext() instanceof BaseActivity)) {
            return;
        }

        // True only when the stored flag and the presence of a billing subscription disagree, e.g.
        // stored true with a null query result sets the flag to false and refreshes the budget UI.
        boolean isGold = purchases.isGoldGemsSubscription() != (GameEngineController.getBase().getQueryPurchasesGoldGemsSUBS() != null);
        if (isGold){
            purchases.setGoldGemsSubscription(GameEngineController.getBase().getQueryPurchasesGoldGemsSUBS() != null);
            UpdatesListener.baseBudgetUpdated();
        }

        // One background expiry lookup per run; querySubTime stays true until that task's
        // onPostExecute clears it.
        if (!querySubTime && purchases.isGoldGemsSubscription()) {
            querySubTime = true;
            new InitSubscription().execute();
        }

        // Without a subscription, a leftover finish time is zeroed and saved at once, so
        // getSubscriptionTimeLeft no longer reports time left.
        if (!purchases.isGoldGemsSubscription() && purchases.getGoldGemsSubFinishTime()>0){
            purchases.setGoldGemsSubFinishTime(0L);
            DatabaseHelper.update(purchases.getUpdateString());
        }
    }

    /**
     * Runs on the InitSubscription worker thread, because the API call below blocks on the
     * network; the bonus-timer reset is posted to the UI thread.
     */
    private void initSubscriptionTime() {
        boolean isError = false;
        Purchase subscription = GameEngineController.getBase().getQueryPurchasesGoldGemsSUBS();
        // With no billing purchase or no network, the remote query is skipped and the expiry check
        // below uses the finish time already stored.
        if (subscription != null && GameEngineController.isNetworkAvailable()) {
            SubscriptionPurchase purchase = null;
            try {
                // Credentials come from a bundled asset and are scoped to the Android Publisher
                // API so the publisher client can read subscription details.
                GoogleCredentials credentials = GoogleCredentials
                        .fromStream(GameEngineController.getContext().getAssets().open("api-5137431492504752051-863335-10840668cba6.json"))
                        .createScoped("https://www.googleapis.com/auth/androidpublisher");
                AndroidPublisher publisher = new AndroidPublisher.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), new HttpCredentialsAdapter(credentials)).setApplicationName(GameEngineController.getString(R.string.app_name)).build();
                // Looks the subscription up by package name, the first SKU of the purchase and its
                // purchase token.
                purchase = publisher.purchases().subscriptions().get(subscription.getPackageName(), subscription.getSkus().get(0), subscription.getPurchaseToken()).execute();

                // The finish time is the server's expiry, while the start time is the purchase
                // time reported by the local billing purchase.
                purchases.setGoldGemsSubFinishTime(purchase.getExpiryTimeMillis());
                purchases.setGoldGemsSubStartTime(subscription.getPurchaseTime());

                boolean bonusInDayPurchase = GameEngineController.getShared().getBoolean("GoldGemsSubBonus", false);
                long lastDate = GameEngineController.getShared().getLong("GoldGemsSubBonusDate", 0L);
                // The bonus timer is reset only when the flag is not yet set and the stored date
                // differs from this purchase time, e.g. on a first run the stored date is 0, so
                // any real purchase time qualifies.
                if (!bonusInDayPurchase && lastDate != subscription.getPurchaseTime()) {
                    GameEngineController.getShared().edit().putBoolean("GoldGemsSubBonus", true).apply();
                    GameEngineController.runOnUiThread(() -> ((BaseActivity) GameEngineController.getContext()).resetBonusTimer());
                }

                // Recorded after every successful query, so the same purchase time does not pass
                // the date check again.
                GameEngineController.getShared().edit().putLong("GoldGemsSubBonusDate", subscription.getPurchaseTime()).apply();
            } catch (IOException e) {
                // isError keeps a failed query from being treated as an expired subscription
                // below.
                isError = true;
                KievanLog.error("InAppShopController -> initSubscriptionTime - > " + e.getMessage());
                e.printStackTrace();
            }
            KievanLog.main("InAppShopController -> initSubscriptionTime - > purchase - " + purchase);
        }

        // Expiry is judged against the stored CurrentTimeAndroid value, not the system clock;
        // zeroing the start time also keeps updateSubscription from handling the same expiry
        // again.
        if (getSubscriptionTimeLeft() <= 0 && !isError) {
            purchases.setGoldGemsSubStartTime(0);

            // When no dialog can be shown now, the expiry event is deferred through
            // recoverySubscription.
            if (GameEngineController.isNotAvailableStartAnyDialog()){
                recoverySubscription = true;
            } else {
                GameEngineController.onEvent(EventType.SUBSCRIPTION_EXPIRED, null);
            }
            UpdatesListener.updateFrag(InAppShopGemsFragment.class);
        } else {
            UpdatesListener.updateFrag(InAppShopGemsFragment.class);
            UpdatesListener.updateFrag(InAppShopGemsFragment.class, 0);
        }

        UpdatesListener.baseBudgetUpdated();
        // Saves whichever of the start and finish times changed above.
        DatabaseHelper.update(purchases.getUpdateString());
    }

    public long getSubscriptionFinishTime() {
        return purchases.getGoldGemsSubFinishTime();
    }

    /**
     * Remaining time is finish time minus the stored CurrentTimeAndroid, e.g. 1,000,000 − 400,000
     * = 600,000 ms; if that preference is missing, the full finish time is returned.
     */
    public long getSubscriptionTimeLeft() {
        return getSubscriptionFinishTime() - GameEngineController.getShared().getLong("CurrentTimeAndroid", 0L);

    }

    //Время окончания периода отключения выбов/эпидемий
    public long getPurchasesFinishTime(InAppPurchaseType type) {
        long time = 0;
        switch (type) {
            case EPIDEMIES:
                time = purchases.getPurchaseDisabledFinishTime("EpidemicsDisabledFinishTime");
                break;
            case ATTACKS:
                time = purchases.getPurchaseDisabledFinishTime("AttacksDisabledFinishTime");
                break;
            case RIOTS:
                time = purchases.getPurchaseDisabledFinishTime("RiotsDisabledFinishTime");
                break;
        }
        return time;
    }

    //Сколько времени осталось
    public long getPurchasesTimeLeft(InAppPurchaseType type) {
        if (hasSharedPurchasesConstants(type)) {
            long time = getPurchasesFinishTime(type) - System.currentTimeMillis();
            if (time < 0) {
                purchases.setPurchaseDisabled(type, false);
                return 0;
            }
            return time;
        }
        return 0;
    }

    /**
     * Returns the stored flag without running checkPurchases, so it may lag behind the timers
     * until a getter or updatePurchases reconciles them.
     */
    public boolean isPurchasesInTime(InAppPurchaseType type) {
        switch (type) {
            case RIOTS:
                return purchases.getRiotsDisabled();
            case EPIDEMIES:
                return purchases.getEpidemiesDisabled();
            case ATTACKS:
                return purchases.getAttacksDisabled();
            default:
                return false;
        }
    }


    //Инициализация времени
    public void initPurchasesTime(InAppPurchaseType pType) {
        // Now plus 86,400,000 minus 1,000, e.g. now = 0 gives 86,399,000; getTimeStr then shows
        // 23:59:59 rather than switching to the day format, which starts above 86,400,000.
        long purchaseTime = System.currentTimeMillis() + this.dayMillis - 1000; // + 1 сутки в мс и -1с для корректного отображения в UI
        switch (pType) {
            case RIOTS:
                purchases.setRiotsDisabled(true);
                GameEngineController.getShared().edit().putLong("RiotsDisabledFinishTime", purchaseTime).apply();
                break;
            case EPIDEMIES:
                purchases.setEpidemiesDisabled(true);
                GameEngineController.getShared().edit().putLong("EpidemicsDisabledFinishTime", purchaseTime).apply();
                break;
            case ATTACKS:
                purchases.setAttacksDisabled(true);
                GameEngineController.getShared().edit().putLong("AttacksDisabledFinishTime", purchaseTime).apply();
                break;
            default:
                break;
        }
    }

    /**
     * The key is set to 0 rather than removed, so hasSharedPurchasesConstants stays true and
     * getPurchasesFinishTime returns 0, which keeps checkPurchases from resetting the same ban
     * again.
     */
    public void setPurchasesInitialValue(InAppPurchaseType pType) {
        switch (pType) {
            case RIOTS:
                purchases.setRiotsDisabled(false);
                GameEngineController.getShared().edit().putLong("RiotsDisabledFinishTime", 0L).apply();
                break;
            case EPIDEMIES:
                purchases.setEpidemiesDisabled(false);
                GameEngineController.getShared().edit().putLong("EpidemicsDisabledFinishTime", 0L).apply();
                break;
            case ATTACKS:
                purchases.setAttacksDisabled(false);
                GameEngineController.getShared().edit().putLong("AttacksDisabledFinishTime", 0L).apply();
                break;
            default:
                break;
        }
    }

    /**
     * Iterates every purchase type but reconciles only the three timed bans.
     */
    public void updatePurchases() {
        for (InAppPurchaseType type : InAppPurchaseType.values()) {
            if (type.equals(InAppPurchaseType.EPIDEMIES) || type.equals(InAppPurchaseType.ATTACKS) || type.equals(InAppPurchaseType.RIOTS)) {
                checkPurchases(type);
            }
        }
    }

    //Проверка покупки
    private void checkPurchases(InAppPurchaseType type) {

        //Время окончания покупки
        if ((getPurchasesTimeLeft(type) <= 0) && (getPurchasesFinishTime(type) != 0)) {
            // Ban is over: no time left and a non-zero finish time, so the flag and its preference
            // go back to their initial values.
            setPurchasesInitialValue(type);
            UpdatesListener.updateFrag(InAppShopPremiumFragment.class);
            // Покупка проиницилизирована и сейчас в работе
        } else if (!purchases.getPurchaseDisabled(type) && (getPurchasesTimeLeft(type) > 0)) {
            // Flag is off while the preference still shows time left, e.g. after the record was
            // reloaded, so the flag is switched back on.
            purchases.setPurchaseDisabled(type, true);
            UpdatesListener.updateFrag(InAppShopPremiumFragment.class);
        }
    }

    //Проврека на существование покупки
    public boolean hasSharedPurchasesConstants(InAppPurchaseType type) {
        String key = "";

        switch (type) {
            case RIOTS:
                key = "RiotsDisabledFinishTime";
                break;
            case EPIDEMIES:
                key = "EpidemicsDisabledFinishTime";
                break;
            case ATTACKS:
                key = "AttacksDisabledFinishTime";
                break;
            default:
                break;
        }

        return GameEngineController.getShared().contains(key);
    }

    /**
     * True as soon as any of the three ban keys exists, whatever its value.
     */
    public boolean hasSharedAnyConstantsPurchases() {
        if (hasSharedPurchasesConstants(InAppPurchaseType.EPIDEMIES)) {
            return true;
        }
        if (hasSharedPurchasesConstants(InAppPurchaseType.ATTACKS)) {
            return true;
        }

        return hasSharedPurchasesConstants(InAppPurchaseType.RIOTS);
    }

    /**
     * Synchronizes the stored time, handles a subscription that has run out, delivers a deferred
     * expiry event, and finally reconciles the three bans.
     */
    public void updateSubscription() {
        TimerController.updateSynchronizedChangeSettingTime();
        if (purchases.isGoldGemsSubscription()){
            // Acts only on an expired subscription whose start time is still set and when dialogs
            // are allowed; refreshSubscriptions then checks billing, and if the subscription is
            // gone the expiry event fires here.
            if (getSubscriptionTimeLeft() <= 0 && purchases.getGoldGemsSubStartTime() != 0 && !GameEngineController.isNotAvailableStartAnyDialog()){
                refreshSubscriptions();
                if (!purchases.isGoldGemsSubscription()){
                    GameEngineController.onEvent(EventType.SUBSCRIPTION_EXPIRED, null);
                    UpdatesListener.updateFrag(InAppShopGemsFragment.class);
                }
            }
        }

        // Delivers the expiry event that initSubscriptionTime deferred, once dialogs are allowed
        // and the activity is not paused.
        if (recoverySubscription && !GameEngineController.isNotAvailableStartAnyDialog() && !GameEngineController.getBase().paused) {
            GameEngineController.onEvent(EventType.SUBSCRIPTION_EXPIRED, null);
            recoverySubscription = false;
        }

        updatePurchases();
    }

    //Таймер
    public String getTimeStr(long timeMs) {
        if (timeMs <= 0) {
            return "00:00:00";
        }

        if (timeMs > dayMillis) {
            return GameEngineController.getString(R.string.days, (int) (timeMs / dayMillis));
        }

        int sec = (int) (timeMs / 1000 % 60);
        int min = (int) (timeMs / 1000 / 60 % 60);
        int hrs = (int) (timeMs / 1000 / 60 / 60 % 60);

        return String.format("%02d:%02d:%02d", hrs, min, sec);
    }

    //Период обновления таймера
    public long getTimerPeriod(long timeMs) {
        if (timeMs > dayMillis){
            return timeMs % dayMillis;
        }

        return 1000;
    }

    /**
     * The first gold purchase is doubled, e.g. 500,000 becomes 1,000,000; the flag is written to
     * the model, preferences and repository before returning, so later purchases are not doubled.
     */
    private int getBudgetIncrease(int gold) {
        if (isFirstPurchase()) {
            return gold;
        } else {
            setFirstPurchase(true);
            GameEngineController.getShared().edit().putBoolean("IS_FIRST_PURCHASE_GOLD", true).apply();
            new InAppShopPurchasesRepository().update(purchases);
            return gold * 2;
        }

    }

    /**
     * Same doubling rule for the first gems purchase, e.g. 600 becomes 1,200, with its own flag
     * and preference key.
     */
    private int getGemsIncrease(int gold) {
        if (isFirstPurchaseGems()) {
            return gold;
        } else {
            setFirstPurchaseGems(true);
            GameEngineController.getShared().edit().putBoolean("IS_FIRST_PURCHASE_GEMS", true).apply();
            new InAppShopPurchasesRepository().update(purchases);
            return gold * 2;
        }
    }

    //Применение покупки
    public void applyPurchase(String productId, boolean checkOnline) {
        Context context = GameEngineController.getContext();
        PlayerCountry playerCountry = PlayerCountry.getInstance();

        switch (InAppShopFactory.getTypeForProductId(productId)) {
            /*Блокировать Бунты*/
            case RIOTS:
                // Each single ban sets its flag and a finish time one day ahead; an attack ban
                // also cancels any invasion on the player.
                setRiotsDisabled(true);
                initPurchasesTime(InAppPurchaseType.RIOTS);
                break;
            /*Блокировать Эпидемию*/
            case EPIDEMIES:
                setEpidemiesDisabled(true);
                initPurchasesTime(InAppPurchaseType.EPIDEMIES);
                break;
            /*Блокировать Атаки*/
            case ATTACKS:
                setAttacksDisabled(true);
                initPurchasesTime(InAppPurchaseType.ATTACKS);
                GameEngineController.getInstance().getInvasionController().cancelInvasionOnPlayer();
                break;
            /*0.5 mil. золота*/
            case ONE_TIME_500K:
                // The animation shows the amount actually added, including any first-purchase
                // doubling.
                int gold500k = getBudgetIncrease(500000);
                playerCountry.addResourcesByType(OtherResourceType.GOLD, BigDecimal.valueOf(gold500k));
                ((BaseActivity) context).startCloudAnimation(true, false, gold500k);
                break;
            /*1.0 mil. золота*/
            case ONE_TIME_1M:
                int gold1m = getBudgetIncrease(1000000);
                playerCountry.addResourcesByType(OtherResourceType.GOLD, BigDecimal.valueOf(gold1m));
                ((BaseActivity) context).startCloudAnimation(true, false, gold1m);
                break;
            /*5.0 mil. золота*/
            case ONE_TIME_5M:
                int gold5m = getBudgetIncrease(5000000);
                playerCountry.addResourcesByType(OtherResourceType.GOLD, BigDecimal.valueOf(gold5m));
                ((BaseActivity) context).startCloudAnimation(true, false, gold5m);
                break;
            /*10.0 mil. золота*/
            case ONE_TIME_10M:
                int gold10m = getBudgetIncrease(10000000);
                playerCountry.addResourcesByType(OtherResourceType.GOLD, BigDecimal.valueOf(gold10m));
                ((BaseActivity) context).startCloudAnimation(true, false, gold10m);
                break;
            /*50.0 mil. золота*/
            case ONE_TIME_50M:
                int gold50m = getBudgetIncrease(50000000);
                playerCountry.addResourcesByType(OtherResourceType.GOLD, BigDecimal.valueOf(gold50m));
                ((BaseActivity) context).startCloudAnimation(true, false, gold50m);
                break;
            /*100.0 mil. золота*/
            case ONE_TIME_100M:
                int gold100m = getBudgetIncrease(100000000);
                playerCountry.addResourcesByType(OtherResourceType.GOLD, BigDecimal.valueOf(gold100m));
                ((BaseActivity) context).startCloudAnimation(true, false, gold100m);
                break;
            /*5 тыс. золота в день*/
            case DAILY_5K:
                // Daily packs add to the existing income, e.g. 5,000 then 10,000 gives 15,000 per
                // day when neither is a first purchase, after which budget growth is recomputed.
                int gold5k = getBudgetIncrease(5000);
                setDailyIncome(getDailyIncome().add(BigInteger.valueOf(gold5k)));
                GameEngineController.getInstance().getTributeController().updateBudgetGrowth();
                ((BaseActivity) context).startCloudAnimation(false, false, gold5k);
                UpdatesListener.baseBudgetUpdated();
                break;
            /*10 тыс. золота в день*/
            case DAILY_10K:
                int gold10k = getBudgetIncrease(10000);
                setDailyIncome(getDailyIncome().add(BigInteger.valueOf(gold10k)));
                GameEngineController.getInstance().getTributeController().updateBudgetGrowth();
                ((BaseActivity) context).startCloudAnimation(false, false, gold10k);
                UpdatesListener.baseBudgetUpdated();
                break;
            /*50 тыс. золота в день*/
            case DAILY_50K:
                int gold50k = getBudgetIncrease(50000);
                setDailyIncome(getDailyIncome().add(BigInteger.valueOf(gold50k)));
                GameEngineController.getInstance().getTributeController().updateBudgetGrowth();
                ((BaseActivity) context).startCloudAnimation(false, false, gold50k);
                UpdatesListener.baseBudgetUpdated();
                break;
            /*100 тыс. золота в день*/
            case DAILY_100K:
                int gold100k = getBudgetIncrease(100000);
                setDailyIncome(getDailyIncome().add(BigInteger.valueOf(gold100k)));
                GameEngineController.getInstance().getTributeController().updateBudgetGrowth();
                ((BaseActivity) context).startCloudAnimation(false, false, gold100k);
                UpdatesListener.baseBudgetUpdated();
                break;
            /*500 тыс. золота в день*/
            case DAILY_500K:
                int gold500kDaily = getBudgetIncrease(500000);
                setDailyIncome(getDailyIncome().add(BigInteger.valueOf(gold500kDaily)));
                GameEngineController.getInstance().getTributeController().updateBudgetGrowth();
                ((BaseActivity) context).startCloudAnimation(false, false, gold500kDaily);
                UpdatesListener.baseBudgetUpdated();
                break;
            /*1.0 mil. золота в день*/
            case DAILY_1M:
                int gold1mDaily = getBudgetIncrease(1000000);
                setDailyIncome(getDailyIncome().add(BigInteger.valueOf(gold1mDaily)));
                GameEngineController.getInstance().getTributeController().updateBudgetGrowth();
                ((BaseActivity) context).startCloudAnimation(false, false, gold1mDaily);
                UpdatesListener.baseBudgetUpdated();
                break;
            /*1 day*/
            case PACK_EVENTS:
                // Sets all three one-day bans at once and cancels any invasion on the player, like
                // the ATTACKS case.
                setEpidemiesDisabled(true);
                setAttacksDisabled(true);
                setRiotsDisabled(true);
                initPurchasesTime(InAppPurchaseType.EPIDEMIES);
                initPurchasesTime(InAppPurchaseType.ATTACKS);
                initPurchasesTime(InAppPurchaseType.RIOTS);
                GameEngineController.getInstance().getInvasionController().cancelInvasionOnPlayer();
                break;
            case PREMIUM:
                setPremiumEnabled(true);
                break;
            /*Ускорение*/
            case ACCELERATION:
                setAccelerationEnabled(true);
                break;
            /*Отключение рекламы*/
            case ADS:
                setAdsDisabled(true);
                break;
            // Unlocks premium, acceleration and no-ads together.
            case PACK_PREMIUM:
                setPremiumEnabled(true);
                setAccelerationEnabled(true);
                setAdsDisabled(true);
                break;
            //Разблокировка офицеров
            case NAVY_OFFICER:
                setNavyOfficerEnabled(true);
                // With checkOnline set, only the flag is stored and the officers screen is not
                // refreshed.
                if (!checkOnline) {
                    UpdatesListener.updateFrag(OfficersFragment.class, OfficerType.NAVY_OFFICER);
                }
                break;
            case MILITARY_OFFICER:
                setMilitaryOfficerEnabled(true);
                if (!checkOnline) {
                    UpdatesListener.updateFrag(OfficersFragment.class, OfficerType.MILITARY_OFFICER);
                }
                break;
            case GENERAL_OFFICER:
                setGeneralOfficerEnabled(true);
                if (!checkOnline) {
                    UpdatesListener.updateFrag(OfficersFragment.class, OfficerType.GENERAL_OFFICER);
                }
                break;
            case TRIBUTE_OFFICER:
                setTributeOfficerEnabled(true);
                if (!checkOnline) {
                    UpdatesListener.updateFrag(OfficersFragment.class, OfficerType.TRIBUTE_OFFICER);
                }
                break;
            case TRADE_OFFICER:
                setTradeOfficerEnabled(true);
                if (!checkOnline) {
                    UpdatesListener.updateFrag(OfficersFragment.class, OfficerType.TRADE_OFFICER);
                }
                break;
            case BUILDING_OFFICER:
                setBuildingOfficerEnabled(true);
                if (!checkOnline) {
                    UpdatesListener.updateFrag(OfficersFragment.class, OfficerType.BUILDING_OFFICER);
                }
                break;
            /*Пополнение 600 кристаллами*/
            case GEMS_600:
                // Gem packs follow the first-purchase doubling rule through getGemsIncrease.
                int gems600 = getGemsIncrease(600);
                playerCountry.addResourcesByType(IndustryType.GEMS, BigDecimal.valueOf(gems600));
                ((BaseActivity) context).startCloudAnimation(false, true, gems600);
                break;
            /*пополнение 3940 кристаллами*/
            case GEMS_3940:
                int gems3940 = getGemsIncrease(3940);
                playerCountry.addResourcesByType(IndustryType.GEMS, BigDecimal.valueOf(gems3940));
                ((BaseActivity) context).startCloudAnimation(false, true, gems3940);
                break;
            case GEMS_8250:
                int gems8250 = getGemsIncrease(8250);
                playerCountry.addResourcesByType(IndustryType.GEMS, BigDecimal.valueOf(gems8250));
                ((BaseActivity) context).startCloudAnimation(false, true, gems8250);
                break;
            /*пополнение 17250 кристаллами*/
            case GEMS_17250:
                int gems17250 = getGemsIncrease(17250);
                playerCountry.addResourcesByType(IndustryType.GEMS, BigDecimal.valueOf(gems17250));
                ((BaseActivity) context).startCloudAnimation(false, true, gems17250);
                break;
            /*пополнение 45000 кристаллами*/
            case GEMS_45000:
                int gems45000 = getGemsIncrease(45000);
                playerCountry.addResourcesByType(IndustryType.GEMS, BigDecimal.valueOf(gems45000));
                ((BaseActivity) context).startCloudAnimation(false, true, gems45000);
                break;
            /*пополнение 93750 кристаллами*/
            case GEMS_93750:
                int gems93751 = getGemsIncrease(93750);
                playerCountry.addResourcesByType(IndustryType.GEMS, BigDecimal.valueOf(gems93751));
                ((BaseActivity) context).startCloudAnimation(false, true, gems93751);
                break;
            // Fixed amounts without first-purchase doubling, plus a one-day epidemics ban.
            case EASY_START:
                playerCountry.addResourcesByType(IndustryType.GOLD, BigDecimal.valueOf(5000000));
                playerCountry.addResourcesByType(IndustryType.GEMS, BigDecimal.valueOf(7880));
                ((BaseActivity) context).startCloudAnimation(true, false, 5000000);
                ((BaseActivity) context).startCloudAnimation(false, true, 7880);
                setEpidemiesDisabled(true);
                initPurchasesTime(InAppPurchaseType.EPIDEMIES);
                break;
            case GEMS_MADNESS:
                playerCountry.addResourcesByType(IndustryType.GEMS, BigDecimal.valueOf(25500));
                ((BaseActivity) context).startCloudAnimation(false, true, 25500);
                break;
            case TOP_3_SALES:
            case TOP_3_SINGLE_SALES:
                // Resources are granted only when checkOnline is false, while acceleration is
                // enabled in both cases.
                if (!checkOnline) {
                    playerCountry.addResourcesByType(IndustryType.GOLD, BigDecimal.valueOf(10000000));
                    playerCountry.addResourcesByType(IndustryType.GEMS, BigDecimal.valueOf(8250));
                    ((BaseActivity) context).startCloudAnimation(true, false, 10000000);
                    ((BaseActivity) context).startCloudAnimation(false, true, 8250);
                }
                setAccelerationEnabled(true);
                break;
            case ROYAL_SET:
                // Adds 100,000 of every fossil and domestic resource type and 10,000 of every
                // military type, plus fixed gold and gems.
                for (FossilBuildingType type : FossilBuildingType.values()) {
                    playerCountry.addResourcesByType(type, BigDecimal.valueOf(100000));
                }
                for (DomesticBuildingType type : DomesticBuildingType.values()) {
                    playerCountry.addResourcesByType(type, BigDecimal.valueOf(100000));
                }
                for (MilitaryBuildingType type : MilitaryBuildingType.values()) {
                    playerCountry.addResourcesByType(type, BigDecimal.valueOf(10000));
                }
                playerCountry.addResourcesByType(IndustryType.GOLD, BigDecimal.valueOf(5000000));
                playerCountry.addResourcesByType(IndustryType.GEMS, BigDecimal.valueOf(8250));
                ((BaseActivity) context).startCloudAnimation(true, false, 5000000);
                ((BaseActivity) context).startCloudAnimation(false, true, 8250);
                break;
            case GOLD_GEMS_SUBSCRIPTION:
                purchases.setGoldGemsSubscription(true);
                // The expiry lookup starts only when no finish time is recorded, and this path
                // does not set querySubTime.
                if (purchases.getGoldGemsSubFinishTime() == 0) {
                    new InitSubscription().execute();
                }
        }

        FirebaseCrashlytics.getInstance().setCustomKey("Покупки в магазине", getStringPurchases());
        UpdatesListener.update(PurchasesUpdated.class);
        // Saves every change made by the case above, after listeners and the Crashlytics key are
        // updated.
        new InAppShopPurchasesRepository().update(purchases);
    }

    /**
     * True only when all four visited flags are set.
     */
    public boolean isAllSocialVisited() {
        return getSocialVisited().getFacebookVisited()
                && getSocialVisited().getVkontakteVisited()
                && getSocialVisited().getInstagramVisited()
                && getSocialVisited().getTwitterVisited();
    }

    /**
     * True only when all three invited flags are set.
     */
    public boolean isAllInviteFriends() {
        return getSocialVisited().getFacebookInvited()
                && getSocialVisited().getVkontakteInvited()
                && getSocialVisited().getTwitterInvited();
    }

    /**
     * Builds a " | "-separated summary, e.g. "PREMIUM | ADS | Доход: 5000 | "; reading the three
     * ban getters runs checkPurchases, so building it can change ban state.
     */
    public String getStringPurchases() {
        String purchasesString = "";

        if (getPremiumEnabled()) {
            purchasesString += InAppPurchaseType.PREMIUM.name() + " | ";
        }

        if (getAccelerationEnabled()) {
            purchasesString += InAppPurchaseType.ACCELERATION.name() + " | ";
        }

        if (getAdsDisabled()) {
            purchasesString += InAppPurchaseType.ADS.name() + " | ";
        }

        if (getEpidemiesDisabled()) {
            purchasesString += InAppPurchaseType.EPIDEMIES.name() + " | ";
        }

        if (getAttacksDisabled()) {
            purchasesString += InAppPurchaseType.ATTACKS.name() + " | ";
        }

        if (getRiotsDisabled()) {
            purchasesString += InAppPurchaseType.RIOTS.name() + " | ";
        }

        if (getNavyOfficerEnabled()) {
            purchasesString += InAppPurchaseType.NAVY_OFFICER.name() + " | ";
        }

        if (getMilitaryOfficerEnabled()) {
            purchasesString += InAppPurchaseType.MILITARY_OFFICER.name() + " | ";
        }

        if (getGeneralOfficerEnabled()) {
            purchasesString += InAppPurchaseType.GENERAL_OFFICER.name() + " | ";
        }

        if (getTributeOfficerEnabled()) {
            purchasesString += InAppPurchaseType.TRIBUTE_OFFICER.name() + " | ";
        }

        if (getTradeOfficerEnabled()) {
            purchasesString += InAppPurchaseType.TRADE_OFFICER.name() + " | ";
        }

        if (getBuildingOfficerEnabled()) {
            purchasesString += InAppPurchaseType.BUILDING_OFFICER.name() + " | ";
        }

        if (getDailyIncome().compareTo(BigInteger.ZERO) > 0) {
            purchasesString += "Доход: " + getDailyIncome().toString() + " | ";
        }

        if (isFirstPurchase()) {
            purchasesString += "Покупал золото | ";
        }

        if (isFirstPurchaseGems()) {
            purchasesString += "Покупал кристаллы | ";
        }

        return purchasesString;
    }

    /**
     * Runs initSubscriptionTime on a background thread; onPostExecute then runs on the main thread
     * and clears querySubTime, including after an IOException, which initSubscriptionTime catches
     * itself.
     */
    public static class InitSubscription extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            getInstance().initSubscriptionTime();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            querySubTime = false;
        }
    }
}
