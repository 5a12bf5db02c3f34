/*
 * Binds game messages to RecyclerView rows: each row shows a title, an emblem, a country or colony
 * name, a date and a checkbox, and it can expand into a detail view built by getOpenedView.
 * onBindViewHolder reads colony, country, annexation, bandit and player state from the singleton
 * controllers to choose the emblem and name, and it wires click handlers that send
 * GameEngineController events for map or info screens. The adapter keeps its own copy of the
 * message list. The message objects themselves are shared with the caller, so the opened, checked
 * and read flags changed here are seen elsewhere. Deletions and updates made outside reach the
 * rows through notifyMessageDeleted and notifyMessageUpdated.
 */
package com.garvavo.kievanrus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.BanditsController;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MessagesController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.interfaces.ItemTouchHelperAdapter;
import com.garvavo.kievanrus.messages.InfoMessage;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.messages.MessageWithLosses;
import com.garvavo.kievanrus.messages.SpiesSucceedMessage;
import com.garvavo.kievanrus.messages.VolunteersMessage;
import com.garvavo.kievanrus.messages.WarningFoodMessage;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Colonization;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.MessagesRepository;
import com.garvavo.kievanrus.updated.MessagesUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DateFormatHelper;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for messages
 */
public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> implements ItemTouchHelperAdapter{

    /**
     * Used for resource lookups and to build views in code inside getOpenedView.
     */
    private Context context;
    /**
     * Adapter-owned list: callers' lists are copied in, never kept, so outside add or remove calls
     * do not change the rows until updateMessagesList or the notify methods are called.
     */
    private final List<Message> messagesList = new ArrayList<>();
    private LayoutInflater mInflater;
    /**
     * When true, the bottom divider stays visible even on the first or only row; see the end of
     * onBindViewHolder.
     */
    private boolean addMessage;
    /**
     * Persists a message once its read flag is set by a title click.
     */
    private MessagesRepository repository = new MessagesRepository();

    /**
     * Every message starts collapsed and unchecked. Because the list holds the same objects as the
     * caller's list, this reset also changes the caller's messages.
     */
    public MessagesAdapter(Context context, List<Message> messagesList) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.messagesList.addAll(messagesList);
        for (Message message : this.messagesList) {
            message.opened = false;
            message.checked = false;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout row;

        public ViewHolder(View itemView) {
            super(itemView);
            // The container that getOpenedView's expanded content is added to and cleared from on
            // each bind.
            row = (LinearLayout) itemView.findViewById(R.id.messageRow);
        }
    }

    //========== Update Messages list ========
    public void updateMessagesList(List<Message> messagesList) {
        // Replaces the contents without resetting the opened or checked flags and without
        // notifying, so the caller must trigger a redraw itself.
        this.messagesList.clear();
        this.messagesList.addAll(messagesList);
    }

    /**
     * Returns the live internal list, not a copy; changing it bypasses the adapter's
     * notifications.
     */
    public List<Message> getMessagesList() {
        return messagesList;
    }

    // inflates the row layout from xml when needed
    @Override
    public MessagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row starts from the collapsed layout. Expansion is done at bind time by filling
        // holder.row, so a single view type is enough.
        View view = mInflater.inflate(R.layout.rv_item_messages_closed, parent, false);
        return new MessagesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // colonyId is a one-element array so the lambdas below can read a value that is set in
        // branches, which plain locals would not allow. It stays -1 for message types that have no
        // colony.
        final Message message = messagesList.get(position);
        final int[] colonyId = {-1};

        if (message.getType().equals(MessageType.MISSIONARY_WORK)) {
            // For example, a MISSIONARY_WORK message with countryId 305 looks up colony 5.
            colonyId[0] = message.countryId - 300;

        } else if (message.getType().equals(MessageType.COLONIZATION_SUCCESS)
                || message.getType().equals(MessageType.COLONIZATION_FAIL)) {
            colonyId[0] = message.countryId;
        }

        //schedules listener on messages panel
        final int messageId = message.messageId;
        holder.itemView.findViewById(R.id.title).setOnClickListener(
                v -> {
                    // The click is acted on only while getClickCount() returns true. The handler
                    // then sets the flag and posts a reset to false 300 ms later.
                    if (MessagesController.getInstance().getClickCount()) {
                        MessagesController.getInstance().setClickCount(true);

                        //collapse or expand
                        message.opened = !message.opened;

                        //transaction
                        if (!message.read) {
                            message.read = true;
                            //saves readed message
                            repository.update(message);
                        }

                        //redraw
                        for (int position1 = 0; position1 < messagesList.size(); position1++) {
                            // Searches by equality instead of using the bound position, because
                            // that position may be stale after rows above it were removed.
                            if (messagesList.get(position1).equals(message)) {
                                notifyItemChanged(position1);
                                break;
                            }
                        }

                        TimerController.postDelayed(() -> {
                            MessagesController.getInstance().setClickCount(false);
                        }, 300L);
                    }
                }
        );

        // One shared listener for the country, date and flag views. It opens the screen that fits
        // the message's owner.
        OnOneClickListener listener = new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                globalClick();

                //message whose owner is a colony
                if (message.getType().equals(MessageType.COLONIZATION_SUCCESS) || message.getType().equals(MessageType.COLONIZATION_FAIL) ||
                        (message.getType().equals(MessageType.MISSIONARY_WORK) && message.countryId >= 300)) {
                    // Colony messages branch by state. A colony held by the player opens
                    // CAPTURED_COLONY. One colonized by someone else opens that country on the
                    // map. An ongoing colonization opens its details. Otherwise the colony is
                    // shown on the map. A missing colony does nothing.
                    Colony colony = ColoniesController.getInstance().getColonyById(colonyId[0]);
                    if (colony != null) {

                        Colonization colonization = ColoniesController.getInstance().getColonizationByColonyId(colonyId[0]);
                        if (colony.getColonizedById() == PlayerCountry.getInstance().getId()) {
                            GameEngineController.onEvent(EventType.CAPTURED_COLONY, new BundleUtil().id(colonyId[0]).get());

                        } else if (colony.isColonized()) {
                            GameEngineController.onEvent(EventType.COUNTRY_ON_MAP,
                                    new BundleUtil().id(colony.getColonizedById()).get());

                        } else if (colonization != null) {
                            GameEngineController.onEvent(EventType.COLONIZATION_DETAIL_INFO,
                                    new BundleUtil().id(colonization.getColonizationId()).get());

                        } else {
                            GameEngineController.onEvent(EventType.COLONY_ON_MAP,
                                    new BundleUtil().id(colonyId[0]).get());
                        }
                    }

                } else {

                    // Regular countries are checked before annexed ones. An annexed country held
                    // by the player opens ANNEXED_COUNTRY, otherwise the annexing country is
                    // shown. Ids of 1000 or more that match neither open the map for ROBBERS
                    // bandits. Anything left over opens the player's own country info.
                    Country country = CountriesController.getInstance().getCountryById(message.countryId);
                    AnnexedCountry annexedCountry = AnnexationController.getInstance().getAnnexedCountryById(message.countryId);

                    if (country != null) {
                        GameEngineController.onEvent(EventType.COUNTRY_ON_MAP,
                                new BundleUtil().id(country.getId()).get());

                    } else if (annexedCountry != null) {
                        //annexed countries
                        if (annexedCountry.getAnnexedById() == PlayerCountry.getInstance().getId()) {
                            GameEngineController.onEvent(EventType.ANNEXED_COUNTRY, new BundleUtil().id(annexedCountry.getCountryId()).get());

                        } else {
                            GameEngineController.onEvent(EventType.COUNTRY_ON_MAP,
                                    new BundleUtil().id(annexedCountry.getAnnexedById()).get());
                        }

                    } else if (message.countryId >= 1000) {
                        ((BaseActivity) GameEngineController.getContext()).openMap(BanditType.ROBBERS, true, null, message.countryId);
                    } else {
                        GameEngineController.onEvent(EventType.PLAYER_COUNTRY_INFO, null);
                    }
                }
            }
        };

        holder.itemView.findViewById(R.id.country).setOnClickListener(listener);
        holder.itemView.findViewById(R.id.date).setOnClickListener(listener);
        holder.itemView.findViewById(R.id.flag).setOnClickListener(listener);

        //repaint item with alpha for unread messages
        if (!message.read) {
            // Unread rows get a translucent dark background. Read rows are reset to transparent,
            // which is needed because recycled views keep their old color.
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorBlackAlpha8));
        } else {
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorTransparent));
        }

        // Toggles checked on every message with this id, updates the tick on this holder, and
        // tells the current context if it implements MessagesUpdated.
        holder.itemView.findViewById(R.id.checkbox).setOnClickListener(
                v -> {
                    //find index by id
                    for (final Message message1 : messagesList) {
                        if (message1.messageId == messageId) {
                            message1.checked = !message1.checked;

                            holder.itemView.findViewById(R.id.check).setVisibility(message1.checked ? View.VISIBLE : View.INVISIBLE);

                            // notify messages
                            if (GameEngineController.getContext() instanceof MessagesUpdated) {
                                ((MessagesUpdated) GameEngineController.getContext()).checkedChanged();
                            }
                        }
                    }
                }
        );
        // Restores the tick from the model on each bind, so recycled rows do not show another
        // message's state.
        holder.itemView.findViewById(R.id.check).setVisibility(message.checked ? View.VISIBLE : View.INVISIBLE);

        ((OpenSansTextView)holder.itemView.findViewById(R.id.title)).setText(message.getTitle());

        // Urgent message types, plus WAR_WIN and WAR_WIN_DEFENCE, get a red title. All others get
        // dark grey.
        int titleColor = (Message.getUrgent(message.type) ||
                        message.getType().equals(MessageType.WAR_WIN) ||
                        message.getType().equals(MessageType.WAR_WIN_DEFENCE)) ?

                R.color.colorRed : R.color.colorDarkGrey;

        ((OpenSansTextView)holder.itemView.findViewById(R.id.title)).setTextColor(context.getResources().getColor(titleColor));


        //emblem, country logo
        if (message.countryId < 1000) {
            // Ids under 1000 use country emblems and the rest use bandit emblems by banditsType.
            // For colony types, colonyId[0] decides the lookup, so other types get null here (id
            // -1 is assumed absent) and fall through to the emblem for countryId.
            Colony colony= ColoniesController.getInstance().getColonyById(colonyId[0]);
            if ((message.getType().equals(MessageType.COLONIZATION_SUCCESS) ||
                    message.getType().equals(MessageType.MISSIONARY_WORK)) &&
                    colony != null) {
                ((ImageView) holder.itemView.findViewById(R.id.flag)).setImageBitmap(
                        ResByName.countryEmblemById(PlayerCountry.getInstance().getId()));
            } else if (message.getType().equals(MessageType.COLONIZATION_FAIL)) {
                // A failed colonization shows the player's emblem only if the colony is already
                // colonized. Otherwise it shows the emblem for id 301.
                if (colony != null && colony.isColonized()) {
                    ((ImageView) holder.itemView.findViewById(R.id.flag)).setImageBitmap(
                            ResByName.countryEmblemById(PlayerCountry.getInstance().getId()));
                } else {
                    ((ImageView) holder.itemView.findViewById(R.id.flag)).setImageBitmap(
                            ResByName.countryEmblemById(301));
                }
            } else {
                ((ImageView) holder.itemView.findViewById(R.id.flag)).setImageBitmap(ResByName.countryEmblemById(message.countryId));
            }
        } else {
            ((ImageView) holder.itemView.findViewById(R.id.flag)).setImageBitmap(BanditsController.getInstance().getEmblemBitmapByType(message.banditsType));
        }

        //country title
        PlayerCountry player = PlayerCountry.getInstance();
        // Kept outside the branches because the expanded view below reuses the colony's translated
        // name.
        Colony colony = null;
        if (message.countryId == player.getId()) {
            ((OpenSansTextView)holder.itemView.findViewById(R.id.country)).setText(player.getResByNameCountry());

        } else if (message.countryId < 1000){
            // Colony types show the colony's translated name when the colony exists. Otherwise the
            // name comes from the message's countryName resource key.
            colony = ColoniesController.getInstance().getColonyById(colonyId[0]);

            if ((message.getType().equals(MessageType.COLONIZATION_SUCCESS) || message.getType().equals(MessageType.COLONIZATION_FAIL) ||
                    (message.getType().equals(MessageType.MISSIONARY_WORK))) &&
                    colony != null) {
                ((OpenSansTextView)holder.itemView.findViewById(R.id.country)).setText(colony.getNameTrans());
            } else {
                ((OpenSansTextView)holder.itemView.findViewById(R.id.country)).setText(ResByName.stringByName(message.countryName));
            }

        } else {
            ((OpenSansTextView)holder.itemView.findViewById(R.id.country)).setText(BanditsController.getInstance().getBanditsNameByType(message.banditsType));
        }

        //date
        ((OpenSansTextView)holder.itemView.findViewById(R.id.date)).setText(DateFormatHelper.formatDate(message.date));

        //unfold current message
        holder.row.removeAllViews();
        // Expanded content is rebuilt on every bind after removeAllViews, so a row never shows
        // stale children. Obsolete messages stay collapsed even when opened is true.
        if (message.opened && !message.obsolete) {
            String name;
            if (colony != null) {
                name = colony.getNameTrans();
            } else {
                // An empty name tells getOpenedView not to overwrite an InfoMessage's countryName.
                name = "";
            }

            // Hidden until laid out. When both the row and the item still have zero height,
            // meaning a first layout has not run, the reveal is delayed by 200 ms. Otherwise it is
            // posted with no delay.
            holder.row.setVisibility(View.INVISIBLE);
            holder.row.addView(getOpenedView(position, name));
            TimerController.postDelayed(() -> holder.row.setVisibility(View.VISIBLE), ((holder.row.getHeight() == 0) && (holder.itemView.getHeight() == 0)) ? 200 : 0);
        }

        // The bottom divider is hidden on the first row or when only one row exists, unless
        // setAddMessage(true) was called.
        if ((position == 0 || messagesList.size() == 1) && !addMessage) {
            holder.itemView.findViewById(R.id.dividerBottom).setVisibility(View.GONE);
        } else {
            holder.itemView.findViewById(R.id.dividerBottom).setVisibility(View.VISIBLE);
        }
    }
    //====================================

    // total number of rows
    @Override
    public int getItemCount() {
        return messagesList.size();
    }

    //swipes handle
    @Override
    public void onItemDismiss(int position) {
        // Deletion goes through MessagesController and is gated by the same click flag as title
        // taps. Removing the row is left to that controller's path, presumably via
        // notifyMessageDeleted.
        if (MessagesController.getInstance().getClickCount()) {
            GameEngineController.getInstance().getMessagesController().deleteMessage(messagesList.get(position).messageId);

        }
    }

    //view for opened items
    private View getOpenedView(int position, String state) {

        // The state argument is a colony name or an empty string, as passed by onBindViewHolder.
        Message message = messagesList.get(position);

        //fix dynamic issue
        if (!state.equals("") && message instanceof InfoMessage) {
            ((InfoMessage) message).countryName = state;
        }

        //root element
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        // A horizontal root sized to the row width: an optional advisor picture on the left and
        // the message body on the right.
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) root.getLayoutParams()).setMargins(0, 0, 0, 0);
        root.setPadding(0, 0, 0, 0);

        //separate load view for messages with losses
        if (message.type == MessageType.WAR_WIN ||
                message.type == MessageType.WAR_WIN_DEFENCE ||
                message.type == MessageType.WAR_LOSE ||
                message.type == MessageType.WAR_LOSE_DEFENCE ||
                message.type == MessageType.WAR_LOSE_PLUNDER ||
                message.type == MessageType.SEPARATISM ||
                message.type == MessageType.ROB_RESOURCES ||
                message.type == MessageType.ALLIED_ARMY) {
            // These types build their whole layout themselves and return before the obsolete check
            // and the weighted layout below, so the casts assume each such type is always a
            // MessageWithLosses.
            return ((MessageWithLosses) message).getLayout(root, this);
        }

        //separate load view for volunteers
        if (message.type == MessageType.VOLUNTEERS) {
            // Also returned early, before the obsolete check.
            return ((VolunteersMessage) message).getLayout(root);
        }

        // Obsolete messages get only the layout chosen by the message itself. Reached only by
        // types not handled above.
        if (message.obsolete) {
            message.manageObsoleteLayout(root);
            return root;
        }

        //separate load view for spies
        if (message.type == MessageType.SPIES_SUCCEED) {
            return ((SpiesSucceedMessage) message).getLayout(root, this);
        }

        //separate load view for warning a category
        if (message.type == MessageType.WARNING_FOOD || message.type == MessageType.WARNING_TAXES) {
            // WARNING_TAXES shares the WarningFoodMessage layout path, so both types must be
            // WarningFoodMessage instances.
            return ((WarningFoodMessage) message).getLayoutWarningFood(root);
        }

        //right part message
        float weightSum = 100f;
        // The weights split the row as a share of 100: the advisor takes 25 and the body 75, or
        // the body takes all 100 when there is no advisor.
        root.setWeightSum(weightSum);

        //advice layout
        boolean hasAdvisor = !(message.type == MessageType.SPIES_FAILED ||
                message.type == MessageType.SABOTEURS_FAILED ||
                message.type == MessageType.DESERTION ||
                message.type == MessageType.WARNING_LOW_RELATIONS ||
                message.type == MessageType.RIOT);

        // The listed failure and warning types show no advisor. All other types show the picture
        // from Message.getAdviser, aligned to the bottom right.
        if (hasAdvisor) {
            FrameLayout advisorRoot = new FrameLayout(context);
            advisorRoot.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 25f));

            ImageView advisor = new ImageView(context);
            advisor.setImageResource(Message.getAdviser(message.type));
            advisor.setScaleType(ImageView.ScaleType.FIT_END);
            advisorRoot.addView(advisor);
            root.addView(advisorRoot);
        }

        //messages view layout
        LinearLayout message_ = new LinearLayout(context);
        message_.setOrientation(LinearLayout.VERTICAL);
        // Zero width with a weight lets LinearLayout divide the remaining width by the weights set
        // above.
        message_.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, hasAdvisor ? 75f : weightSum));
        ((LinearLayout.LayoutParams) message_.getLayoutParams()).setMargins(0, 0, 0, 10);

        //layout from messages resource
        int source = Message.getLayoutId(message.type);
        // A layout id of 0 means the type has no body layout, so the row holds only the advisor or
        // stays empty.
        if (source != 0) {

            message_.addView(mInflater.inflate(source, null, false));
            // The message fills in its own inflated layout. It runs before the type-specific edits
            // below, which then overwrite fields such as counts and prices.
            message.manageLayout(message_, MessagesAdapter.this);

            if (message.type == MessageType.TRADE_OFFER) {
                OpenSansTextView text = message_.findViewById(R.id.resourceCount);
                OpenSansTextView cost = message_.findViewById(R.id.resourcePrice);
                // The amount and the price are formatted by NumberHelp. The price text is set
                // again by setText after NumberHelp.set.
                text.setText(NumberHelp.get(message.amount));
                NumberHelp.set(cost, message.cost, 0, RoundingMode.HALF_UP);
                cost.setText(NumberHelp.get(message.cost));
            }

            if (message.type == MessageType.SABOTEURS_FAILED) {
                ((OpenSansTextView)message_.findViewById(R.id.compensation)).setText(NumberHelp.get(message.cost));
            }

            if (message.type == MessageType.CARAVAN_ATTACK) {
                //text with icon
                OpenSansTextView oldText = message_.findViewById(R.id.infoMessage);
                oldText.setVisibility(View.GONE);

                NewsTextView text = message_.findViewById(R.id.infoMessageWithIcon);
                text.setVisibility(View.VISIBLE);

                // The plain text is hidden and copied into a NewsTextView with an inline tag that
                // names the trade icon resource for targetCountryName. This lets the text render
                // with an icon.
                text.setText(oldText.getText() + " [img src=" + message_.getResources().getResourceEntryName(IconFactory.getResourceTrade(message.targetCountryName)) + "/]");
            }
        }

        root.addView(message_);

        root.invalidate();

        return root;
    }
    //=======================

    public void setAddMessage(boolean addMessage) {
        // Affects only rows bound after this call, because no notify is made here.
        this.addMessage = addMessage;
    }
    public void notifyMessageDeleted(int id) {
        // Scans from the end and removes only the first match, then notifies that exact index so
        // the removal animates. An unknown id leaves the list unchanged.
        for (int i = messagesList.size() - 1; i >= 0; i--) {
            if (messagesList.get(i).messageId == id) {
                messagesList.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    //redraws rows showing the given message
    public void notifyMessageUpdated(Message msg) {
        // Unlike deletion, there is no break here: every row with the same messageId is redrawn.
        for (int i = messagesList.size() - 1; i >= 0; i--) {
            if (messagesList.get(i).messageId == msg.messageId) {
                notifyItemChanged(i);
            }
        }
    }
}
