package com.garvavo.kievanrus.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.FragmentActivity;

import com.garvavo.kievanrus.Constants;
import com.garvavo.kievanrus.controllers.GameEngineController;

/**
 * Spinner whose list opens as a SpinnerWithHeaderPopup: a full-screen popup with an optional
 * header above the items, placed by the rect given to setPopupRect.
 */
public class SpinnerWithHeader extends AppCompatSpinner {

    private String header;
    private Integer headerGravity;
    private Rect popupRect = new Rect();
    private boolean selectCountry;
    private boolean animation;
    private SpinnerWithHeaderPopup popup;

    public SpinnerWithHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerWithHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Null or empty shows the popup without a header.
     */
    public void setHeader(String header) {
        this.header = header;
    }

    public void setHeaderGravity(int headerGravity) {
        this.headerGravity = headerGravity;
    }

    /**
     * Margins of the popup list: left, top, right and bottom gaps to the screen edges.
     */
    public void setPopupRect(Rect popupRect) {
        this.popupRect = new Rect(popupRect);
    }

    /**
     * Opens the list in the country selection style.
     */
    public void setSelectCountry(boolean selectCountry) {
        this.selectCountry = selectCountry;
    }

    /**
     * Whether the spinner is still hinted with an animation until it is first opened.
     */
    public void setAnimation(boolean animation) {
        this.animation = animation;
    }

    public boolean isAnimation() {
        return animation;
    }

    /**
     * The open popup; the popup sets null once an item is picked.
     */
    public void setPopup(SpinnerWithHeaderPopup popup) {
        this.popup = popup;
    }

    /**
     * Opens the popup, unless it is already open. The first opening ends the hint animation for
     * good.
     */
    @Override
    public boolean performClick() {
        FragmentActivity activity = getActivity();
        if (getAdapter() == null || activity == null || (popup != null && popup.isAdded())) {
            return true;
        }
        if (animation) {
            animation = false;
            GameEngineController.getShared().edit().putBoolean(Constants.FIRST_START_ANIMATION_BUTTON, true).apply();
        }
        popup = new SpinnerWithHeaderPopup();
        popup.setHeader(header);
        popup.setHeaderGravity(headerGravity);
        popup.setPopupRect(popupRect);
        popup.setAdapter(new DropDownAdapter(getAdapter()));
        popup.setSpinner(this);
        popup.setSelectCountryDialog(selectCountry);
        popup.show(activity.getSupportFragmentManager(), "SpinnerWithHeaderPopup");
        return true;
    }

    private FragmentActivity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof FragmentActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof FragmentActivity) {
            return (FragmentActivity) context;
        }
        return GameEngineController.getContext() instanceof FragmentActivity
                ? (FragmentActivity) GameEngineController.getContext() : null;
    }

    /**
     * Shows the spinner's items in the popup list, through their drop-down views.
     */
    public static class DropDownAdapter extends BaseAdapter {

        private final SpinnerAdapter adapter;

        public DropDownAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return adapter.getDropDownView(position, convertView, parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
