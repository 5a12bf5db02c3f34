/*
 * Scales a fixed set of toolbar, button, emblem and icon images from a 2160x3840 design layout to
 * the current screen, caches each result as a PNG in the app's files directory, and stores its
 * scaled insets in a repository. The constructor measures the display, loads the stored metrics
 * and decides whether the cache is stale (first run, failed last run, or a changed screen size).
 * It then calls rescaleImages, which queues RescaleTask jobs on a fixed thread pool and blocks
 * until a started counter and a finished counter match. Each task decodes, scales and writes one
 * image, records its insets, and loads the bitmap into a static map or hands emblems to
 * EmblemFactory. finalCorrections must run afterwards: it retries images that failed to decode,
 * rewrites a few layout metrics, and records in shared preferences whether the next launch must
 * rescale again.
 */
package com.garvavo.kievanrus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.factories.EmblemFactory;
import com.garvavo.kievanrus.repository.DisplayMetricsRepository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DisplayMetricsHelper {
    /**
     * Screen size divided by the 2160x3840 design size, set in the constructor; for example a
     * 1080x1920 screen gives 0.5 for both.
     */
    public static float xRatio = 0f;
    public static float yRatio = 0f;
    /**
     * Intrinsic width of the ic_sell_easy_start drawable, read in the constructor.
     */
    public static int easyStartWidth;
    /**
     * Intrinsic height of the ic_map_point drawable, read in the constructor.
     */
    public static int pointSize;

    /**
     * Display density used by pxToDp and dpToPx; it stays 0 until the constructor runs.
     */
    private static float screenDensity = 0f;
    // this is initial metric for icon resize

    public static int goldHeight_base = 756;
    public static int goldWidth_base = 810;

    /**
     * Base metrics use the order left, right, top, bottom, width, height in design pixels; phMoney
     * sits 75 from the left and 44 from the top and is 702x100 in size.
     */
    public Metrics phMoney_base = new Metrics(75, 0, 44, 0, 702, 100);
    public Metrics phGems_base = new Metrics(847, 15, 44, 76, 343, 100);
    public Metrics phPopulation_base = new Metrics(1250, 0, 44, 0, 530, 100);
    public Metrics phRating_base = new Metrics(1850, 0, 44, 0, 260, 100);

    /**
     * Toolbar bases; rescaleImages turns width times xRatio and height times yRatio into the
     * target size of each image.
     */
    public Metrics phGemsGold_base = new Metrics(35, 0, 270, 0, 313, 280);
    public Metrics btMenu_base = new Metrics(242, 0, 270, 0, 556, 283);
    public Metrics btResearch_base = new Metrics(227, 0, 497, 0, 523, 284);
    public Metrics btShop_base = new Metrics(234, 0, 728, 0, 634, 283);
    public Metrics phResources_base = new Metrics(1773, 0, 270, 0, 313, 280);
    public Metrics btPause_base = new Metrics(1310, 0, 270, 0, 554, 283);
    public Metrics btNormal_base = new Metrics(1363, 0, 497, 0, 525, 284);
    public Metrics btAccelerated_base = new Metrics(1247, 0, 728, 0, 634, 283);
    /**
     * The flag's size is scaled by yRatio on both axes, which keeps its aspect ratio, and its size
     * is also the basis for every emblem's size.
     */
    public Metrics phFlag_base = new Metrics(721, 0, 308, 0, 716, 715);
    public Metrics phDate_base = new Metrics(846, 0, 275, 0, 464, 137);
    /**
     * All insets are zero, so a rescaled emblem's width and height equal the requested size.
     */
    public Metrics emblem_base = new Metrics(0, 0, 0, 0, 305, 391);
    /**
     * Only the height is set; finalCorrectionMetrics scales it and never goes through an image.
     */
    public Metrics toolbarGroup_base = new Metrics(0, 0, 0, 0, 0, 350);

    public Metrics emblemBack_base = new Metrics(0, 0, 350, 0, 600, 600);

    public Metrics emblem_frame_base = new Metrics(0, 0, 0, 0, 1164, 851);
    public Metrics button_base = new Metrics(0, 0, 0, 0, 329, 358);
    public Metrics infoButton_base = new Metrics(1028, 0, 1241, 0, 104, 104);
    public Metrics circle_base = new Metrics(0,0,0,0,118, 118);
    public Metrics icMapEmblem_base = new Metrics(0,0,0,0, 124, 124);
    /**
     * Width and height are zero because the popup's target size comes from screen fractions, not
     * from this base.
     */
    public Metrics popupBackground = new Metrics(160, 150, 280, 200, 0, 0);
    /**
     * Shared by all five order icons; their size comes from a font dimension.
     */
    public Metrics icOrderAttack = new Metrics(135, 135);

    public Metrics parameters_base = new Metrics(1016, 474);

    /**
     * Value of "DisplayVersion" in preferences, or -1 when absent; finalCorrections writes 1 after
     * a full success and -1 after a failure, and -1 forces a full rescale.
     */
    private static int upgradingFromVer;
    /**
     * -1 means not measured yet; getActivityWidth measures lazily.
     */
    private static int activityWidth = -1;

    /**
     * True during the constructor's pass, where cached PNGs are decoded straight into memory;
     * finalCorrections clears it so its retry passes only requeue failed names.
     */
    private boolean isFirstLoading = true;
    /**
     * Counts 100 ms waits in rescaleImages and is not reset between calls; at 1000 waits, about
     * 100 seconds in total, it throws.
     */
    private int timer;

    /**
     * Defaults to 2 and is replaced by the processor count; it sizes the pool and caps
     * threadsRunning in rescaleAsync.
     */
    private static int MAX_THREADS = 2;
    private static ExecutorService executor;

    /**
     * imageStartedLoaded and threadsRunning change in onPreExecute; imageEndLoaded is volatile
     * because worker threads raise it while the calling thread polls it.
     */
    public static int imageStartedLoaded;
    public static volatile int imageEndLoaded;
    public static int threadsRunning;

    private static DisplayMetricsRepository repository;
    /**
     * Set only when the easy-start drawable is wider than the space computed in finalCorrections.
     */
    public static double sellHeightsArc;
    /**
     * Decode options used for the cached PNGs, forcing ARGB_8888.
     */
    private BitmapFactory.Options options;

    /**
     * When true, every image is rescaled whether or not its PNG exists.
     */
    public static boolean resizeScreen = false;

    /**
     * Keyed by dbName and filled from worker threads, hence the concurrent maps.
     */
    public static Map<String, Bitmap> bitmapStringHashMap = new ConcurrentHashMap<>();
    public static Map<String, Metrics> metricsStringHashMap = new ConcurrentHashMap<>();
    /**
     * Created lazily by loadBitmap when a decode returns null; holds the dbNames that
     * finalCorrections retries.
     */
    public static Set<String> unLoadedImages;
    private static boolean rescaleFailed;
    private static String pathFiles;
    /**
     * dbNames whose stored metrics were incomplete; these are always rescaled, and they trigger
     * finalCorrectionMetrics.
     */
    private static ArrayList<String> errorMetrics;
    public static int screenWidth;
    public static int screenHeight = 0;

    /**
     * Stored metric values keyed as "<dbName>-left", "-right", "-top", "-bottom", "-width" and
     * "-height".
     */
    private HashMap<String, Integer> params;
    /**
     * Divisor for progress weights; a task of weight 0.1 adds (int)(75 * 0.1 / 1.14) = 6.
     */
    private static float TOTAL_SIZE = 1.14f;

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static float getScreenDensity() {
        return screenDensity;
    }

    /**
     * Stops the pool from taking new tasks; a later rescaleAsync would need a new pool, which only
     * the constructor creates.
     */
    public static void recycleExecutor() {
        executor.shutdown();
    }

    /**
     * Truncates; before the constructor sets density, dividing by 0f gives infinity, which casts
     * to Integer.MAX_VALUE, or NaN for 0, which casts to 0.
     */
    public static int pxToDp(int px) {
        return (int) (px / screenDensity);
    }

    /**
     * Truncates; at density 2.75, 10 dp gives 27 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * screenDensity);
    }

    /**
     * Uses the context's display metrics, so the user's font scale is applied.
     */
    public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * The order matters: the screen size must be known before the ratios, the ratios before
     * rescaleImages, and the stored version must be read before finalCorrections overwrites it.
     */
    public DisplayMetricsHelper() {
        Context context = GameEngineController.getContext();
        KievanLog.main("DisplayMetricsHelper initializing");
        screenDensity = GameEngineController.getContext().getResources().getDisplayMetrics().density;
        pointSize = GameEngineController.getDrawable(R.drawable.ic_map_point).getIntrinsicHeight();
        easyStartWidth = GameEngineController.getDrawable(R.drawable.ic_sell_easy_start).getIntrinsicWidth();
        WindowManager windowManager = (WindowManager) GameEngineController.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        calculateSizeScreen(display);
        // A 1080x2340 screen gives xRatio 0.5 and yRatio 0.609375.
        xRatio = ((float)screenWidth) / 2160f;
        yRatio = ((float)screenHeight) / 3840f;
        KievanLog.main("DisplayMetricsHelper -> ScreenSize xRatio: " + xRatio + " yRatio: " + yRatio + " screenDensity: " + screenDensity);
        KievanLog.main("DisplayMetricsHelper -> DisplayInfo: " + display.toString());
        pathFiles = context.getFilesDir().getPath();
        errorMetrics = new ArrayList<>();

        int availProcs = Runtime.getRuntime().availableProcessors();

        // Pool size follows the core count, for example 8 cores gives 8 threads.
        if (availProcs > 0) MAX_THREADS = availProcs;
        KievanLog.main("DisplayMetricsHelper -> avail.processors = " + availProcs + ", MAX_THREADS set to " + MAX_THREADS);

        DisplayMetricsHelper.repository = new DisplayMetricsRepository();
        params = repository.load();
        upgradingFromVer = GameEngineController.getShared().getInt("DisplayVersion", -1);
        KievanLog.main("DisplayMetricsHelper -> upgrading from version " + upgradingFromVer);

        // Stored metrics are thrown away and everything is rescaled when no version is stored or
        // when the stored screen size differs; initFields still fills the in-memory map from the
        // loaded values.
        if (params != null) {
            if (upgradingFromVer == -1 || GameEngineController.getShared().getInt("DisplayScreenWidth", 0) != screenWidth || GameEngineController.getShared().getInt("DisplayScreenHeight", 0) != screenHeight) {
                repository.dropTable();
                resizeScreen = true;
                KievanLog.main("DisplayMetricsHelper -> map == null || ver < NewToolbar -> || strange s**t, pic.width != screen.width -> resizeScreen = true");
            }
            initFields(params);
        } else {
            // Nothing stored yet, so every image must be generated.
            resizeScreen = true;
        }

        // Saved at once so the next launch compares against this run's size, even if rescaling
        // later fails.
        GameEngineController.getShared().edit().putInt("DisplayScreenWidth", screenWidth).apply();
        GameEngineController.getShared().edit().putInt("DisplayScreenHeight", screenHeight).apply();

        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Each construction creates a new pool and replaces the static reference.
        executor = Executors.newFixedThreadPool(MAX_THREADS);

        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        rescaleFailed = sharedPreferences.getBoolean("ForceRescale", false);

        // Runs synchronously; the constructor returns only after every queued task has been
        // counted as finished.
        rescaleImages(context);
    }

    /**
     * Casts the engine context to BaseActivity; a content view that has not been laid out yet
     * reports width 0.
     */
    public static void initActivityWidth() {
        activityWidth = ((BaseActivity)GameEngineController.getContext()).getActivityContent().getWidth();
    }

    /**
     * Only -1 triggers a measurement, so a width of 0 measured too early stays cached.
     */
    public static int getActivityWidth() {
        if (activityWidth == -1) {
            initActivityWidth();
        }

        return activityWidth;
    }

    /**
     * Starts from the app area; on API 24 and later it takes the larger side of the smallest size
     * as width and the larger side of the largest size as height, which gives portrait dimensions
     * in either rotation.
     */
    public void calculateSizeScreen(Display d) {
        Point size = new Point();
        d.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Point ps = new Point();
            d.getRealSize(ps);
            Point miniPoint = new Point();
            Point bigPoint = new Point();

            d.getCurrentSizeRange(miniPoint,bigPoint);

            screenWidth = Math.max(miniPoint.y, miniPoint.x);
            screenHeight = Math.max(bigPoint.y, bigPoint.x);

            // When the range exceeds the real size, both sides are scaled by real height over the
            // mode's physical height; a real height of 2400 against a physical 3200 gives 0.75, so
            // 1440 becomes 1080.
            if (screenWidth > ps.x || screenHeight > ps.y) {
                Display.Mode mode = d.getMode();
                final double timesHeight = ps.y / (double)mode.getPhysicalHeight();
                screenHeight = (int) (screenHeight * timesHeight);
                screenWidth = (int) (screenWidth * timesHeight);
            }
        }
    }

    /**
     * Each call passes: resource id, cache file name, base metrics, target width and height,
     * dbName key, and a progress weight.
     */
    private void rescaleImages(Context context) {
        imageStartedLoaded = 0;
        imageEndLoaded = 0;

        rescaleAsync(context, R.drawable.tb_ic_menu, "tb_ic_menu", btMenu_base, (int) (btMenu_base.width * xRatio), (int) (btMenu_base.height * yRatio), "btMenu", 0.041f);
        rescaleAsync(context, R.drawable.tb_ic_menu_clicked, "tb_ic_menu_clicked", btMenu_base, (int) (btMenu_base.width * xRatio), (int) (btMenu_base.height * yRatio), "btMenu2", 0.03f);
        rescaleAsync(context, R.drawable.tb_ic_shop, "tb_ic_shop", btShop_base, (int) (btShop_base.width * xRatio), (int) (btShop_base.height * yRatio), "btShop", 0.04f);
        rescaleAsync(context, R.drawable.tb_ic_shop_clicked, "tb_ic_shop_clicked", btShop_base, (int) (btShop_base.width * xRatio), (int) (btShop_base.height * yRatio), "btShop2", 0.044f);
        rescaleAsync(context, R.drawable.tb_ic_research_background, "tb_ic_research_background", btResearch_base, (int) (btResearch_base.width * xRatio), (int) (btResearch_base.height * yRatio), "btResearch", 0.024f);
        rescaleAsync(context, R.drawable.tb_ic_research_progress, "tb_ic_research_progress", btResearch_base, (int) (btResearch_base.width * xRatio), (int) (btResearch_base.height * yRatio), "btResearch2", 0.016f);
        rescaleAsync(context, R.drawable.tb_ic_research_icon, "tb_ic_research_icon", btResearch_base, (int) (btResearch_base.width * xRatio), (int) (btResearch_base.height * yRatio), "btResearchIcon", 0.006f);
        rescaleAsync(context, R.drawable.tb_ic_research_parley, "tb_ic_research_parley", btResearch_base, (int) (btResearch_base.width * xRatio), (int) (btResearch_base.height * yRatio), "btResearchParley", 0.03f);
        rescaleAsync(context, R.drawable.tb_ic_research_button, "tb_ic_research_button", btResearch_base, (int) (btResearch_base.width * xRatio), (int) (btResearch_base.height * yRatio), "btResearchButton", 0.036f);
        rescaleAsync(context, R.drawable.tb_ic_pause, "tb_ic_pause", btPause_base, (int) (btPause_base.width * xRatio), (int) (btPause_base.height * yRatio), "btPause", 0.045f);
        rescaleAsync(context, R.drawable.tb_ic_pause_clicked, "tb_ic_pause_clicked", btPause_base, (int) (btPause_base.width * xRatio), (int) (btPause_base.height * yRatio), "btPause2", 0.032f);
        rescaleAsync(context, R.drawable.tb_ic_normal, "tb_ic_normal", btNormal_base, (int) (btNormal_base.width * xRatio), (int) (btNormal_base.height * yRatio), "btNormal", 0.045f);
        rescaleAsync(context, R.drawable.tb_ic_normal_clicked, "tb_ic_normal_clicked", btNormal_base, (int) (btNormal_base.width * xRatio), (int) (btNormal_base.height * yRatio), "btNormal2", 0.032f);
        rescaleAsync(context, R.drawable.tb_ic_accelerated, "tb_ic_accelerated", btAccelerated_base, (int) (btAccelerated_base.width * xRatio), (int) (btAccelerated_base.height * yRatio), "btAccelerated", 0.049f);
        rescaleAsync(context, R.drawable.tb_ic_accelerated_clicked, "tb_ic_accelerated_clicked", btAccelerated_base, (int) (btAccelerated_base.width * xRatio), (int) (btAccelerated_base.height * yRatio), "btAccelerated2", 0.034f);
        rescaleAsync(context, R.drawable.tb_ic_gems_gold, "tb_ic_gems_gold", phGemsGold_base, (int) (phGemsGold_base.width * xRatio), (int) (phGemsGold_base.height * yRatio), "btGemsGold", 0.022f);
        rescaleAsync(context, R.drawable.tb_ic_gems_gold_checked, "tb_ic_gems_gold_checked", phGemsGold_base, (int) (phGemsGold_base.width * xRatio), (int) (phGemsGold_base.height * yRatio), "btGemsGold2", 0.015f);
        rescaleAsync(context, R.drawable.tb_ic_resources, "tb_ic_resources", phResources_base, (int) (phResources_base.width * xRatio), (int) (phResources_base.height * yRatio), "btResources", 0.023f);
        rescaleAsync(context, R.drawable.tb_ic_resources_checked, "tb_ic_resources_checked", phResources_base, (int) (phResources_base.width * xRatio), (int) (phResources_base.height * yRatio), "btResources2", 0.018f);
        // Here and for the frame, button, info button, circles and emblem background, yRatio
        // scales both sides, which keeps the aspect ratio; the toolbar buttons scale each axis on
        // its own.
        rescaleAsync(context, R.drawable.tb_ph_flag, "tb_ph_flag", phFlag_base, (int) (phFlag_base.width * yRatio), (int) (phFlag_base.height * yRatio), "phFlag", 0.1f);
        rescaleAsync(context, R.drawable.tb_ph_date, "tb_ph_date", phDate_base, (int) (phDate_base.width * xRatio), (int) (phDate_base.height * yRatio), "phDate", 0.002f);

        rescaleAsync(context, R.drawable.ic_emblem_frame, "ic_emblem_frame", emblem_frame_base, (int) (emblem_frame_base.width * yRatio), (int) (emblem_frame_base.height * yRatio), "emblemFrame", 0.043f);
        rescaleAsync(context, R.drawable.bt_notification_active, "bt_button", button_base, (int) (button_base.width * yRatio), (int) (button_base.height * yRatio), "btButton", 0.032f);
        rescaleAsync(context, R.drawable.btn_info_menu, "btn_info_menu", infoButton_base, (int) (infoButton_base.width * yRatio), (int) (infoButton_base.height * yRatio), "btInfo", 0.003f);

        rescaleAsync(context, R.drawable.bt_item_amount_circle, "ic_item_amount_circle", circle_base, (int) (circle_base.width * yRatio), (int) (circle_base.height * yRatio), "icCircle", 0.001f);
        rescaleAsync(context, R.drawable.bt_item_amount_circle_green, "ic_item_amount_circle_green", circle_base, (int) (circle_base.width * yRatio), (int) (circle_base.height * yRatio), "icCircleGreen", 0.001f);
        // Enlarged 1.2x; at 0.5 ratios, 124 becomes 74.
        rescaleAsync(context, R.drawable.ic_map_emblem, "ic_map_emblem", icMapEmblem_base, (int) (icMapEmblem_base.width * xRatio * 1.2f), (int) (icMapEmblem_base.height * yRatio * 1.2f), "icMapEmblem", 0.006f);

        // Popup size is 35% by 30% of the screen; on a 1080x1920 screen that is 378x576.
        rescaleAsync(context, R.drawable.popup_window_background, "popup_window_background",
                popupBackground, Math.round(screenWidth * 0.35f), Math.round(screenHeight * 0.3f), "PopupWindowBackground", 0.056f);
        // Both sides use xRatio times 1.6; at xRatio 0.5 this gives 812x379.
        rescaleAsync(context, R.drawable.bg_country_parameters, "bg_country_parameters",
                parameters_base, (int) (parameters_base.width  * xRatio * 1.6d), (int) (parameters_base.height  * xRatio * 1.6d), "countryParameters", 0.03f);

        Resources resources = context.getResources();

        int size = resources.getDimensionPixelSize(R.dimen.font_medium);
        // font_medium in pixels plus a quarter; 40 px gives 50.
        int sizeResult = (int) (size * 1.25d);

        rescaleAsync(context, R.drawable.ic_order_attack, "ic_order_attacks", icOrderAttack, sizeResult, sizeResult, "icOrderAttack", 0.001f);
        rescaleAsync(context, R.drawable.ic_order_espionage, "ic_order_espionage", icOrderAttack, sizeResult, sizeResult, "icOrderEspionage", 0.3f);
        rescaleAsync(context, R.drawable.ic_order_sabotage, "ic_order_sabotage", icOrderAttack, sizeResult, sizeResult, "icOrderSabotage", 0.3f);
        rescaleAsync(context, R.drawable.ic_order_annexed_countries, "ic_order_annexed_countries", icOrderAttack, sizeResult, sizeResult, "icOrderAnnexed", 0.3f);
        rescaleAsync(context, R.drawable.ic_order_colonies, "ic_order_colonies", icOrderAttack, sizeResult, sizeResult, "icOrderColonies", 0.3f);
        // Emblem size is derived from the flag; at yRatio 0.5, 716 and 715 give 139x182.
        rescaleAsync(context, R.drawable.emblem_large_pirates, "emblem_large_pirates", emblem_base, (int) (phFlag_base.width * yRatio * 0.3889), (int) (phFlag_base.height * yRatio * 0.51), "emblem_pirates", 0.036f);
        rescaleAsync(context, R.drawable.emblem_large_pirate_fraternity, "emblem_large_pirate_fraternity", emblem_base, (int) (phFlag_base.width * yRatio * 0.3889), (int) (phFlag_base.height * yRatio * 0.51), "emblem_pirate_fraternity", 0.036f);
        rescaleAsync(context, R.drawable.emblem_large_robbers, "emblem_large_robbers", emblem_base, (int) (phFlag_base.width * yRatio * 0.3889), (int) (phFlag_base.height * yRatio * 0.51), "emblem_robbers", 0.034f);

        // The loop runs over emblems in reverse, with the array index as the country id; version
        // equals upgradingFromVer, so forceUpdate is false. Names containing emblem_unknown use
        // the drawable, and all others (resId -1) load from assets "sprites/<name>.png".
        for (int i = CountryConstants.emblems.length -1; i>=0; i--) {
            int dimen = upgradingFromVer;
            int id = CountryConstants.emblems[i].contains("emblem_unknown") ? R.drawable.emblem_unknown : -1;
            rescaleAsync(context, i, dimen, id, CountryConstants.emblems[i], emblem_base, (int) (phFlag_base.width * yRatio * 0.3889), (int) (phFlag_base.height * yRatio * 0.51), CountryConstants.emblems[i], 0.2f, true);
        }

        rescaleAsync(context, R.drawable.emblem_background_toolbar, "emblem_background_toolbar", emblemBack_base, (int) (emblemBack_base.width * yRatio), (int) (emblemBack_base.height * yRatio), "emblemBack", 0.178f);

        // Tasks raise imageStartedLoaded on this thread as they are queued, so the loop waits
        // exactly for the tasks this pass queued; images served from the cache add nothing to
        // either counter.
        while (imageEndLoaded < imageStartedLoaded) {
            if(++timer >= 1000) throw new RuntimeException();
            try {
                Thread.sleep(100);
                KievanLog.log("DisplayMetricsHelper - waiting for free thread to rescale. imageEndLoaded - "+imageEndLoaded+", imageStartedLoaded - "+imageStartedLoaded );
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites the shared Metrics entry with the base scaled directly, horizontal values by
     * xRatio and vertical by yRatio, then persists it; for phMoney at 0.5 that gives left 37, top
     * 22 and size 351x50.
     */
    public void finalCorrectionMetrics(String coord, Metrics base) {
        Metrics m = getMetrics(coord);
        m.width = (int)(base.width * xRatio);
        m.height = (int)(base.height * yRatio);
        m.left = (int)(base.left * xRatio);
        m.top = (int)(base.top * yRatio);
        m.right = (int)(base.right * xRatio);
        m.bottom = (int)(base.bottom * yRatio);
        repository.save(coord, m);//override the former value
    }

    /**
     * Must run after the constructor; when a retry is needed it calls rescaleImages again on the
     * calling thread.
     */
    public void finalCorrections() {
        // With resizeScreen and isFirstLoading false, a retry pass requeues only failed, missing
        // or errored images; a name that fails again is re-added, so the loop ends on success or
        // through the timer exception in rescaleImages.
        if (unLoadedImages != null) {
            resizeScreen = false;
            isFirstLoading = false;
            while (unLoadedImages.size() != 0) {
                rescaleImages(GameEngineController.getContext());
            }
        }

        Drawable drawable = GameEngineController.getDrawable(R.drawable.ic_sell_easy_start);

        double sw = screenWidth;
        // Usable width is the screen minus two side fractions; 1080 gives 1080 - 112.0 - 116.0 =
        // 852.0.
        double widthPixels = sw - sw / 9.643 - sw / 9.31;

        if (widthPixels < drawable.getIntrinsicWidth()) {
            double h = drawable.getIntrinsicHeight();
            double w = drawable.getIntrinsicWidth();
            // Scales the height to keep the aspect ratio; a 900x300 drawable in 852 px gives x
            // 1.056 and a height of about 284.
            double x = w / widthPixels;
            sellHeightsArc = h / x;
        }

        // These six entries are rewritten from their bases after a resize, on a first run, or when
        // any stored metric was missing; for btInfo this replaces the insets computed while
        // rescaling its image.
        if (resizeScreen || upgradingFromVer == -1 || errorMetrics.size() > 0) {
            finalCorrectionMetrics("phMoney", phMoney_base);
            finalCorrectionMetrics("phPopulation", phPopulation_base);
            finalCorrectionMetrics("phRating", phRating_base);
            finalCorrectionMetrics("phGems", phGems_base);
            finalCorrectionMetrics("btInfo", infoButton_base);
            finalCorrectionMetrics("toolbarGroup", toolbarGroup_base);
        }

        if (rescaleFailed) {
            // A failure from an earlier launch is cleared once this launch has nothing left
            // unloaded.
            if (unLoadedImages == null || unLoadedImages.size() == 0) rescaleFailed = false;
        }

        // On success the next launch can reuse the cache; on failure DisplayVersion -1 makes the
        // next constructor drop the table and rescale everything.
        if (!rescaleFailed) {
            GameEngineController.getShared().edit().putBoolean("ForceRescale", false).apply();
            GameEngineController.getShared().edit().putInt("DisplayVersion", 1).apply();
        } else {
            GameEngineController.getShared().edit().putBoolean("ForceRescale", true).apply();
            GameEngineController.getShared().edit().putInt("DisplayVersion", -1).apply();
        }
    }

    /**
     * One image job: resId -1 means an asset sprite, size is the progress weight, inGlide marks an
     * emblem that goes to EmblemFactory instead of the bitmap map, and coutryId is used only for
     * emblems.
     */
    private class RescaleTask extends AsyncTask<Void, Void, Void> {

        private int resId;
        private String resName;
        private int reqWidth;
        private int reqHeight;
        private String dbName;
        private float size;
        private boolean inGlide;

        private Metrics metrics;
        private Metrics metricsBase;
        private int coutryId;

        public RescaleTask(Metrics metrics, int coutryId, int resId, String resName, Metrics metricsBase, int reqWidth, int reqHeight, String dbName, float size, boolean inGlide) {
            super();

            this.metrics = metrics;
            this.resId = resId;
            this.coutryId = coutryId;
            this.resName = resName;
            this.metricsBase = metricsBase;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            this.dbName = dbName;
            this.size = size;
            this.inGlide = inGlide;
        }

        /**
         * executeOnExecutor calls this on the submitting thread before queuing, so the counters
         * rise before rescaleImages starts waiting.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            imageStartedLoaded++;
            threadsRunning++;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            KievanLog.log("Rescaling: "+ resName);
            // copyFrom writes into the instance held in metricsStringHashMap, so readers of
            // getMetrics see the new values without a lookup.
            metrics.copyFrom(rescaleResourceDrawable(resId, resName, metricsBase, reqWidth, reqHeight));
            repository.save(dbName, metrics);

            if(!inGlide) {
                // Decodes the PNG just written, because rescaleResourceDrawable recycles its
                // bitmaps; a null result marks the image as failed through loadBitmap.
                Bitmap b = BitmapFactory.decodeFile(pathFiles + "/" + resName + ".png", options);
                loadBitmap(dbName, b);
            } else if (resId == -1 || resName.equals("emblem_unknown")) {
                Bitmap b = BitmapFactory.decodeFile(pathFiles + "/" + resName + ".png", options);
                EmblemFactory.ourInstance().addEmblem(coutryId, b);
            }

            KievanLog.main("DisplayMetricsHelper -> finished rescaling " +
                    " resName: "+ resName +
                    " resId: " + resId +
                    " reqWidth: "+ reqWidth +
                    " reqHeight: "+ reqHeight +
                    " dbName: "+ dbName +
                    " size: "+ size +
                    "\n metrics.bottom:     " + metrics.bottom +
                    " metrics.height:     " + metrics.height +
                    " metrics.left:      " + metrics.left +
                    " metrics.right:      " + metrics.right +
                    " metrics.top:        " + metrics.top +
                    " metrics.width:     " + metrics.width);

            if(GameEngineController.currentLoadingListener != null) {
                // Weight 0.041 adds (int)(75 * 0.041 / 1.14) = 2.
                GameEngineController.currentLoadingListener.addProgress((int) (75 * size / TOTAL_SIZE));
            }
            // Counted last, so the waiting thread resumes only after the file is written and the
            // bitmap is loaded.
            incrementLoadedCounter();

            return null;
        }

        /**
         * Runs on the main thread; lowering threadsRunning here is what releases the throttle in
         * rescaleAsync.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            threadsRunning--;
        }
    }

    /**
     * Passes upgradingFromVer as the version, so forceUpdate is never true for these calls.
     */
    private void rescaleAsync(Context context, int reId, String resName, Metrics metricsBase, int reqWidth, int reqHeight, String dbName, float size) {
        rescaleAsync(context, -1, upgradingFromVer, reId, resName, metricsBase, reqWidth, reqHeight, dbName, size, false);
    }

    /**
     * Lets a caller force a rescale when the stored DisplayVersion is lower than the given version
     * during the first pass.
     */
    private void rescaleAsync(Context context, int version, int reId, String resName, Metrics metricsBase, int reqWidth, int reqHeight, String dbName, float size) {
        rescaleAsync(context, -1, version, reId, resName, metricsBase, reqWidth, reqHeight, dbName, size, false);
    }

    /**
     * Either queues a RescaleTask or, during the first pass, loads the cached PNG directly; on a
     * retry pass a cached image is left as it is.
     */
    private void rescaleAsync(Context context, int coutryID,int version, int reId, String resName, Metrics metricsBase, int reqWidth, int reqHeight, String dbName, float size, boolean inGlide) {
        // load existing metrics for dbName
        Metrics metrics = getMetrics(dbName);

        boolean forceUpdate = isFirstLoading && DisplayMetricsHelper.upgradingFromVer < version;

        // Rescale when the PNG is absent, the screen changed, an update is forced, the stored
        // metrics were incomplete, or the last decode failed.
        if (!getOutputFile(context, resName).exists() || resizeScreen || forceUpdate || errorMetrics.contains(dbName) || (unLoadedImages != null && unLoadedImages.contains(dbName))) {
            // On retry passes the name is removed before requeuing; the task's loadBitmap adds it
            // back if the decode fails again.
            if(!isFirstLoading && unLoadedImages != null) unLoadedImages.remove(dbName);
            // Sleeps in 100 ms steps until fewer than MAX_THREADS tasks are running.
            while (threadsRunning >= MAX_THREADS) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            new DisplayMetricsHelper.RescaleTask(metrics, coutryID, reId, resName, metricsBase, reqWidth, reqHeight, dbName, size, inGlide).executeOnExecutor(executor);
        } else if (isFirstLoading) {
            // Decoded on the calling thread; a null result is recorded as a failure, just as after
            // a rescale.
            if(!inGlide) {
                Bitmap b = BitmapFactory.decodeFile(pathFiles + "/" + resName + ".png", options);
                loadBitmap(dbName, b);
            } else if (reId == -1 || resName.equals("emblem_unknown")) {
                Bitmap b = BitmapFactory.decodeFile(pathFiles + "/" + resName + ".png", options);
                EmblemFactory.ourInstance().addEmblem(coutryID, b);
            }
        }
    }

    /**
     * Synchronized so increments from several worker threads are not lost.
     */
    private synchronized void incrementLoadedCounter() {
        imageEndLoaded++;
    }

    /**
     * Returns <filesDir>/<resName>.png, or null only if the directory is missing and cannot be
     * created; it logs the path on every call.
     */
    public static File getOutputFile(Context context, String resName) {

        File mediaStorageDir = new File(context.getFilesDir().getPath());

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        File mediaFile;
        String mImageName = resName + ".png";
        mediaFile = new File(mediaStorageDir.getPath() +File.separator + mImageName);
        KievanLog.log(mediaStorageDir.getPath() + File.separator + mImageName);
        return mediaFile;
    }

    /**
     * Synchronized on the helper, so only one image is decoded, scaled and written at a time even
     * with several pool threads; the result holds the insets scaled by requested size over decoded
     * bounds, with width and height being the space left inside them.
     */
    public synchronized Metrics rescaleResourceDrawable(int resId, String resName, Metrics metrics, int reqWidth, int reqHeight) {

        Context context = GameEngineController.getContext();
        Resources res = context.getResources();

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the bounds, which are needed for the ratios and the sample size.
        options.inJustDecodeBounds = true;

        if(resId == -1){
            InputStream inputStream;
            try {
                inputStream = context.getAssets().open("sprites/" + resName + ".png");
                BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            BitmapFactory.decodeResource(res, resId, options);
        }

        // Ratios use the bounds before sampling, so insets scale from source pixels; left 20 on a
        // 200 px source scaled to 100 becomes 10.
        float wValue = reqWidth / (float) options.outWidth;
        float hValue = reqHeight / (float) options.outHeight;

        // Calculate inSampleSize
        options.inSampleSize = DisplayMetricsHelper.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bitmap = null;
        if(resId == -1){
            InputStream inputStream = null;
            try {
                inputStream = context.getAssets().open("sprites/" + resName + ".png");
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            bitmap = BitmapFactory.decodeResource(res, resId, options);
        }

        // Scales to the exact requested size regardless of the sample size.
        Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
        KievanLog.log(resizeBitmap.toString());

        File pictureFile = getOutputFile(context, resName);
        if (pictureFile == null) {
            KievanLog.error("Error creating media file, check storage permissions");
            return null;
        }

        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // PNG is lossless, so the quality value has no effect.
            resizeBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

        } catch (FileNotFoundException e) {
            KievanLog.error("File not found: " + e.getMessage());
        } catch (IOException e) {
            KievanLog.error("Error accessing file: " + e.getMessage());
        }

        resizeBitmap.recycle();

        //recycle bitmap
        bitmap.recycle();

        Metrics rescaledMetrics = new Metrics();
        rescaledMetrics.left = Math.round(metrics.left * wValue);
        rescaledMetrics.right = Math.round(metrics.right * wValue);
        rescaledMetrics.top = Math.round(metrics.top * hValue);
        rescaledMetrics.bottom = Math.round(metrics.bottom * hValue);
        // Inner size; a 100 px target with left 10 and right 5 leaves 85.
        rescaledMetrics.width = reqWidth - rescaledMetrics.left - rescaledMetrics.right;
        rescaledMetrics.height = reqHeight - rescaledMetrics.top - rescaledMetrics.bottom;
        return rescaledMetrics;
    }

    /**
     * Returns the largest power of two that keeps half of each side at or above the target; a
     * 1000x800 source for 200x150 gives 4, decoding 250x200 before the final scale.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                      int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Only these names are restored from storage; emblems, order icons and the emblem background
     * get zeroed entries through getMetrics.
     */
    private void initFields(HashMap<String, Integer> params) {
        initFieldsMetrics("phPopulation", params);
        initFieldsMetrics("phMoney", params);
        initFieldsMetrics("phGems", params);
        initFieldsMetrics("phRating", params);

        initFieldsMetrics("btMenu", params);
        initFieldsMetrics("btShop", params);
        initFieldsMetrics("btPause", params);
        initFieldsMetrics("btNormal", params);
        initFieldsMetrics("btGemsGold", params);
        initFieldsMetrics("btResources", params);
        initFieldsMetrics("btGemsGold2", params);
        initFieldsMetrics("btResources2", params);
        initFieldsMetrics("btAccelerated", params);
        initFieldsMetrics("btMenu2", params);
        initFieldsMetrics("btShop2", params);
        initFieldsMetrics("btPause2", params);
        initFieldsMetrics("btNormal2", params);
        initFieldsMetrics("btAccelerated2", params);
        initFieldsMetrics("phFlag", params);
        initFieldsMetrics("phDate", params);
        initFieldsMetrics("toolbarGroup", params);
        initFieldsMetrics("btResearch", params);
        initFieldsMetrics("btResearch2", params);
        initFieldsMetrics("btResearchIcon", params);
        initFieldsMetrics("btResearchParley", params);
        initFieldsMetrics("btResearchButton", params);

        initFieldsMetrics("emblemFrame", params);
        initFieldsMetrics("btButton", params);
        initFieldsMetrics("btInfo", params);
        initFieldsMetrics("icCircle", params);
        initFieldsMetrics("icCircleGreen", params);
        initFieldsMetrics("icMapEmblem", params);
        initFieldsMetrics("PopupWindowBackground", params);

        initFieldsMetrics("countryParameters", params);
    }

    /**
     * The entry is registered first so the key exists even if a value is missing; a missing key
     * unboxes null and throws, leaving earlier fields set and adding the name to errorMetrics,
     * which forces its rescale.
     */
    private void initFieldsMetrics(String coord, HashMap<String, Integer> params) {
        Metrics metrics = new Metrics();

        metricsStringHashMap.put(coord, metrics);
        try {
            metrics.left = params.get(coord.concat("-left"));
            metrics.right = params.get(coord.concat("-right"));
            metrics.top = params.get(coord.concat("-top"));
            metrics.bottom = params.get(coord.concat("-bottom"));
            metrics.width = params.get(coord.concat("-width"));
            metrics.height = params.get(coord.concat("-height"));
            metricsStringHashMap.put(coord, metrics);
        } catch (NullPointerException npe) {
            KievanLog.error("DisplayMetricsHelper -> initFields() error '" + coord + "' : " + npe.getMessage());
            errorMetrics.add(coord);
        }
    }

    public Bitmap getBitmapEmblem(int countryId) {
        return EmblemFactory.ourInstance().getEmblemById(countryId);
    }

    /**
     * Synchronized lazy creation; it returns the shared mutable instance that tasks and
     * finalCorrectionMetrics write into.
     */
    public synchronized Metrics getMetrics(String coord) {
        if (metricsStringHashMap.get(coord) == null) {
            metricsStringHashMap.put(coord, new Metrics(0, 0, 0, 0, 0, 0));
        }
        return metricsStringHashMap.get(coord);
    }

    /**
     * Returns null while the image is not loaded, or after it failed to decode.
     */
    public Bitmap getBitmap(String coord) {
        return bitmapStringHashMap.get(coord);
    }

    /**
     * Called from worker threads and from the calling thread; a null bitmap sets rescaleFailed and
     * queues the name for the retry in finalCorrections.
     */
    private static void loadBitmap(String dbName, Bitmap b) {
        if (b == null) {
            rescaleFailed = true;
            if (unLoadedImages == null) unLoadedImages = new HashSet<>();
            unLoadedImages.add(dbName);
            KievanLog.main("DisplayMetricsHelper -> RESCALE FAILED: " + dbName);
        } else {
            bitmapStringHashMap.put(dbName, b);
        }
    }

    /**
     * Insets and size: base values are in design or source pixels, rescaled values in screen
     * pixels. It is an inner class, so each instance needs a helper instance.
     */
    public class Metrics {
        public int left;
        public int right;
        public int top;
        public int bottom;
        public int width;
        public int height;

        public Metrics() {
            // blank position
        }

        public Metrics(int left, int right, int top, int bottom, int width, int height) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
            this.width = width;
            this.height = height;
        }

        public Metrics(int width, int height) {
            this(0, 0, 0, 0, width, height);
        }

        /**
         * Copies in place so that everyone holding this instance sees the new values.
         */
        public void copyFrom(Metrics m) {
            this.left = m.left;
            this.right = m.right;
            this.top = m.top;
            this.bottom = m.bottom;
            this.width = m.width;
            this.height = m.height;
        }
    }
}
