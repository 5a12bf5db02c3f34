/*
 * Lists game messages in three category tabs (COMMON, ACTION, MILITARY) in a one-column recycler,
 * newest first. Swipe gestures go through ItemTouchHelper, and there are buttons to delete the
 * checked messages or all of them. A shared click-count flag in MessagesController is set true
 * before each list refresh and set false again by a timer 300 to 500 ms later. Tab taps and
 * delete-selected act only while the flag is true. The MessagesUpdated callbacks refresh the list
 * and the visibility of both delete buttons on the UI thread, and each tab remembers its own
 * scroll position.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.MessagesAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.MessagesController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.IncomeGoldType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.messages.TradeOfferMessage;
import com.garvavo.kievanrus.models.CustomItemAnimator;
import com.garvavo.kievanrus.updated.MessagesUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.CustomGridLayoutManager;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.SimpleItemHelperCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesActivity extends BaseActivity implements MessagesUpdated {

    private RecyclerView messagesRV;
    private MessagesAdapter adapter;

    private View noMessagesIcon;
    private OpenSansButton deleteSelected;
    private OpenSansButton deleteAll;
    private ImageView tabCommon;
    private ImageView tabAction;
    private ImageView tabMilitary;

    /**
     * This default is overwritten in onCreate from the "tabId" extra.
     */
    private MessageCategory currentTab = MessageCategory.COMMON;
    private CustomGridLayoutManager gridLayoutManager;
    private boolean isFromCloudFailed = false;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Holds the first visible item index for each tab. All three categories are seeded with 0 in
     * onCreate, so get() never returns null for them when a tab is switched.
     */
    private Map<MessageCategory, Integer> scrollPositions = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isFromCloudFailed = extras.getBoolean("failedCloud", false);
        }
        GameEngineController.addActivityToStack(this);

        setContentView(R.layout.activity_messages);
        messagesButton.setVisibility(View.INVISIBLE);
        scrollPositions.put(MessageCategory.COMMON, 0);
        scrollPositions.put(MessageCategory.MILITARY, 0);
        scrollPositions.put(MessageCategory.ACTION, 0);

        tabCommon = findViewById(R.id.tabCommon);
        tabAction = findViewById(R.id.tabActions);
        tabMilitary = findViewById(R.id.tabMilitary);
        tabCommon.setOnClickListener(this);
        tabAction.setOnClickListener(this);
        tabMilitary.setOnClickListener(this);

        // The extra is a MessageCategory ordinal and must be within the enum's range. A missing
        // extra selects the first category.
        currentTab = MessageCategory.values()[getIntent().getIntExtra("tabId", 0)];

        messagesRV = findViewById(R.id.messagesRecView);
        noMessagesIcon = findViewById(R.id.noMessagesIcon);
        deleteSelected = findViewById(R.id.deleteMessages);
        deleteAll = findViewById(R.id.deleteAllMessages);

        gridLayoutManager = new CustomGridLayoutManager(GameEngineController.getContext(), 1);
        MessagesController.getInstance().setClickCount(true);

        gridLayoutManager.setAutoMeasureEnabled(false);
        // Keeps only the messages of the current tab, then reverses them so the controller's last
        // message shows at the top. For example, [a, b, c] is shown as c, b, a.
        List<Message> tabMessages = new ArrayList<>();
        List<Message> msgs = GameEngineController.getInstance().getMessagesController().getAllMessages();
        for (Message msg : msgs) {
            if (msg.category == currentTab) {
                tabMessages.add(msg);
            }
        }

        List<Message> reversedMessages = new ArrayList<>();
        for (int i = tabMessages.size() - 1; i >= 0; i--) {
            reversedMessages.add(tabMessages.get(i));
        }
        adapter = new MessagesAdapter(GameEngineController.getContext(), reversedMessages);
        ItemTouchHelper.Callback callback = new SimpleItemHelperCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(messagesRV);

        // Whether the empty icon shows is based only on the current tab's messages, not on all
        // messages.
        if (tabMessages.size() > 0) {
            noMessagesIcon.setVisibility(View.GONE);
            messagesRV.setVisibility(View.VISIBLE);
        } else {
            noMessagesIcon.setVisibility(View.VISIBLE);
            messagesRV.setVisibility(View.GONE);
        }

        messagesRV.setItemAnimator(new CustomItemAnimator());
        messagesRV.setAdapter(adapter);
        messagesRV.setLayoutManager(gridLayoutManager);

        ImageView infoButton = findViewById(R.id.infoMainButton);
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().mes(R.string.messages_info).gravity().get());
            }
        });

        updateDeleteSelectedButton();
        deleteSelected.setOnClickListener(view -> {
            // Deletion goes ahead only while the click-count flag is true.
            if (MessagesController.getInstance().getClickCount()) {
                List<Message> allMessages = MessagesController.getInstance().getAllMessages();
                // Walks the list from the end, so if deleteMessage removes items from this same
                // list, the indices still to be visited do not shift.
                for (int i = allMessages.size() - 1; i >= 0; i--) {
                    if (allMessages.get(i).checked) {
                        MessagesController.getInstance().deleteMessage(allMessages.get(i).messageId);
                    }
                }
                updateDeleteSelectedButton();
                updateDeleteAllButton();
            }
        });

        updateDeleteAllButton();
        deleteAll.setOnClickListener(view -> {
            // Nothing is deleted until the confirm dialog runs the stored callback. That callback
            // then refreshes the list and both buttons on the UI thread and clears the flag after
            // 500 ms.
            GameEngineController.onEvent(EventType.CONFIRM_DIALOG, new BundleUtil().mes(R.string.message_delete_all_confirmation_message).confirm(StorageListener.put(() -> {
                MessagesController.getInstance().setClickCount(true);
                KievanLog.user("MessagesActivity -> delete all messages");
                GameEngineController.getInstance().getMessagesController().deleteAllMessages();
                runOnUiThread(() -> {
                    update();
                    updateDeleteSelectedButton();
                    updateDeleteAllButton();
                    updateRecycler();
                    TimerController.postDelayed(() -> MessagesController.getInstance().setClickCount(false), 500);
                });
            })).get());
        });

        // Both the obsolete-message check and the first tab refresh run after the adapter is
        // attached. checkTab sets the flag true, and each of its delayed resets, like the one
        // posted here, sets it false again.
        GameEngineController.getInstance().getMessagesController().checkForObsolete();
        TimerController.postDelayed(() -> MessagesController.getInstance().setClickCount(false), 500);
        checkTab(currentTab);
        // When the screen is opened after a failed cloud save, the highlight controller marks that
        // case over the root content view.
        if (isFromCloudFailed) {
            HighlightController.getInstance().setHighlightType(IncomeGoldType.CLOUD_SAVE_FAILED);
            HighlightController.getInstance().uiLoaded((ViewGroup) findViewById(android.R.id.content));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen clears the opened flag on every message in every category.
        List<Message> messages = GameEngineController.getInstance().getMessagesController().getAllMessages();
        for (int i=0;i<messages.size();i++) {
            Message msg = messages.get(i);
            if (msg.opened){
                msg.opened = false;
            }
        }
    }

    private void update() {
        if (adapter == null) {
            return;
        }

        // Rebuilds from the controller's sorted list for the current tab rather than from the list
        // captured in onCreate. It toggles the empty icon and the recycler the same way onCreate
        // does.
        List<Message> messages = MessagesController.getInstance().getSortedMessagesForTab(currentTab, false);
        if (messages.size() > 0) {
            noMessagesIcon.setVisibility(View.GONE);
            messagesRV.setVisibility(View.VISIBLE);
        } else {
            noMessagesIcon.setVisibility(View.VISIBLE);
            messagesRV.setVisibility(View.GONE);
        }
        adapter.updateMessagesList(messages);
    }

    private void updateDeleteAllButton() {
        runOnUiThread(() -> {
            // Counts messages in all categories, so Delete All can stay visible while the current
            // tab is empty.
            boolean hasMessages = GameEngineController.getInstance().getMessagesController().getAllMessages().size() > 0;
            if (hasMessages) {
                deleteAll.setVisibility(View.VISIBLE);
            } else {
                deleteAll.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void updateDeleteSelectedButton() {
        runOnUiThread(() -> {
            if (!GameEngineController.getInstance().getMessagesController().hasSelected()) {
                deleteSelected.setVisibility(View.INVISIBLE);
            } else {
                deleteSelected.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Taps are ignored while the click-count flag is false.
        if (MessagesController.getInstance().getClickCount() == false) {
            return;
        } else {
            // The position of the tab being left is saved first. Tapping the tab that is already
            // selected returns after that save, without restoring or recording anything.
            scrollPositions.put(currentTab, gridLayoutManager.findFirstVisibleItemPosition());
            switch (view.getId()) {
                case R.id.tabActions:
                    if (currentTab == MessageCategory.ACTION) {
                       return;
                    } else {
                        currentTab = MessageCategory.ACTION;
                        checkTab(currentTab);
                    }
                    break;
                case R.id.tabCommon:
                    if (currentTab == MessageCategory.COMMON) {
                        return;
                    } else {
                        currentTab = MessageCategory.COMMON;
                        checkTab(currentTab);
                    }
                    break;
                case R.id.tabMilitary:
                    if (currentTab == MessageCategory.MILITARY) {
                        return;
                    } else {
                        currentTab = MessageCategory.MILITARY;
                        checkTab(currentTab);
                    }
                    break;
            }
            if (GameEngineController.getTopActivity() != null){
                // Stores the tab's ordinal on the top activity, which is the same index form that
                // onCreate reads from the "tabId" extra.
                GameEngineController.getTopActivity().setTabId(Arrays.asList(MessageCategory.values()).indexOf(currentTab));
            }
            // Restores the saved scroll position, or 0 for a tab that has not been left yet.
            gridLayoutManager.scrollToPositionWithOffset(scrollPositions.get(currentTab), 0);
        }
    }

    /**
     * Sets the selected tab to alpha 1 and the other two to 0.7. It then refreshes the list and
     * fully rebinds the recycler on the UI thread, and clears the flag 400 ms later. The first
     * branch tests the argument and the others test currentTab, so callers pass currentTab.
     */
    public void checkTab(MessageCategory type) {
        if (type == MessageCategory.COMMON) {
            MessagesController.getInstance().setClickCount(true);
            tabCommon.setAlpha(1f);
            tabAction.setAlpha(0.7f);
            tabMilitary.setAlpha(0.7f);
            runOnUiThread(() -> {
                update();
                updateRecycler();
                TimerController.postDelayed(() -> MessagesController.getInstance().setClickCount(false), 400);
            });
        }

        if (currentTab == MessageCategory.ACTION) {
            MessagesController.getInstance().setClickCount(true);
            tabCommon.setAlpha(0.7f);
            tabAction.setAlpha(1f);
            tabMilitary.setAlpha(0.7f);
            runOnUiThread(() -> {
                update();
                updateRecycler();
                TimerController.postDelayed(() -> MessagesController.getInstance().setClickCount(false), 400);
            });
        }

        if (currentTab == MessageCategory.MILITARY) {
            MessagesController.getInstance().setClickCount(true);
            tabCommon.setAlpha(0.7f);
            tabAction.setAlpha(0.7f);
            tabMilitary.setAlpha(1f);
            runOnUiThread(() -> {
                update();
                updateRecycler();
                TimerController.postDelayed(() -> MessagesController.getInstance().setClickCount(false), 400);
            });
        }
    }

    @Override
    public void messageAdded(List<Message> messages) {
        if (adapter == null) {
            return;
        }
        MessagesController.getInstance().setClickCount(true);
        // Counts how many of the incoming messages belong to the current tab. Messages from other
        // tabs don't change this list, so in that case the flag is simply cleared.
        int counter = 0;
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message msg = messages.get(i);
            if (msg.category == currentTab) {
                counter = counter + 1;
            }
        }
        if (counter > 0) {
            int finalCounter = counter;
            runOnUiThread(() -> {
                update();
                updateRecycler();
                updateDeleteSelectedButton();
                updateDeleteAllButton();
                // Plays one change-then-insert animation at position 0 for each new message in
                // this tab. The adapter's add mode is on only for the change notification. For
                // example, two new COMMON messages while on COMMON run the pair twice.
                for (int i = finalCounter - 1; i >= 0; i--) {
                    adapter.setAddMessage(true);
                    adapter.notifyItemChanged(0);
                    adapter.setAddMessage(false);
                    adapter.notifyItemInserted(0);
                }
                // Jumps to the top after 50 ms only when the first or second item is the first one
                // visible, so a user scrolled further down keeps their place.
                if (gridLayoutManager.findFirstVisibleItemPosition() < 2){
                    TimerController.postDelayed(() -> gridLayoutManager.scrollToPosition(0), 50);
                }
                TimerController.postDelayed(() -> MessagesController.getInstance().setClickCount(false), 300);
            });
        } else {
            MessagesController.getInstance().setClickCount(false);
        }
    }

    @Override
    public void messageDeleted(int index) {
        if (adapter == null) {
            return;
        }
        // The deleted index goes to the adapter first, and the list is then rebuilt from the
        // controller for the current tab.
        MessagesController.getInstance().setClickCount(true);
        runOnUiThread(() -> {
            updateDeleteSelectedButton();
            updateDeleteAllButton();
            adapter.notifyMessageDeleted(index);
            update();
            TimerController.postDelayed(() -> MessagesController.getInstance().setClickCount(false), 500);
        });
    }

    @Override
    public void messageUpdated(Message message) {
        if (adapter == null) {
            return;
        }

        runOnUiThread(() -> {
            // The delete-selected button is refreshed only for a message in the current tab, while
            // Delete All is always re-checked. A trade offer updates its own date instead of
            // notifying the adapter.
            if (message.category == currentTab) {
                updateDeleteSelectedButton();
            }
            updateDeleteAllButton();

            if (message instanceof TradeOfferMessage) {
                ((TradeOfferMessage) message).updateDate();
            } else {
                adapter.notifyMessageUpdated(message);
            }
        });
    }

    private void updateRecycler() {
        // Clearing the recycled view pool makes the full rebind create fresh view holders, so
        // reused views carry no state from another tab.
        messagesRV.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void checkedChanged() {
        updateDeleteSelectedButton();
    }
}
