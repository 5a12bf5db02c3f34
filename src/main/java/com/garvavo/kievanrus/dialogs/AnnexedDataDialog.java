/*
 * Explains that annexations or wars are currently blocked by active meetings, and may offer a
 * button to cancel them. A boolean in the arguments picks the case. The dialog then adds up the
 * days left on every active meeting of the matching type. The cancel button is shown only if the
 * player holds about half that many gems. Tapping it posts an INSTANT_BUILD event with the
 * matching meeting action and closes the dialog.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MeetingsController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MeetingStateType;
import com.garvavo.kievanrus.enums.MeetingsType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.models.Meeting;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import static com.garvavo.kievanrus.enums.EventType.INSTANT_BUILD;

public class AnnexedDataDialog extends BaseDialog {
    private OpenSansButton cancelMeeting;
    private OpenSansTextView message;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, DialogImageType.INFO_45, R.drawable.bg_military, R.layout.dialog_annexed_data, true);

        Bundle data = getArguments();

        if (view == null || data == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        // True selects the no-annexations case; false selects the no-wars case.
        boolean annexation = BundleUtil.isBool(data);
        MeetingsController meetingsController = MeetingsController.getInstance();
        List<Meeting> meetings = meetingsController.getMeetings();
        int daysToExpire = 0;
        // Walks every meeting and adds up the days left on the active ones of the selected type.
        // Iteration order does not change the sum.
        for (int i = meetings.size() - 1; i >= 0; i--) {
            Meeting meeting = meetings.get(i);
            if (annexation) {
                if (meeting.getState() == MeetingStateType.ACTIVE && meeting.getType() == MeetingsType.NO_ANNEXATIONS) {
                    daysToExpire += meeting.getDaysToExpire();
                }
            } else {
                if (meeting.getState() == MeetingStateType.ACTIVE && meeting.getType() == MeetingsType.NO_WARS) {
                    daysToExpire += meeting.getDaysToExpire();
                }
            }
        }

        message = view.findViewById(R.id.message);
        cancelMeeting = view.findViewById(R.id.cancelMeeting);

        // The gem threshold is half of the summed days, rounded to a whole number with HALF_EVEN.
        // For example, 7 days give 3.5, which rounds to 4 gems, while 5 days give 2.5, which
        // rounds to 2.
        if (PlayerCountry.getInstance().getHaveResourcesByType(IndustryType.GEMS, BigDecimal.valueOf(daysToExpire / 2d).setScale(0, RoundingMode.HALF_EVEN))) {
            cancelMeeting.setVisibility(View.VISIBLE);
        } else {
            cancelMeeting.setVisibility(View.GONE);
        }
        if (annexation) {
            // The annexation message uses the single meeting returned by
            // getNoAnnexationsEndDateMeeting and formats its remaining days, rather than the sum
            // computed above.
            Meeting meeting = meetingsController.getNoAnnexationsEndDateMeeting();
            message.setText(GameEngineController.getString(R.string.war_end_dialog_annex_forbidden, CalendarController.getInstance().getFormatTime(meeting.getDaysToExpire())));
        } else {
            message.setText(GameEngineController.getString(R.string.staff_orders_no_wars_error, meetingsController.getNoWarsEndDate()));
        }

        // Passes the cancellation on as an INSTANT_BUILD event carrying MEETING_ALL_ANNEX or
        // MEETING_ALL_WAR, then closes this dialog.
        cancelMeeting.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (annexation) {
                    GameEngineController.onEvent(INSTANT_BUILD, new BundleUtil().type(MilitaryActionType.MEETING_ALL_ANNEX.name()).get());
                } else {
                    GameEngineController.onEvent(INSTANT_BUILD, new BundleUtil().type(MilitaryActionType.MEETING_ALL_WAR.name()).get());
                }
                dismiss();
            }
        });

        return view;
    }
}
