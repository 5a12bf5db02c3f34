/*
 * A RelativeLayout that decides, event by event, whether touches reach its children or are
 * swallowed. onInterceptTouchEvent lets an event through only when it falls inside one of the
 * rectangles held by InteractiveController (draggable views, clickable views, clickable controls)
 * or HighlightController (clickable views). Taps that last too long or move too far are swallowed,
 * and each ACTION_UP starts a 600 ms lockout during which every event is swallowed. After each
 * evaluated event, a finally block may resume the game and notify the hosting context.
 * onTouchEvent then takes over any gesture the layout has intercepted.
 */
package com.garvavo.kievanrus.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.garvavo.kievanrus.activities.MissionsActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.updated.ViewCloseListener;
import com.garvavo.kievanrus.utils.DeviceInfoHelper;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;

import java.util.ArrayList;

public class InterceptorLayout extends RelativeLayout {
	
	/**
	 * A third of the scaled touch slop in pixels, using integer division, so a slop of 24 gives 8.
	 * ACTION_MOVE compares it with the dp value that distance() returns. Being static, it is
	 * computed when the class loads, so GameEngineController.getContext() must already return a
	 * context by then.
	 */
	private static final int MAX_CLICK_DISTANCE = ViewConfiguration.get(GameEngineController.getContext()).getScaledTouchSlop() / 3;
	/**
	 * The long-press timeout in milliseconds. An ACTION_UP that arrives later than this after the
	 * recorded press is intercepted.
	 */
	private static final int MAX_CLICK_DURATION = ViewConfiguration.getLongPressTimeout();
	/**
	 * Cleared on every evaluated ACTION_UP and set back by a timer 600 ms later. While it is
	 * false, every event is intercepted, and the finally block does not run.
	 */
	private boolean clickable = true;
    /**
     * The press time and coordinates are recorded on ACTION_DOWN only when the down lands in a
     * pass-through rectangle. The UP and MOVE checks later measure against them.
     */
    private long pressStartTime;
	private float pressedX;
	private float pressedY;
	/**
	 * Read only by addChildrenForAccessibility.
	 */
	private boolean is3DActivity = false;
	/**
	 * When false, events pass straight to the children. This check sits before the try block, so
	 * no lockout starts and the finally block does not run.
	 */
	private boolean interceptionEnabled = true;

	public InterceptorLayout(Context context) {
		super(context);
	}

	public InterceptorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InterceptorLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setInterceptionEnabled(boolean enable) {
		interceptionEnabled = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		KievanLog.user("InterceptorLayout: action code = " + event.getActionMasked() + " at (" + ((int)event.getX()) + ", " + ((int)event.getY()) + ")");

		// At step 0 with a close-highlight pending and no additional tutorial running, every event
		// passes to the children untouched, and none of the later bookkeeping runs.
		if(InteractiveController.getInstance().getStep() == 0) {
			if(HighlightController.getInstance().isCloseHighlight() && (!InteractiveController.getInstance().isAdditionalTutorialStarted()))
				return false;
		}

		if (!interceptionEnabled) return false;
		if(!clickable) return true;
		// The lockout is armed before the switch, so this ACTION_UP is still evaluated below; only
		// later events are blocked.
		if(event.getActionMasked() == MotionEvent.ACTION_UP) {
			clickable = false;
			TimerController.postDelayed(() -> clickable = true, 600);
		}
			// The finally block runs after every return inside the switch. It also runs for
			// actions the switch does not handle, which then reach the final return true.
			try {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						// Regions are tested in this order: draggable views, interactive clickable
						// views, highlight clickable views, clickable controls. The first hit
						// records the press and returns false so the child receives the gesture.
						// Coordinates are truncated to int and tested against the rectangles in
						// this layout's coordinate space.
						for (int i = 0; i < InteractiveController.getInstance().getDraggableViews().size(); i++) {
							if (InteractiveController.getInstance().getDraggableViews().get(i).contains((int) event.getX(), (int) event.getY())) {
								pressStartTime = System.currentTimeMillis();
								pressedX = event.getX();
								pressedY = event.getY();
								return false;
							}
						}
						for (int i = 0; i < InteractiveController.getInstance().getClickableViews().size(); i++) {
							if (InteractiveController.getInstance().getClickableViews().get(i).contains((int) event.getX(), (int) event.getY())) {
								pressStartTime = System.currentTimeMillis();
								pressedX = event.getX();
								pressedY = event.getY();
								// In custom-click mode the tutorial advances here and the down is
								// intercepted, so the child under the finger never receives it.
								if (InteractiveController.getInstance().isCustomClick()) {
									InteractiveController.getInstance().clickNext();
									return true;
								}
								return false;
							}
						}

						for (int i = 0; i < HighlightController.getInstance().getClickableViews().size(); i++) {
							if (HighlightController.getInstance().getClickableViews().get(i).contains((int) event.getX(), (int) event.getY())) {
								pressStartTime = System.currentTimeMillis();
								pressedX = event.getX();
								pressedY = event.getY();
								return false;
							}
						}
						for (int i = 0; i < InteractiveController.getInstance().getClickableControls().size(); i++) {
							if (InteractiveController.getInstance().getClickableControls().get(i).contains((int) event.getX(), (int) event.getY())) {
								pressStartTime = System.currentTimeMillis();
								pressedX = event.getX();
								pressedY = event.getY();
								return false;
							}
						}
						// A down outside every region is always intercepted. It also ends the
						// tutorial when closing from outside is allowed.
						if (InteractiveController.getInstance().isClosableOutside())
							InteractiveController.getInstance().stopTutorial();
						return true;
					case MotionEvent.ACTION_UP:
						// Draggable regions are tested before the duration check, so releasing a
						// drag of any length still reaches its child.
						for (int i = 0; i < InteractiveController.getInstance().getDraggableViews().size(); i++) {
							if (InteractiveController.getInstance().getDraggableViews().get(i).contains((int) event.getX(), (int) event.getY()))
								return false;
						}
						// For example, with a 500 ms timeout, a press at t=1000 and a release at
						// t=1600 give 600 > 500, so the release is intercepted.
						if (System.currentTimeMillis() - pressStartTime > InterceptorLayout.MAX_CLICK_DURATION)
							return true;
						for (int i = 0; i < InteractiveController.getInstance().getClickableViews().size(); i++) {
							if (InteractiveController.getInstance().getClickableViews().get(i).contains((int) event.getX(), (int) event.getY()))
								return false;
						}
						for (int i = 0; i < HighlightController.getInstance().getClickableViews().size(); i++) {
							if (HighlightController.getInstance().getClickableViews().get(i).contains((int) event.getX(), (int) event.getY()))
								return false;
						}
						for (int i = 0; i < InteractiveController.getInstance().getClickableControls().size(); i++) {
							if (InteractiveController.getInstance().getClickableControls().get(i).contains((int) event.getX(), (int) event.getY()))
								return false;
						}
						return true;
					case MotionEvent.ACTION_MOVE:
						for (int i = 0; i < InteractiveController.getInstance().getDraggableViews().size(); i++) {
							if (InteractiveController.getInstance().getDraggableViews().get(i).contains((int) event.getX(), (int) event.getY()))
								return false;
						}
						// For example, at density 2 a move of 12 px by 16 px is 20 px, or 10 dp.
						// That exceeds a limit of 8, so the move is intercepted.
						if (InterceptorLayout.this.distance(pressedX, pressedY, event.getX(), event.getY()) > InterceptorLayout.MAX_CLICK_DISTANCE)
							return true;
						for (int i = 0; i < InteractiveController.getInstance().getClickableViews().size(); i++) {
							if (InteractiveController.getInstance().getClickableViews().get(i).contains((int) event.getX(), (int) event.getY()))
								return false;
						}
						for (int i = 0; i < HighlightController.getInstance().getClickableViews().size(); i++) {
							if (HighlightController.getInstance().getClickableViews().get(i).contains((int) event.getX(), (int) event.getY()))
								return false;
						}
						for (int i = 0; i < InteractiveController.getInstance().getClickableControls().size(); i++) {
							if (InteractiveController.getInstance().getClickableControls().get(i).contains((int) event.getX(), (int) event.getY()))
								return false;
						}
						return true;
				}

			} finally {
				// Unless a subscription click is pending, the temporary highlight type is cleared
				// and the game resumed. This happens when the game is not stopped and either a
				// close-highlight is pending or the context is not a MissionsActivity. It runs for
				// each evaluated event, including every MOVE.
				if(!HighlightController.getInstance().subscriptionNeedClick){

					Context context = GameEngineController.getContext();
					if (!InteractiveController.getInstance().isStoppedGame()) {
						if (HighlightController.getInstance().isCloseHighlight() || !(context instanceof MissionsActivity)) {
							HighlightController.getInstance().setHighlightTypeTempNull();
							CalendarController.getInstance().resumeGame();
						}
					}
					if(context instanceof ViewCloseListener)
						((ViewCloseListener) context).onHighlightViewClosed();
				}

			}
		// Reached only for actions outside the three cases above, such as ACTION_CANCEL or pointer
		// events.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A gesture this layout has intercepted is consumed here only when the step is nonzero. At
		// step 0 it goes back up to the parent.
		return InteractiveController.getInstance().getStep() != 0;
	}

    /**
     * Returns the straight-line distance between the two points, converted from pixels to dp.
     */
    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        return pxToDp(distanceInPx);
    }

	public void setIs3DActivity(boolean is3D) {
		this.is3DActivity = is3D;
	}

	/**
	 * For example, 30 px at density 3 gives 10 dp.
	 */
	private float pxToDp(float px) {
		return px / DisplayMetricsHelper.getScreenDensity();
	}

	@Override
	public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
		// Children are hidden from accessibility services when the layout is in a 3D activity or
		// on one of the devices matched by isTargetDevice.
		if(!is3DActivity && !isTargetDevice())
			super.addChildrenForAccessibility(childrenForAccessibility);
	}

	public boolean isTargetDevice()
	{
		DeviceInfoHelper deviceInfoHelper = new DeviceInfoHelper();
		String deviceName = deviceInfoHelper.getDeviceName();
		// True only when the name contains the manufacturer string, one of the four listed model
		// codes, and the device runs API level 19.
		return (deviceName.contains("SAMSUNG") && (deviceName.contains("SM-T111") || deviceName.contains("SM-T110") || deviceName.contains("SM-T560") || deviceName.contains("SM-T561")) && Build.VERSION.SDK_INT==19);
	}
}
