/*
 * Shows a full-screen dialog in which the player picks another country to play. The game clock is
 * stopped while the dialog is open, and onDestroyView resumes it at lastSpeed. Choosing from the
 * spinner or tapping a side flag strip goes through countrySelected, which moves the adapter's
 * current topic and then runs updateViews and drawTriangle to refresh the parameters grid, emblem,
 * resource row and map highlight. Confirming with the yes button raises a confirmation event whose
 * callback checks whether the switch is allowed, saves the new country id and restarts the game.
 * On first use, animationRunnable loops a hint over the spinner, and onDestroyView removes it.
 */
package com.garvavo.kievanrus.dialogs;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.CountryConstantsTwo;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.adapters.CountryParametersAdapter;
import com.garvavo.kievanrus.adapters.CountryResourcesAdapter;
import com.garvavo.kievanrus.adapters.PlayerCountrySelectAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.EqualSpaceItemDecoration;
import com.garvavo.kievanrus.utils.GlideRequestListener;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import com.garvavo.kievanrus.widgets.SpinnerWithHeader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class PlayerCountrySelectDialog extends BaseFullScreenDialog {

    /**
     * Settings for the spinner hint. Each frame is posted ANIMATION_SPEED after the last. Per
     * stage the box moves outward by ANIMATION_DELTA_X on each side and ANIMATION_DELTA_Y
     * vertically, and its alpha drops by ANIMATION_DELTA_ALPHA. One cycle runs stages 0 to
     * ANIMATION_STEPS.
     */
    private static final byte ANIMATION_SPEED = 25;
    private static final byte ANIMATION_STEPS = 10;
    private static final byte ANIMATION_DELTA_X = 10;
    private static final byte ANIMATION_DELTA_Y = 5;
    private static final float ANIMATION_DELTA_ALPHA = 0.08f;

    private RelativeLayout view;
    private LinearLayout vNextAnimation;
    private ImageView ivParamsBackground, ivExpandedBtn, emblemLarge, ivTriangle, ivMapPoint;
    private OpenSansButton noButton, yesButton;

    private CountryResourcesAdapter resourcesAdapter;
    private PlayerCountrySelectAdapter countriesAdapter;
    private CountryParametersAdapter parametersAdapter;
    private SpinnerWithHeader countriesSpinner;
    private RecyclerView rvResources, rvParameters;
    private LinearLayoutManager layoutManager;
    private List<FossilBuildingType> listResources;

    private int screenWidth, screenHeight;
    /**
     * Id of the speed button that onDestroyView hands back to CalendarController. It is forced to
     * pauseButton when a country switch is confirmed, so the restarted game comes back paused.
     */
    private int lastSpeed;
    private int widthText = 0;
    /**
     * Current state of the parameters panel. The expand click reads it before flipping it at the
     * end of its handler.
     */
    private boolean isExpandedParams;
    /**
     * Debounce flag for the side-flag touch handler. Any touch event sets it, and it is cleared
     * 600 after that.
     */
    private boolean isSideFlagClicked;
    /**
     * Frame counter for animationRunnable. The value -1 means the next run starts a new cycle at
     * stage 0.
     */
    private int animationStage;
    /**
     * Global visible rect of the spinner, captured once on first layout. The hint is positioned
     * from it, so the hint only starts after this is set.
     */
    private Rect btnNextRect;

    /**
     * The two background heights are read after layout. The four margins are screen-height
     * fractions computed in onCreateView and swapped when the panel expands or collapses.
     */
    private int paramsBgHeight, paramsBgHeightLarge, rvParamsTopMargin, rvParamsBottomMargin, rvParamsTopMarginExtended, rvParamsBottomMarginExtended;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        onCreateViewTheme();
        // If the caller passed no LastSpeed, the game resumes paused when the dialog closes.
        lastSpeed = getArguments().getInt("LastSpeed", R.id.pauseButton);
        CalendarController.getInstance().stopGame();
        TimerController.getInstance().onStartCountryTimer();
        TimerController.getInstance().onStopCountryTimer();
        // When UpdatesListener.getShowSell() is false the dialog closes at once and returns no
        // view, so none of the fields below are set.
        if (!UpdatesListener.getShowSell()) {
            dismiss();
            return null;
        }

        screenWidth = DisplayMetricsHelper.getScreenWidth();
        screenHeight = DisplayMetricsHelper.getScreenHeight();
        final DisplayMetricsHelper displayMetricsHelper = GameEngineController.getDisplayMetrics();
        final Context context = GameEngineController.getContext();

        view = (RelativeLayout) inflater.inflate(R.layout.dialog_player_country_select, null, false);
        // The baseDialog layer is only made visible by the listener's second callback, so the
        // content stays hidden until that callback fires. The first callback dismisses the dialog
        // instead.
        Glide.with(GameEngineController.getContext())
                .load(R.drawable.bg_dialog_select_country)
                .listener(new GlideRequestListener<>(this::dismiss, () ->
                        view.findViewById(R.id.baseDialog).setVisibility(View.VISIBLE)
                ))
                .into((ImageView) view.findViewById(R.id.background));
        setCancelable(true);
        vNextAnimation = view.findViewById(R.id.btnNextAnimation);
        ivTriangle = view.findViewById(R.id.ivTriangle);
        ivMapPoint = view.findViewById(R.id.ivMapPoint);
        ivExpandedBtn = view.findViewById(R.id.ivBtnExtended);
        ivParamsBackground = view.findViewById(R.id.ivParamsBackground);

        // m.top from the phFlag metrics is the layout unit for several offsets: flag top 3.5×,
        // spinner top 5.4×, resources top 6.2×, resources width cap 3×, buttons bottom 0.45×. For
        // example, with m.top = 100 they are 350, 540, 620, 300 and 45.
        DisplayMetricsHelper.Metrics m = displayMetricsHelper.getMetrics("phFlag");
        ImageView pf = view.findViewById(R.id.phFlag);
        RelativeLayout.LayoutParams lpG = (RelativeLayout.LayoutParams) pf.getLayoutParams();
        lpG.setMargins(0, (int) (m.top * 3.5f), 0, 0);
        pf.setLayoutParams(lpG);
        pf.setBackground(new BitmapDrawable(getResources(), displayMetricsHelper.getBitmap("phFlag")));
        ((ImageView) view.findViewById(R.id.emblemFrame)).setImageBitmap(displayMetricsHelper.getBitmap("emblemFrame"));
        ((ImageView) view.findViewById(R.id.emblemBack)).setImageBitmap(displayMetricsHelper.getBitmap("emblemBack"));
        emblemLarge = view.findViewById(R.id.emblemLarge);

        final Bitmap backParams = GameEngineController.getDisplayMetrics().getBitmap("countryParameters");
        ivParamsBackground.setImageBitmap(backParams);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivParamsBackground.getLayoutParams();
        // In RTL the parameters background gets a fixed height of 20.8% of the screen, e.g. 224 px
        // on a 1080 px tall screen.
        if (GameEngineController.isRtl()) {
            layoutParams.height = (int) (screenHeight * 0.208f);
        }
        layoutParams.setMargins(0, 0, 0, (int) (screenHeight * 0.06));
        ivParamsBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        // The height is only known after layout, so it is read in a posted runnable. The expanded
        // height is 1.45× the normal one (1.66× in RTL); for example, 200 becomes 290, or 332 in
        // RTL.
        ivParamsBackground.post(() -> {
            paramsBgHeight = ivParamsBackground.getHeight();
            paramsBgHeightLarge = (int) (paramsBgHeight * (GameEngineController.isRtl() ? 1.66f : 1.45f));
        });

        ivExpandedBtn.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Animates between the two heights measured after layout. Because isExpandedParams
                // still holds the old state here, an expanded panel shrinks and a collapsed one
                // grows.
                if(isExpandedParams){
                    animateSlideView(ivParamsBackground, paramsBgHeightLarge, paramsBgHeight);
                }else{
                    animateSlideView(ivParamsBackground, paramsBgHeight, paramsBgHeightLarge);
                }

                // The up arrow is shown after collapsing and the down arrow after expanding.
                if (isExpandedParams) {
                    ivExpandedBtn.setImageResource(R.drawable.ic_dialog_arrow_up);
                } else {
                    ivExpandedBtn.setImageResource(R.drawable.ic_dialog_arrow_down);
                }

                // When expanding, the grid switches after 400 of the 500 ms height animation, so
                // it fills a background that has mostly grown. When collapsing, it switches at
                // once. The lambda reads isExpandedParams when it runs, so a posted run sees the
                // value flipped below.
                TimerController.postDelayed(() -> {
                    parametersAdapter.setExpanded(isExpandedParams);
                    parametersAdapter.notifyDataSetChanged();
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rvParameters.getLayoutParams();
                    if(isExpandedParams){
                        layoutParams.topMargin = rvParamsTopMarginExtended;
                        layoutParams.bottomMargin = rvParamsBottomMarginExtended;
                    }else{
                        layoutParams.topMargin = rvParamsTopMargin;
                        layoutParams.bottomMargin = rvParamsBottomMargin;
                    }
                }, isExpandedParams ? 0 : 400);

                isExpandedParams = !isExpandedParams;
            }
        });


        OpenSansTextView tv = view.findViewById(R.id.tvDialog);
        RelativeLayout.LayoutParams paramsT = (RelativeLayout.LayoutParams) tv.getLayoutParams();
        // The title is kept between 40% from the left and 20% from the right, 6.5% from the top.
        // On a 1920×1080 screen that is 768, 384 and 70 px.
        paramsT.setMargins((int) (screenWidth * .4f), (int) (screenHeight * .065f),
                (int) (screenWidth * .2f), 0);

        countriesAdapter = new PlayerCountrySelectAdapter();
        countriesSpinner = view.findViewById(R.id.countriesSpinner);
        // The hint animation is enabled only while the FirstStartAnimationButton preference is
        // false. This dialog reads the preference but never writes it.
        boolean alreadyLearned = GameEngineController.getShared().getBoolean("FirstStartAnimationButton", false);
        countriesSpinner.setAnimation(!alreadyLearned);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) countriesSpinner.getLayoutParams();
        params.setMargins(0, (int) (m.top * 5.4), 0, 0);
        countriesSpinner.setSelectCountry(true);
        countriesSpinner.setHeader(null);
        // Runs once, on first layout, when sizes are known. It gives the spinner a popup rect with
        // top and bottom zeroed and takes the buttonsLayout width as the hint width. If the hint
        // is enabled, it records the spinner's global rect and starts the loop after 1000 from
        // stage -1. It then removes itself.
        countriesSpinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect popupRect = new Rect();
                countriesSpinner.requestRectangleOnScreen(popupRect);
                popupRect.top = 0;
                popupRect.bottom = 0;
                countriesSpinner.setPopupRect(popupRect);
                widthText = view.findViewById(R.id.buttonsLayout).getWidth();
                if (countriesSpinner.isAnimation()) {
                    btnNextRect = new Rect();
                    countriesSpinner.getGlobalVisibleRect(btnNextRect);
                    animationStage = -1;
                    TimerController.postDelayed(animationRunnable, 1000);
                }
                countriesSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        countriesSpinner.setAdapter(countriesAdapter);
        countriesSpinner.setDrawingCacheEnabled(true);
        countriesSpinner.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // Opens on the country the player currently controls.
        countriesSpinner.setSelection(countriesAdapter.getPositionForId(PlayerCountry.getInstance().getId()));
        countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, @Nullable View view, final int position, long id) {
                // Each selection is handled on the UI thread through the same countrySelected path
                // used by the flag strips.
                GameEngineController.runOnUiThread(() -> countrySelected(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Icons in the parameters grid are 80% of the background bitmap height; a 150 px bitmap
        // gives 120 px. The font size is the text line height from the font metrics, cut to 80% in
        // RTL.
        int imageSize = (int) (backParams.getHeight() * 0.8);
        int fonSize = (int) (tv.getPaint().getFontMetrics().bottom - tv.getPaint().getFontMetrics().top);
        fonSize = GameEngineController.isRtl() ? (int) (fonSize * 0.8f) : fonSize;

        // Margins for a 1080 px tall screen: top 10 (17 in RTL), expanded top 19, bottom 21,
        // expanded bottom 34.
        rvParamsTopMargin = (int) (screenHeight * (GameEngineController.isRtl() ? 0.016 : 0.01));
        rvParamsTopMarginExtended = (int) (screenHeight * 0.018);

        rvParamsBottomMargin = (int) (screenHeight * 0.02);
        rvParamsBottomMarginExtended = (int) (screenHeight * 0.032);

        rvParameters = view.findViewById(R.id.rvCountryParams);
        // Two-column grid with auto-measure off, placed above the buttons and 68% of the screen
        // wide.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(GameEngineController.getContext(), 2);
        gridLayoutManager.setAutoMeasureEnabled(false);
        rvParameters.setLayoutManager(gridLayoutManager);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rvParameters.getLayoutParams();
        lp.addRule(RelativeLayout.ABOVE, R.id.buttonsContainer);
        lp.width = (int) (screenWidth * 0.68);
        lp.topMargin = rvParamsTopMargin;
        lp.bottomMargin = rvParamsBottomMargin;

        parametersAdapter = new CountryParametersAdapter(context, false, imageSize, fonSize);
        rvParameters.setAdapter(parametersAdapter);

        rvResources = view.findViewById(R.id.countryResourcesRV);
        // Horizontal row of the selected country's resources, spaced by
        // EqualSpaceItemDecoration(10).
        RecyclerView.ItemDecoration itemDecoration = new EqualSpaceItemDecoration(10);
        rvResources.addItemDecoration(itemDecoration);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvResources.setLayoutManager(layoutManager);

        lp = (RelativeLayout.LayoutParams) rvResources.getLayoutParams();
        // Keeps the row no wider than three m.top units.
        if (lp.width > m.top * 3) {
            lp.width = m.top * 3;
        }
        lp.topMargin = (int) (m.top * 6.2);

        // Starts empty; updateViews fills it for the selected country before the view is returned.
        listResources = new ArrayList<>();
        resourcesAdapter = new CountryResourcesAdapter(getActivity(), listResources, true);
        resourcesAdapter.setAllItemVisible(true);
        rvResources.scrollToPosition(0);
        rvResources.setAdapter(resourcesAdapter);
        rvResources.setEnabled(false);
        rvResources.setClickable(false);
        // The interceptor returns true for every event, so the row swallows all touches and can't
        // be scrolled or tapped. It is display only.
        rvResources.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                return true;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        final View buttonsContainer = view.findViewById(R.id.buttonsContainer);
        RelativeLayout.LayoutParams layoutParamsBC = (RelativeLayout.LayoutParams) buttonsContainer.getLayoutParams();
        layoutParamsBC.setMargins(0, 0, 0, (int) (m.top * 0.45));
        buttonsContainer.setLayoutParams(layoutParamsBC);
        noButton = view.findViewById(R.id.noButton);
        // Closing without a choice leaves the country unchanged. onDestroyView still resumes the
        // game at the speed it had before.
        noButton.setOnClickListener(v -> dismiss());
        yesButton = view.findViewById(R.id.yesButton);
        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Asks for confirmation first. The stored callback only runs if the player
                // confirms the warning that progress will be deleted.
                GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY,
                        new BundleUtil()
                                .mes(R.string.description_progress_will_be_deleted_with_gold_and_gems)
                                .confirm(StorageListener.put(() -> {
                                    // The switch is allowed when premium or gold is enabled.
                                    // Otherwise it is allowed only when the selected country's
                                    // name id is one of CountryConstants.freeCountryName.
                                    boolean needToSubtractFunds = GameEngineController.getInstance()
                                            .getInAppShopController().getPremiumOrGoldEnabled();
                                    if (!needToSubtractFunds) {
                                        PlayerCountrySelectAdapter.CountryLightweight country =
                                                (PlayerCountrySelectAdapter.CountryLightweight)
                                                        countriesAdapter.getItem(countriesAdapter.getCurrentTopic());
                                        for (int freeCountryName : CountryConstants.freeCountryName) {
                                            if (freeCountryName == CountryConstants.namesId[country.id]) {
                                                needToSubtractFunds = true;
                                            }
                                        }
                                    }
                                    if (needToSubtractFunds) {
                                        // The switch only happens when the captured context is a
                                        // BaseActivity. In any other case nothing changes, but the
                                        // dialog still closes.
                                        if (context instanceof BaseActivity) {
                                            lastSpeed = R.id.pauseButton;
                                            GameEngineController.disableClicks();
                                            final PlayerCountrySelectAdapter.CountryLightweight country =
                                                    (PlayerCountrySelectAdapter.CountryLightweight)
                                                            countriesAdapter.getItem(countriesAdapter.getCurrentTopic());
                                            KievanLog.main("PlayerCountrySelectionDialog -> clicked OK, current Country = " +
                                                    PlayerCountry.getInstance().getId() + ", clicked on " + country.id);
                                            // The new id goes both to the engine field and to the
                                            // LastPlayedCountryId preference, so the restarted
                                            // game loads that country.
                                            GameEngineController.playerCountryId = country.id;
                                            SharedPreferences sharedPreferences = context.getApplicationContext()
                                                    .getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
                                            sharedPreferences.edit().putInt("LastPlayedCountryId",
                                                    country.id).apply();
                                            ((BaseActivity) GameEngineController.getContext()).updateEmblem();
                                            // Outside MainActivity, and while this fragment is
                                            // still added, MainActivity is relaunched with
                                            // Restart=true and CLEAR_TOP, and RestartLoadingStatus
                                            // is set. Inside MainActivity the current activity
                                            // restarts the game in place.
                                            if (!(GameEngineController.getContext() instanceof MainActivity) && isAdded()) {
                                                Intent intent = new Intent(GameEngineController.getContext().getApplicationContext(), MainActivity.class);
                                                intent.putExtra("Restart", true);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                sharedPreferences.edit().putBoolean("RestartLoadingStatus", true).apply();
                                            } else {
                                                ((BaseActivity) GameEngineController.getContext()).restartGame(true);
                                            }
                                        }
                                    } else {
                                        // When the switch isn't allowed, an info dialog about
                                        // premium countries is shown instead.
                                        GameEngineController.onEvent(EventType.BASE_INFO,
                                                new BundleUtil()
                                                        .res(R.drawable.bg_diplomat)
                                                        .mes(R.string.countries_choose_premium)
                                                        .get());
                                    }
                                    // Reached on every path of the callback, so confirming always
                                    // closes this dialog.
                                    dismiss();
                                })).get());
            }
        });
        // Treats the outer 11% of screen width on each side as a column of flags. Only ACTION_DOWN
        // events between 1% and 97% of the height count; on a 1920 px wide screen that means x
        // below 211 or above 1708. The first event sets the debounce flag, and later events are
        // ignored until it resets 600 later. The handler always returns false, so the touch still
        // reaches other views.
        view.findViewById(R.id.baseDialog).setOnTouchListener((v, event) -> {
            if (isSideFlagClicked) {
                return false;
            } else {
                isSideFlagClicked = true;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN && event.getY() > screenHeight * 0.01
                    && event.getY() < screenHeight * 0.97) {
                if (event.getX() < screenWidth * 0.11f) {
                    onFlagClicked(event.getY(), true);
                } else if (event.getX() > screenWidth * 0.89f) {
                    onFlagClicked(event.getY(), false);
                }
            }
            TimerController.postDelayed(() -> isSideFlagClicked = false, 600);
            return false;
        });

        // Fills the views for the initially selected country before the view is returned.
        updateViews();
        drawTriangle();
        return view;
    }

    /**
     * Shared by the spinner and the flag strips: moves the adapter's current topic, then refreshes
     * every dependent view.
     */
    private void countrySelected(int position) {
        countriesAdapter.setCurrentTopic(position);
        countriesAdapter.notifyDataSetChanged();
        updateViews();
        drawTriangle();
    }

    /**
     * Splits 96% of the screen height into eight equal bands, each tied to a fixed country id for
     * the left or right strip. The id is then turned into an adapter position. For example, at
     * 1080 px tall, sideHeight is 1036 and step is 129, so y = 300 falls in the third band and
     * picks id 24 on the left or 11 on the right. The last band catches everything from 7×step
     * down to the 97% limit.
     */
    private void onFlagClicked(float y, boolean isLeft) {
        int sideHeight = (int) (screenHeight - screenHeight * 0.04f);
        final int step = sideHeight / 8;
        if (y < step) {
            countrySelected(countriesAdapter.getCountryPositionById(isLeft ? 18 : 0));
        } else if (y < step * 2) {
            countrySelected(countriesAdapter.getCountryPositionById(isLeft ? 20 : 10));
        } else if (y < step * 3) {
            countrySelected(countriesAdapter.getCountryPositionById(isLeft ? 24 : 11));
        } else if (y < step * 4) {
            countrySelected(countriesAdapter.getCountryPositionById(isLeft ? 29 : 12));
        } else if (y < step * 5) {
            countrySelected(countriesAdapter.getCountryPositionById(isLeft ? 1 : 13));
        } else if (y < step * 6) {
            countrySelected(countriesAdapter.getCountryPositionById(isLeft ? 70 : 14));
        } else if (y < step * 7) {
            countrySelected(countriesAdapter.getCountryPositionById(isLeft ? 73 : 16));
        } else {
            countrySelected(countriesAdapter.getCountryPositionById(isLeft ? 40 : 17));
        }
    }

    /**
     * Pushes the current topic's country to the parameters grid and the large emblem. It then
     * rebuilds the resource list from the available-fossil map, keeping only entries marked true.
     * EnumMap iterates in FossilBuildingType declaration order, so the row follows that order. A
     * new list is built on every call and handed to the adapter.
     */
    private void updateViews() {
        PlayerCountrySelectAdapter.CountryLightweight country =
                (PlayerCountrySelectAdapter.CountryLightweight) countriesAdapter.getItem(countriesAdapter.getCurrentTopic());
        parametersAdapter.setCountry(country);
        parametersAdapter.notifyDataSetChanged();
        emblemLarge.setImageBitmap(ResByName.countryEmblemById(country.id));
        EnumMap<FossilBuildingType, Boolean> resources = GameEngineController
                .getInstance().getCountriesController().getAvailableFossilResources
                        (country.id, new ArrayList<>(), new ArrayList<>());
        listResources = new ArrayList<>();
        for (FossilBuildingType type: resources.keySet()) {
            if (resources.get(type)) {
                listResources.add(type);
            }
        }
        resourcesAdapter.setResources(listResources);
    }

    /**
     * Draws a translucent triangle onto a new full-screen bitmap. Its tip is at the country's
     * point on the small map, given as screen fractions, and its base is 30% of the screen wide,
     * centred, at 76.8% of the height. On 1920×1080 with coordinates (0.25, 0.4), the tip is (480,
     * 432) and the base runs from 672 to 1248 at y 829.
     */
    private void drawTriangle() {
        Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.colorWhiteTransparent));
        paint.setAlpha(150);
        paint.setAntiAlias(true);
        int id = ((PlayerCountrySelectAdapter.CountryLightweight) countriesAdapter.getItem(countriesAdapter.getCurrentTopic())).id;
        float cX = screenWidth / 2,
                width = screenWidth * 0.15f,
                pX = screenWidth * CountryConstantsTwo.coordinatesOnSmallMap[id][0],
                pY = screenHeight * CountryConstantsTwo.coordinatesOnSmallMap[id][1];
        Path path = new Path();
        path.moveTo(pX, pY);
        path.lineTo(cX - width, screenHeight * .768f);
        path.lineTo(cX + width, screenHeight * .768f);
        path.lineTo(pX, pY);
        path.close();
        canvas.drawPath(path, paint);
        ivTriangle.setImageBitmap(bitmap);
        // Moves the map point marker so its centre sits on the triangle tip.
        final int d = (int) (DisplayMetricsHelper.pointSize / 2f);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivMapPoint.getLayoutParams();
        params.setMargins((int) pX - d, (int) pY - d, 0, 0);
    }

    /**
     * Closes the dialog whenever the host pauses. State loss is allowed, so the dialog is not
     * brought back afterwards, and its teardown still restores the game speed.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        // Resumes the game at the stored speed and cancels the hint loop, so no frame runs once
        // the view is gone.
        CalendarController.getInstance().setLastSpeed(lastSpeed);
        CalendarController.getInstance().resumeGame();
        super.onDestroyView();
        TimerController.removeCallbacks(animationRunnable);
    }

    /**
     * Each run draws one hint frame. It stops without reposting once the spinner's animation flag
     * is off. Stage s sets alpha to 1 - 0.08·s and moves the box out from the spinner centre by
     * 10·s per side and 5·s vertically; at stage 5, alpha is 0.6 and the top margin is the rect
     * top minus 25. When the stage exceeds 10, the frame is hidden again and the cycle restarts
     * from -1 after 3000. Otherwise the next frame follows after ANIMATION_SPEED.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            vNextAnimation.setVisibility(View.INVISIBLE);
            if (!countriesSpinner.isAnimation()) return;
            animationStage++;
            vNextAnimation.setAlpha(1.f - ANIMATION_DELTA_ALPHA * animationStage);
            ViewGroup.MarginLayoutParams paramsMargins = (ViewGroup.MarginLayoutParams) vNextAnimation.getLayoutParams();
            final int btnMiddle = (btnNextRect.left + btnNextRect.right) / 2;
            paramsMargins.leftMargin = btnMiddle - widthText / 2 - (ANIMATION_DELTA_X * animationStage);
            paramsMargins.topMargin = btnNextRect.top - ANIMATION_DELTA_Y * animationStage;
            paramsMargins.rightMargin = screenWidth - (btnMiddle + widthText / 2) - (ANIMATION_DELTA_X * animationStage);
            paramsMargins.bottomMargin = screenHeight - btnNextRect.bottom - ANIMATION_DELTA_Y * animationStage;
            vNextAnimation.bringToFront();
            vNextAnimation.setVisibility(View.VISIBLE);
            if (animationStage > ANIMATION_STEPS) {
                animationStage = -1;
                vNextAnimation.setVisibility(View.INVISIBLE);
                TimerController.postDelayed(animationRunnable, 3000);
            } else {
                TimerController.postDelayed(animationRunnable, ANIMATION_SPEED);
            }
        }
    };

    /**
     * Grows or shrinks the view's layout height from startHeight to targetHeight over 500 ms with
     * an accelerate-decelerate curve, requesting a layout on every frame. The expand button uses
     * it for the parameters background.
     */
    public void animateSlideView(View v, int startHeight, int targetHeight) {
        ValueAnimator anim = ValueAnimator.ofInt(startHeight, targetHeight).setDuration(500);
        anim.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            layoutParams.height = val;
            v.requestLayout();
        });
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.play(anim);
        set.start();
    }
}
