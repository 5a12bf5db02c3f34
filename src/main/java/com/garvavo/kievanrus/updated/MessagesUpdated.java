package com.garvavo.kievanrus.updated;

import com.garvavo.kievanrus.messages.Message;

import java.util.List;

/**
 * Changes to the message list: a batch added, one deleted by id, one updated, and a change of
 * the checked marks.
 */
public interface MessagesUpdated {
    void messageAdded(List<Message> messages);
    void messageDeleted(int messageId);
    void messageUpdated(Message message);
    void checkedChanged();
}
