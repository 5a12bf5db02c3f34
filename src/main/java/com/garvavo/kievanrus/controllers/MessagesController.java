/*
 * Keeps the game's message inbox in memory, mirrored to MessagesRepository storage, and hands out
 * filtered lists of it. New messages get an unused random id, are saved at once and parked in a
 * pending list. A self-rescheduling timer task moves pending messages into the main list about
 * once a second, but not while the calendar's workUpdateDay flag is set, and publishes each moved
 * batch through UpdatesListener. Most reads and writes lock the static SAFE monitor. Deletions and
 * state changes are saved and, when the engine context implements MessagesUpdated, reported to it
 * directly. The instance is a lazily built singleton whose timer runs until reset() is called.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;

import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.InfoMessageType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.messages.DesertionMessage;
import com.garvavo.kievanrus.messages.LowRelationsMessage;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.messages.WarWinMessage;
import com.garvavo.kievanrus.models.Caravan;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.MessagesRepository;
import com.garvavo.kievanrus.updated.MessagesUpdated;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesController implements GameControllerObserver {

    private static MessagesController instance;
    /**
     * Static, so every instance, including one built after reset(), shares this lock; it guards
     * messages, messagesAdding and robResourcesCaravan.
     */
    private static final Object SAFE = new Object();
    /**
     * Committed messages in the order they were moved in; the tab view reverses this order to show
     * the newest first.
     */
    private final List<Message> messages;
    /**
     * Messages already saved and given an id but not yet committed; getMessageById and idNotUnique
     * search it too, so ids stay distinct before the move.
     */
    private final List<Message> messagesAdding;
    /**
     * While true the update task posts itself again; reset() clears it so a run already under way
     * does not reschedule.
     */
    private boolean continuedTimer;
    /*
     * number of message list updates currently in progress
     */
    private int clickCount;
    /*
     * sync obj for clickCount
     */
    private final Object sharedObj = new Object();
    /**
     * Timer task that commits pending messages and publishes each batch, then reposts itself every
     * 1000 ms while continuedTimer holds.
     */
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            synchronized (SAFE) {
                // While the calendar flag is set, pending messages simply wait for a later tick;
                // nothing is dropped.
                if (!CalendarController.getInstance().workUpdateDay) {
                   if(messagesAdding.size() > 0){
                       // The counter is raised for the length of the move, so getClickCount()
                       // reports false while the lists change.
                       MessagesController.getInstance().setClickCount(true);
                        // Appends from last to first, so a batch pending as [A, B] lands in
                        // messages as B then A.
                        for (int i = messagesAdding.size() - 1; i >= 0; i--) {
                            messages.add(messagesAdding.get(i));
                        }
                        // The copy is taken before clear(); handing over messagesAdding itself
                        // would give listeners an empty list.
                        List<Message> list = new ArrayList<>(messagesAdding);
                        messagesAdding.clear();
                        UpdatesListener.update(MessagesUpdated.class, list);
                       MessagesController.getInstance().setClickCount(false);
                   }
                }

                if (continuedTimer) {
                    TimerController.postDelayed(update, 1000);
                }
            }
        }
    };
    /*
     * links a messageId to the caravan whose resources were robbed
     */
    public Map<Integer, Caravan> robResourcesCaravan;

    /**
     * Builds the lists, loads every stored message into the committed list and starts the first
     * timer tick.
     */
    private MessagesController() {
        // Set up the data
        synchronized (SAFE) {
            messages = new ArrayList<>();
            messagesAdding = new ArrayList<>();
            robResourcesCaravan = new HashMap<>();

            // A null result from the repository is treated as an empty inbox.
            List<Message> all = new MessagesRepository().load();

            if (all != null) {
                messages.addAll(all);
            }

            continuedTimer = true;
            TimerController.postDelayed(update, 1000);
        }
    }

    /**
     * Creates the controller on first use; after reset() the next call builds a new one that
     * reloads stored messages.
     */
    public static MessagesController getInstance() {
        if (instance == null) {
            instance = new MessagesController();
        }
        return instance;
    }

    /**
     * Stops the timer and drops the singleton. The lists are not cleared here, and stored messages
     * stay in the repository.
     */
    public void reset() {
        continuedTimer = false;
        TimerController.removeCallbacks(update);
        instance = null;
    }

    /**
     * Returns the internal list itself, not a copy, so later commits by the timer show up in it.
     */
    public List<Message> getAllMessages() {
        synchronized (SAFE) {
            return messages;
        }
    }

    /**
     * New list of committed messages whose type is not one of the eight listed here. DESERTION is
     * not excluded, so it appears both here and in getMessagesWithLosses().
     */
    public List<Message> getSimpleMessages() {
        List<Message> simpleList = new ArrayList<>();

        synchronized (SAFE) {
            for (int i = 0; i < messages.size(); i++) {
                Message message = messages.get(i);
                if (!message.getType().equals(MessageType.SPIES_SUCCEED)
                        && !message.getType().equals(MessageType.WAR_LOSE)
                        && !message.getType().equals(MessageType.WAR_LOSE_DEFENCE)
                        && !message.getType().equals(MessageType.WAR_LOSE_PLUNDER)
                        && !message.getType().equals(MessageType.WAR_WIN)
                        && !message.getType().equals(MessageType.WAR_WIN_DEFENCE)
                        && !message.getType().equals(MessageType.ALLIED_ARMY)
                        && !message.getType().equals(MessageType.SEPARATISM)) {
                    simpleList.add(message);
                }
            }
        }

        return simpleList;
    }

    /**
     * New list of committed war outcome, allied army, separatism and desertion messages.
     * SPIES_SUCCEED is not included.
     */
    public List<Message> getMessagesWithLosses() {
        List<Message> messagesWithLosses = new ArrayList<>();

        synchronized (SAFE) {
            for (Message message : messages) {
                if (message.getType().equals(MessageType.WAR_LOSE)
                        || message.getType().equals(MessageType.WAR_LOSE_DEFENCE)
                        || message.getType().equals(MessageType.WAR_LOSE_PLUNDER)
                        || message.getType().equals(MessageType.WAR_WIN)
                        || message.getType().equals(MessageType.WAR_WIN_DEFENCE)
                        || message.getType().equals(MessageType.ALLIED_ARMY)
                        || message.getType().equals(MessageType.SEPARATISM)
                        || message.getType().equals(MessageType.DESERTION)) {
                    messagesWithLosses.add(message);
                }
            }
        }
        return messagesWithLosses;
    }

    /**
     * Committed WAR_WIN messages only; DEFENSIVE and other win variants are left out.
     */
    public List<Message> getWarWinMessages() {
        List<Message> warWinMessages = new ArrayList<>();
        synchronized (SAFE) {
            for (Message message : messages) {
                if (message.getType().equals(MessageType.WAR_WIN)) {
                    warWinMessages.add(message);
                }
            }
        }
        return warWinMessages;
    }

    /**
     * Committed SPIES_SUCCEED messages, in committed order.
     */
    public List<Message> getMessagesSpiesSucceed() {
        List<Message> succeedMessages = new ArrayList<>();

        synchronized (SAFE) {
            for (Message message : messages) {
                if (message.getType().equals(MessageType.SPIES_SUCCEED)) {
                    succeedMessages.add(message);
                }
            }
        }
        return succeedMessages;
    }

    /**
     * Committed SPIES_FAILED messages, in committed order.
     */
    public List<Message> getMessagesSpiesFailed() {
        List<Message> failedMessages = new ArrayList<>();

        synchronized (SAFE) {
            for (Message message : messages) {
                if (message.getType().equals(MessageType.SPIES_FAILED)) {
                    failedMessages.add(message);
                }
            }
        }
        return failedMessages;
    }

    /**
     * Snapshots the committed list, then keeps DEFENSIVE_ALLIANCE messages whose invasionId is
     * nonzero.
     */
    public List<Message> getAllyHelpQueryMessages() {
        List<Message> copy = new ArrayList<>(messages);
        List<Message> allyHelpQueryMessages = new ArrayList<>();
        synchronized (SAFE) {
            for (Message message : copy) {
                if (message.getType().equals(MessageType.DEFENSIVE_ALLIANCE) && message.invasionId != 0) {
                    allyHelpQueryMessages.add(message);
                }
            }
        }
        return allyHelpQueryMessages;
    }

    /**
     * Searches committed messages first, then pending ones, and returns null when the id matches
     * neither.
     */
    public Message getMessageById(int id) {
        synchronized (SAFE) {
            for (Message message : messages) {
                if (message.messageId == id) {
                    return message;
                }
            }
            for (Message message : messagesAdding) {
                if (message.messageId == id) {
                    return message;
                }
            }
            return null;
        }
    }

    /**
     * Null is ignored. The id is set before saving, so the stored record carries it. The message
     * is visible in the committed list only after the next timer tick, or earlier through
     * getSortedMessagesForTab(category, true).
     */
    public void addMessage(Message message) {
        synchronized (SAFE) {
            if (message != null) {
                synchronized (SAFE) {
                    message.messageId = generateUniqueId();
                    new MessagesRepository().save(message);
                    messagesAdding.add(message);
                }
            }
        }
    }

    /*
     * there, we also store the caravan linked to this message
     */
    public synchronized void addRobResourcesMessage(Message message, Caravan caravan) {
        // Same as addMessage, and also maps the new id to the caravan so deleteMessage and
        // deleteAllMessages can drop the link.
        if (message != null) {
            synchronized (SAFE) {
                message.messageId = generateUniqueId();
                new MessagesRepository().save(message);
                messagesAdding.add(message);
                robResourcesCaravan.put(message.messageId, caravan);
            }
        }
    }

    /**
     * Looks only in committed messages, so a message still pending is not found and nothing
     * happens.
     */
    public void deleteMessage(int id) {
        synchronized (SAFE) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message message = messages.get(i);
                if (message.messageId == id) {
                    // Order of the steps: the message's own cleanup, removal from storage, release
                    // of a bound caravan, removal of the caravan mapping and of the list entry,
                    // then the view is told about the id.
                    message.onDestroy();
                    new MessagesRepository().delete(id);
                    message.checked = false;
                    markCaravanForDelete(message);
                    robResourcesCaravan.remove(message.messageId);
                    messages.remove(message);
                    if (GameEngineController.getContext() instanceof MessagesUpdated) {
                        MessagesUpdated controller = (MessagesUpdated) GameEngineController.getContext();
                        controller.messageDeleted(id);
                    }
                    // Ids are unique across the lists, so the search can stop at the first match.
                    break;
                }
            }
        }
    }

    /**
     * Committed messages each release their caravan and run onDestroy. Pending messages are only
     * discarded, and dropTable empties storage for both.
     */
    public void deleteAllMessages() {
        synchronized (SAFE) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                markCaravanForDelete(messages.get(i));
                messages.get(i).onDestroy();
            }
            messages.clear();
            messagesAdding.clear();
            robResourcesCaravan.clear();
            new MessagesRepository().dropTable();
        }
    }

    /**
     * Only a WarWinMessage with a caravanId other than -1 is bound to a caravan; that caravan, if
     * still found, is marked as no longer bound to a message.
     */
    private void markCaravanForDelete(Message message){
        if (message instanceof WarWinMessage) {
            if(message.caravanId != -1){
                Caravan caravan = CaravanController.getInstance().getCaravanById(message.caravanId);
                if(caravan != null){
                    caravan.setBindToMessage(false);
                }
            }
        }
    }
    /**
     * Walks committed messages from the end. For each one not yet obsolete, the first of four
     * rules that matches marks it obsolete, saves it and reports it to the view.
     */
    public void checkForObsolete() {
        CountriesController controller = CountriesController.getInstance();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);
            // Messages already obsolete are skipped, and this method never clears the flag.
            if (!message.obsolete) {
                // Invasions on the message's own country are fetched once and reused by both the
                // invaded test and isPlayerInvasionOnCountry.
                List<Invasion> allInvasions = InvasionController.getInstance().getInvasionsOnCountry(message.countryId);

                //Check that every message type is still valid (invasions)
                if ((message.getType() == MessageType.BUY_WAR
                        || message.getType() == MessageType.HELP_GOLD
                        || message.getType() == MessageType.HELP_RESOURCES
                        || message.getType() == MessageType.HELP_WAR
                        || message.getType() == MessageType.NONAGGRESSION_OFFER
                        || message.getType() == MessageType.TRADE_AGREEMENT
                        || message.getType() == MessageType.TRADE_OFFER
                        || message.getType() == MessageType.DEFENSIVE_ALLIANCE)

                        /*no country anymore or the country was invaded*/
                        &&
                        (controller.getCountryById(message.countryId) == null
                                || InvasionController.getInstance().getInvasionsByCountry(message.countryId).size() > 0
                                || allInvasions.size() > 0)

                        && message.decision == DecisionType.NONE

                        &&
                        InvasionController.getInstance().isPlayerInvasionOnCountry(allInvasions)) {
                    // The flag is saved so it survives a reload, and the message is skipped on
                    // later passes.
                    message.obsolete = true;
                    new MessagesRepository().update(message);
                    if (GameEngineController.getContext() instanceof MessagesUpdated) {
                        MessagesUpdated controller1 = (MessagesUpdated) GameEngineController.getContext();
                        controller1.messageUpdated(message);
                    }
                }

                else if ((message.getType() == MessageType.HELP_WAR || message.getType() == MessageType.BUY_WAR)
                        && (controller.getCountryById(message.targetCountryId) == null
                        /*no country to attack anymore*/
                        && message.decision == DecisionType.NONE)) {
                    // Only undecided requests are marked; a message with a decision keeps its
                    // state.
                    message.obsolete = true;
                    new MessagesRepository().update(message);
                    if (GameEngineController.getContext() instanceof MessagesUpdated) {
                        MessagesUpdated controller1 = (MessagesUpdated) GameEngineController.getContext();
                        controller1.messageUpdated(message);
                    }
                }

                else if ((message.getType() == MessageType.DEFENSIVE_ALLIANCE)
                        && (!message.resType.equals(InfoMessageType.ALLIANCE_FAIL_RELATIONS.name())
                        && !message.resType.equals(InfoMessageType.ALLIANCE_FAIL_POWER.name())
                        && !message.resType.equals(InfoMessageType.ALLIANCE_BROKEN.name())

                        && (controller.getCountryById(message.countryId) != null) &&
                        (DiplomacyController.getInstance().getDiplomacyAsset(message.countryId).getHasDefensiveAlliance() == 0)

                )) {
                    message.obsolete = true;
                    new MessagesRepository().update(message);
                    if (GameEngineController.getContext() instanceof MessagesUpdated) {
                        MessagesUpdated controller1 = (MessagesUpdated) GameEngineController.getContext();
                        controller1.messageUpdated(message);
                    }
                }

                else if ((message.getType() == MessageType.DEFENSIVE_ALLIANCE
                        && message.resType.equals(InfoMessageType.STATE_REQUEST_HELP.name()))
                        && (controller.getCountryById(message.countryId) != null
                        && DiplomacyController.getInstance().getDiplomacyAsset(message.countryId).getHasDefensiveAlliance() == 0)) {
                    message.obsolete = true;
                    new MessagesRepository().update(message);
                    if (GameEngineController.getContext() instanceof MessagesUpdated) {
                        MessagesUpdated controller1 = (MessagesUpdated) GameEngineController.getContext();
                        controller1.messageUpdated(message);
                    }
                }
            }
        }
    }

    /**
     * True as soon as any committed message is unread; pending messages are not counted.
     */
    public boolean hasUnread() {

        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);
            if (!message.read) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when a committed message is both unread and urgent by its own isUrgent().
     */
    public boolean hasUrgent() {

        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);
            if (!message.read && message.isUrgent()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any committed message is checked.
     */
    public boolean hasSelected() {

        for (int i = messages.size() - 1; i >= 0; i--) {
            if (i > messages.size()) {
                i = messages.size() - 1;
            } else {
                Message message = messages.get(i);
                if (message.checked) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Draws ids with RandomHelper.randomBetween(1, 10000) until one is unused in either list. It
     * assumes fewer than 10000 messages are held, since it only returns once a free value is
     * found.
     */
    private int generateUniqueId() {
        int id;
        do {
            id = RandomHelper.randomBetween(1, 10000);
        } while (idNotUnique(id));

        return id;
    }

    /**
     * Linear scan of both lists, so every candidate id costs one pass over all messages.
     */
    private boolean idNotUnique(int id) {

        for (int i = 0; i < messages.size(); i++) {
            if (id == messages.get(i).getMessageId()) {
                return true;
            }
        }

        for (int i = 0; i < messagesAdding.size(); i++) {
            if (id == messagesAdding.get(i).getMessageId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends only when the cooldown is zero, then sets it to 365. The message is addressed with the
     * player's own country id and name.
     */
    public void sendLowRelationsMessage() {
        synchronized (SAFE) {
            if (EventController.getInstance().getLowRelationsMessageCooldown() == 0) {
                Message message = new LowRelationsMessage();
                message.category = MessageCategory.COMMON;
                message.type = MessageType.WARNING_LOW_RELATIONS;
                message.date = CalendarController.getInstance().getCurrentDate().getTime();
                message.countryId = PlayerCountry.getInstance().getId();
                message.countryName = PlayerCountry.getInstance().getName();
                message.decision = DecisionType.NONE;
                addMessage(message);
                EventController.getInstance().setLowRelationsMessageCooldown(365);
            }
        }
    }

    /**
     * Removes the first committed WARNING_LOW_RELATIONS message. The break is needed because
     * deleteMessage changes the list being iterated, and continuing would throw
     * ConcurrentModificationException.
     */
    public void deleteLowRelationsMessage() {
        synchronized (SAFE) {
            for (Message message : messages) {
                if (message.type == MessageType.WARNING_LOW_RELATIONS) {
                    deleteMessage(message.getMessageId());
                    break;
                }
            }
        }
    }

    /**
     * The cost is the player's maintenance gold cost at the moment of sending, not at display
     * time.
     */
    public void sendDesertionMessage(HashMap<ArmyUnitType, BigInteger> desertionLoses) {

        DesertionMessage message = new DesertionMessage();
        message.category = MessageCategory.MILITARY;
        message.type = MessageType.DESERTION;
        message.date = CalendarController.getInstance().getCurrentDate().getTime();
        message.countryId = PlayerCountry.getInstance().getId();
        message.countryName = PlayerCountry.getInstance().getName();
        message.decision = DecisionType.NONE;
        message.cost = PlayerCountry.getInstance().getMaintenanceGoldCost();
        message.setDesertionLoses(desertionLoses);
        addMessage(message);
    }

    /**
     * Marks every undecided committed DESERTION message as AGREED, saves it and reports it to the
     * view.
     */
    public void updateDesertionMessages() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);
            if (message.type == MessageType.DESERTION && message.decision == DecisionType.NONE){
                message.decision = DecisionType.AGREED;
                new MessagesRepository().update(message);

                if (GameEngineController.getContext() instanceof MessagesUpdated) {
                    MessagesUpdated controller = (MessagesUpdated) GameEngineController.getContext();
                    controller.messageUpdated(message);
                }
            }
        }
    }

    /**
     * For each opened TRADE_OFFER that is undecided and not obsolete, asks the view to refresh it.
     */
    @Override
    public synchronized void dayChangedEvent(Date date) {
        //Refresh opened trade offers still waiting for a decision
        synchronized (SAFE) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message message = messages.get(i);
                // A null entry is skipped, not dereferenced.
                if (message != null){
                    if( message.getType().equals(MessageType.TRADE_OFFER) &&
                    message.opened &&
                    message.decision.equals(DecisionType.NONE) &&
                    !message.obsolete){
                        Context context = GameEngineController.getContext();
                        if (context instanceof MessagesUpdated) {
                            MessagesUpdated controller = (MessagesUpdated) context;
                            controller.messageUpdated(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gathers committed messages of the category, adds pending ones when logAdded is set, then
     * reverses the result. For example, with messages [A, B], pending [C] and logAdded true, the
     * result is [C, B, A].
     */
    public List<Message> getSortedMessagesForTab(MessageCategory category, boolean logAdded) {
        synchronized (SAFE) {
            List<Message> sorted = new ArrayList<>();

            for (Message message : messages) {
                if (message.category == category) {
                    sorted.add(message);
                }
            }

            if (logAdded) {
                for (Message message : messagesAdding) {
                    if (message.category == category) {
                        sorted.add(message);
                    }
                }
            }

            List<Message> copy = new ArrayList<>();
            for (int i = sorted.size() - 1; i >= 0; i--) {
                copy.add(sorted.get(i));
            }
            return copy;
        }
    }

    /*
     * increases or decreases the number of message list updates in progress
     */
    public void setClickCount(boolean increasing) {
        // Decrementing stops at zero: a false call while the count is 0 leaves it at 0, so extra
        // decrements cannot make it negative.
        synchronized (sharedObj) {
            if (!increasing && clickCount > 0) {
                clickCount--;
            } else if (increasing) {
                clickCount++;
            }
        }
    }

    /*
     * true when no message list update is in progress
     */
    public boolean getClickCount() {
        // Despite the name, this returns whether the count is zero, not the count itself.
        synchronized (sharedObj) {
            return clickCount == 0;
        }
    }


}
