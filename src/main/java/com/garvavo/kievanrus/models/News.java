package com.garvavo.kievanrus.models;

/**
 * A candidate for the top news line: its text, its priority (the highest wins) and, for trade
 * news, the amount traded. Two items with the same text and priority are equal.
 */
public class News {
    private final String message;
    private final int priority;
    private long tradeAmount;

    public News(String message, int priority) {
        this.message = message;
        this.priority = priority;
    }

    public String getMessage() {
        return message;
    }

    public int getPriority() {
        return priority;
    }

    public long getTradeAmount() {
        return tradeAmount;
    }

    public void setTradeAmount(long tradeAmount) {
        this.tradeAmount = tradeAmount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof News)) {
            return false;
        }
        News news = (News) o;
        return priority == news.priority && (message == null ? news.message == null : message.equals(news.message));
    }

    @Override
    public int hashCode() {
        return 31 * (message == null ? 0 : message.hashCode()) + priority;
    }
}
