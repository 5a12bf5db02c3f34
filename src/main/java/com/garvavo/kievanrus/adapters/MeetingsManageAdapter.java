/*
 * Shows meetings in one list of three sections (pending, active, history), each led by a header
 * row. The sections come from lists cached by updateLists, which must run before the adapter is
 * counted or bound, since every other method reads those lists. Positions map to sections by
 * arithmetic. getItemViewType, the two configure methods and getItemCount must all agree on the
 * same offsets. Item rows open a details dialog for their meeting and show either an outcome icon
 * or a timed progress circle, depending on the meeting's state.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.MeetingsController;
import com.garvavo.kievanrus.dialogs.MeetingsInfoDialog;
import com.garvavo.kievanrus.enums.MeetingStateType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.Meeting;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import com.garvavo.kievanrus.widgets.ProgressCircle;

import java.util.List;

public class MeetingsManageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private final static int TYPE_HEADER = 0;
    private final static int TYPE_ITEM = 1;

    private Context mContext;
    private LayoutInflater mInflater;
    private List<Meeting> meetingsPending;
    private List<Meeting> meetingsActive;
    private List<Meeting> meetingsHistory;

    private class VHItem extends RecyclerView.ViewHolder {
        ImageView image;
        ProgressCircle progressCircle;
        OpenSansTextView description;
        OpenSansButton details;

        public VHItem(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.image);
            progressCircle = itemView.findViewById(R.id.progressCircle);
            description = itemView.findViewById(R.id.description);
            details = itemView.findViewById(R.id.detailsButton);
        }
    }

    private class VHHeader extends RecyclerView.ViewHolder {
        OpenSansTextView headerTitle;

        public VHHeader(View itemView) {
            super(itemView);
            headerTitle = itemView.findViewById(R.id.headerTitle);
        }
    }

    public MeetingsManageAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for an unknown type; getItemViewType never returns one.
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case TYPE_HEADER: {
                View v = mInflater.inflate(R.layout.rv_item_meetings_header, parent, false);
                holder = new VHHeader(v);
            } break;

            case TYPE_ITEM: {
                View v = mInflater.inflate(R.layout.rv_item_meetings_item, parent, false);
                holder = new VHItem(v);
            } break;
        }

        return holder;
    }

    public int getItemViewType(int position) {
        if (position == 0) return TYPE_HEADER;

        int first = meetingsPending.size();
        int second = first + meetingsActive.size();

        // Each earlier section adds one header row, so the second header sits at 1+P and the third
        // at 2+P+A. For example, with P=2 pending and A=1 active, headers fall at 0, 3 and 5.
        if (position == 1 + first || position == 2 + second) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VHHeader) {
            configureVHHeaderHolder((VHHeader) holder, position);
        } else {
            configureVHItemHolder((VHItem) holder, position);
        }
    }

    private void configureVHHeaderHolder(VHHeader holder, int position) {
        Context context = GameEngineController.getContext();

        if (position == 0) {
            holder.headerTitle.setText(context.getString(R.string.diplomacy_there_is_voting));

            // An empty section keeps its header row but hides it with GONE. The position
            // arithmetic therefore never shifts when a list is empty.
            if (meetingsPending.size() == 0) {
                holder.headerTitle.setVisibility(View.GONE);
            } else {
                holder.headerTitle.setVisibility(View.VISIBLE);
            }

        } else if (position == 1 + meetingsPending.size()) {
            holder.headerTitle.setText(context.getString(R.string.meetings_header_active));

            if (meetingsActive.size() == 0) {
                holder.headerTitle.setVisibility(View.GONE);
            } else {
                holder.headerTitle.setVisibility(View.VISIBLE);
            }

        } else {
            holder.headerTitle.setText(context.getString(R.string.meetings_header_history));

            if (meetingsHistory.size() == 0) {
                holder.headerTitle.setVisibility(View.GONE);
            } else {
                holder.headerTitle.setVisibility(View.VISIBLE);
            }

        }

    }

    private void configureVHItemHolder(VHItem holder, int position) {
        Meeting currentMeeting;

        // The list index is found by subtracting every row before the section. With P=2 and A=1,
        // position 4 is active index 4-2-2=0, and position 6 is history index 6-2-1-3=0.
        if (position > 0 && position < 1 + meetingsPending.size()) {
            currentMeeting = meetingsPending.get(position - 1);
        } else if (position > 1 + meetingsPending.size() && position < 2 + meetingsPending.size() + meetingsActive.size()) {
            currentMeeting = meetingsActive.get(position - meetingsPending.size() - 2);
        } else {
            currentMeeting = meetingsHistory.get(position - meetingsPending.size() - meetingsActive.size() - 3);
        }

        holder.description.setText(StringsFactory.getMeetingsType(currentMeeting.getType()));
        holder.details.setVisibility(View.VISIBLE);

        // The listener captures this binding's meeting. Setting a new listener replaces the old
        // one, so a recycled row opens the dialog for the meeting it now shows.
        holder.details.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The cast requires the adapter to be built with an AppCompatActivity context; any
                // other context makes the click throw ClassCastException.
                FragmentManager manager = ((AppCompatActivity) mContext).getSupportFragmentManager();
                MeetingsInfoDialog dialog = new MeetingsInfoDialog();
                BundleUtil bundleUtil = new BundleUtil().id(currentMeeting.getMeetingId());
                dialog.setArguments(bundleUtil.get());
                dialog.show(manager, "dialog");

                InteractiveController.getInstance().incAdditionalStep();
            }
        });

        // Each branch sets the visibility of both the image and the circle, because recycled
        // holders can arrive from a row in the other state.
        if (currentMeeting.getState() == MeetingStateType.HISTORY) {
            holder.progressCircle.setVisibility(View.GONE);

            int imageRes = (currentMeeting.isAccepted()) ? R.drawable.ic_meeting_accepted : R.drawable.ic_meeting_rejected;
            holder.image.setImageResource(imageRes);
            holder.image.setVisibility(View.VISIBLE);
        } else {
            holder.image.setVisibility(View.GONE);

            holder.progressCircle.setIcon((currentMeeting.getState() == MeetingStateType.PENDING) ? R.drawable.ic_meeting_timer : R.drawable.ic_meeting_accepted_timer);
            holder.progressCircle.setVisibility(View.VISIBLE);
            holder.progressCircle.setProgressColor(ContextCompat.getColor(mContext, R.color.colorDarkGrey));

            // The float cast keeps integer division from truncating the fraction. Pending meetings
            // are measured against a fixed 30 days: 12 days left gives 1-12/30 = 0.6. Active
            // meetings use their own total: 5 of 20 days left gives 0.75.
            float p = (currentMeeting.getState() == MeetingStateType.PENDING) ?
                     1 - ((float) currentMeeting.getDaysToVote() / 30) :
                     1 - ((float) currentMeeting.getDaysToExpire() / currentMeeting.getTotalDays());

            holder.progressCircle.setProgress(p);
        }

    }

    @Override
    public int getItemCount() {
        // The three header rows are always counted, even when every section is empty.
        return meetingsPending.size() + meetingsActive.size() + meetingsHistory.size() + 3;
    }

    /**
     * Replaces the cached lists but does not notify the RecyclerView, so the caller must refresh
     * it afterwards.
     */
    public void updateLists() {
        MeetingsController controller = GameEngineController.getInstance().getMeetingsController();
        meetingsPending = controller.getPendingMeetings();
        meetingsActive = controller.getActiveMeetings();
        meetingsHistory = controller.getHistoryMeetings();
    }
}
