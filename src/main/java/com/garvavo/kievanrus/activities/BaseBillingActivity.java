/*
 * Runs Google Play Billing for the activities built on it: it connects on creation, starts
 * purchases and turns confirmed results into in-game rewards. setBillingUpdate connects and
 * replays purchases the account already holds, while buyInAppShopProduct checks the context and
 * network before initiatePurchase opens the Play purchase screen. Results come back to
 * onPurchasesUpdated, because the client is built with this activity as its listener.
 * handlePurchases then verifies each signature, consumes or acknowledges new items and hands them
 * to InAppShopController, and afterApplyPurchase resets the sell-out timer and closes sale
 * dialogs. The single billingClient field is shared by all these steps and is closed in onDestroy.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InAppShopController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.dialogs.BaseFullScreenDialog;
import com.garvavo.kievanrus.dialogs.SellOutGemsMadnessDialog;
import com.garvavo.kievanrus.dialogs.SellOutInfoDialog;
import com.garvavo.kievanrus.dialogs.SellOutRoyalDialog;
import com.garvavo.kievanrus.dialogs.SellOutStartDialog;
import com.garvavo.kievanrus.dialogs.SellOutSubscriptionDialog;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.factories.InAppShopFactory;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.InAppShopSecurity;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BaseBillingActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Null until onCreate runs setBillingUpdate; it is replaced by setBillingUpdate and by
     * buyInAppShopProduct when the current client is not ready.
     */
    protected BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBillingUpdate();
    }

    /**
     * Ends any earlier connection first, so two clients never both report to this listener. It
     * then reconnects, and once setup succeeds it queries owned one-time items and then
     * subscriptions. Each non-empty list goes through handlePurchases, so purchases made while the
     * app was closed are still applied.
     */
    public void setBillingUpdate() {
        if (this.billingClient != null) {
            this.billingClient.endConnection();
        }

        this.billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();

        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<Purchase> list = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                    if (list != null && list.size() > 0) {
                        handlePurchases(list);
                    }
                    list = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
                    if (list != null && list.size() > 0) {
                        handlePurchases(list);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Returns the first active subscription whose first SKU equals the gold gems subscription id.
     * It returns null when the client is missing or not ready, or when no purchase matches; only
     * the first SKU of each purchase is compared.
     */
    public Purchase getQueryPurchasesGoldGemsSUBS() {
        if (billingClient != null && billingClient.isReady()) {
            List<Purchase> list = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
            if (list != null && list.size() > 0) {
                for (Purchase it : list) {
                    if (it.getSkus().get(0).equals(InAppShopFactory.getProductIdForType(InAppPurchaseType.GOLD_GEMS_SUBSCRIPTION))) {
                        return it;
                    }
                }
            }
        }
        return null;
    }

    public void buyInAppShopProduct(InAppPurchaseType type, String saleOutPart) {
        // A non-null saleOutPart means the discounted variant of the product is being bought.
        KievanLog.main("BaseBillingActivity -> trying to buy " + type + (saleOutPart != null ? " with sale out -50%" : ""));

        // purchases are not started from the 3D map
        if (GameEngineController.getContext() instanceof Map3DActivity) {
            return;
        }

        if (!GameEngineController.isNetworkAvailable()) {
            KievanLog.main("BaseActivity -> buyInAppShopProduct() -> no Internet, stop buying");
            GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil().mes(R.string.in_app_shop_error_no_internet).get());
            return;
        }

        // For example, a null saleOutPart gives the plain product id, while any other value is
        // appended to it. afterApplyPurchase later recognises sell-out purchases by a "_50" or
        // "_80" inside this combined id.
        final String productId = InAppShopFactory.getProductIdForType(type) + (saleOutPart == null ? "" : saleOutPart);

        // A ready client launches at once. Otherwise a fresh client is built on the engine's
        // current context, and setup failures are shown to the player as an info event instead of
        // only being logged.
        if (billingClient.isReady()) {
            initiatePurchase(productId);
        } else {
            billingClient = BillingClient.newBuilder(GameEngineController.getContext()).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        initiatePurchase(productId);
                    } else {
                        GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil().mes(R.string.in_app_shop_error_no_gp_services).get());
                        KievanLog.error("BaseBillingActivity -> Error " + billingResult.getDebugMessage());
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Asks Play for details of exactly one SKU and launches the purchase screen for the first
     * result. The SKU type is SUBS or INAPP, depending on how InAppShopFactory classifies the
     * product id.
     */
    private void initiatePurchase(String productId) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        boolean doLaunch = true;
        if (InAppShopFactory.isSubscriptionByType(InAppShopFactory.getTypeForProductId(productId))) {
            builder.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            // On a device that does not support subscriptions, the method returns without any
            // message or log.
            int response = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
            doLaunch = (response == BillingClient.BillingResponseCode.OK);
        } else {
            builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        }

        if (!doLaunch) {
            return;
        }

        // The query is asynchronous; the flow is launched from the callback, using this activity
        // as the host.
        billingClient.querySkuDetailsAsync(builder.build(),
                (billingResult, skuDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
                            billingClient.launchBillingFlow(this, flowParams);
                        } else {
                            KievanLog.error("BaseBillingActivity -> Purchase Item not Found");
                        }
                    } else {
                        KievanLog.error("BaseBillingActivity -> Error " + billingResult.getDebugMessage());
                    }
                }
        );
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            handlePurchases(list);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            List<Purchase> result = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
            if (result != null) {
                handlePurchases(result);
            }
            result = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
            if (result != null) {
                handlePurchases(result);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            KievanLog.error("BaseBillingActivity -> Purchase Canceled");
        } else {
            KievanLog.error("BaseBillingActivity -> Error " + billingResult.getDebugMessage());
        }
    }

    /**
     * Processes purchases in list order and looks only at each purchase's first SKU. Purchases
     * whose SKU maps to no known product type are skipped.
     */
    void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {

            if (InAppShopFactory.getTypeForProductId(purchase.getSkus().get(0)) == null) {
                continue;
            }

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    KievanLog.error("BaseBillingActivity -> Error : Invalid Purchase");
                    return;
                }
                // Already acknowledged purchases are applied at once with the flag true, with no
                // further billing call.
                if (purchase.isAcknowledged()) {
                    InAppShopController.getInstance().applyPurchase(purchase.getSkus().get(0), true);
                    continue;
                }

                // New consumables are consumed and other items are acknowledged. In both cases the
                // reward is applied with the flag false, and afterApplyPurchase runs on the
                // engine's base activity only after the billing callback reports OK. A failed call
                // applies nothing.
                boolean isConsumable = InAppShopFactory.isConsumable(purchase.getSkus().get(0));
                if (isConsumable) {
                    ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.consumeAsync(params, (billingResult, purchaseToken) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            InAppShopController.getInstance().applyPurchase(purchase.getSkus().get(0), false);
                            GameEngineController.getBase().afterApplyPurchase(purchase.getSkus().get(0));
                        }
                    });
                } else {
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(params, billingResult -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            InAppShopController.getInstance().applyPurchase(purchase.getSkus().get(0), false);
                            GameEngineController.getBase().afterApplyPurchase(purchase.getSkus().get(0));
                        }
                    });
                }

            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                KievanLog.google("Purchase is Pending. Please complete Transaction");
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                KievanLog.google("Purchase Status Unknown");
            }
        }
    }

    /**
     * Manage dialogs after buying products from in-app shop
     *
     * @param productId what product was bought
     */
    protected void afterApplyPurchase(String productId) {
        // The sell-out steps run in a set order. The old timer is cancelled before the new start
        // time is stored and the finish task is posted.
        if (productId != null && (productId.contains("_50") || productId.contains("_80"))) {
            // need to stop timer, dismiss info, start new timer
            UpdatesListener.close(SellOutInfoDialog.class);
            TimerController.getInstance().cancelSellOut();
            // The sell-out start time is copied from the stored "CurrentTimeAndroid" value, or 0
            // when that key is absent.
            GameEngineController.getShared().edit().putLong("SellOutDateStart",
                    GameEngineController.getShared().getLong("CurrentTimeAndroid", 0)).apply();
            TimerController.post(GameEngineController.getBase().sellOutRunFinish);
        }

        // The thanks event is sent for every purchase, sell-out or not, and carries the product
        // id.
        GameEngineController.onEvent(EventType.THANKS, new BundleUtil().mes(R.string.in_app_shop_thanks_for_purchase)
                .mes("productId", productId).get());

        // close sale out dialog if it was opened when user made purchase
        for (Fragment fr : getSupportFragmentManager().getFragments()) {
            if (fr instanceof SellOutGemsMadnessDialog || fr instanceof SellOutRoyalDialog ||
                    fr instanceof SellOutStartDialog || fr instanceof SellOutSubscriptionDialog) {
                ((BaseFullScreenDialog) fr).dismiss();
            }
        }
    }

    /**
     * Checks the purchase JSON against its signature, using the license key from resources. An
     * IOException counts as a failed check, so that purchase is not applied.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return InAppShopSecurity.verifyPurchase(getString(R.string.google_play_license_key), signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the billing connection with the activity. A later purchase attempt finds the
        // client not ready and builds a new one.
        if (this.billingClient != null) {
            this.billingClient.endConnection();
        }
    }
}
