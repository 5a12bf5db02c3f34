/*
 * Lists religions for the player to choose from, showing each one's icon, title and bonus text. A
 * row's choose button appears only while the religion controller reports zero days left until a
 * change is allowed; tapping it sends that row's type to the caller's listener. changeReligion
 * edits the list in place and rebinds every row.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.ArrayList;

public class ReligionAdapter extends RecyclerView.Adapter<ReligionAdapter.ViewHolder> {

    public interface OnClickListener {
        void chooseReligionClicked(ReligionType religionType);
    }

    /**
     * The caller's list is stored as given, so changeReligion also modifies the list the caller
     * holds.
     */
    private ArrayList<ReligionType> mReligions;
    private LayoutInflater mInflater;
    private ReligionAdapter.OnClickListener mListener;

    public ReligionAdapter(Context context, ArrayList<ReligionType> religions, OnClickListener listener) {
        this.mInflater = LayoutInflater.from(context);
        this.mListener = listener;
        this.mReligions = religions;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rv_item_religion, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ReligionType type = mReligions.get(position);
        // Logs every bind, once for each row shown or rebound.
        KievanLog.log("onBindViewHolder: REL " + position);
        holder.religionIcon.setImageResource(IconFactory.getReligion(type));
        holder.religionTitle.setText(StringsFactory.getReligionTitle(type));
        holder.religionBonus.setText(StringsFactory.getReligionBonus(type));

        // Visibility is recomputed on every bind, so rows show or hide the button only after a
        // rebind, such as the one changeReligion triggers.
        if (GameEngineController.getInstance().getReligionController().getDaysToReligionChange() == 0) {
            holder.religionChoose.setVisibility(View.VISIBLE);
            holder.religionChoose.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View view) {
                    mListener.chooseReligionClicked(type);
                }
            });
        } else {
            holder.religionChoose.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mReligions.size();
    }

    public void changeReligion(ReligionType selectedType, ReligionType oldType) {
        // Removes the first occurrence of oldType, if present, and appends selectedType only when
        // it differs. For example, [A, B] with changeReligion(C, A) becomes [B, C], while passing
        // the same type for both just removes it.
        mReligions.remove(oldType);
        if (oldType != selectedType) {
            mReligions.add(selectedType);
        }
        // A full refresh rebinds every row, which also re-evaluates the button visibility.
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView religionIcon;
        OpenSansTextView religionTitle;
        OpenSansTextView religionBonus;
        OpenSansButton religionChoose;

        public ViewHolder(View itemView) {
            super(itemView);
            this.religionIcon = itemView.findViewById(R.id.religionIcon);
            this.religionTitle = itemView.findViewById(R.id.religionTitle);
            this.religionBonus = itemView.findViewById(R.id.religionBonus);
            this.religionChoose = itemView.findViewById(R.id.religionChooseButton);
        }
    }

}
