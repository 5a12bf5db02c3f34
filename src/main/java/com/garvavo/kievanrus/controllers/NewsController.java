/*
 * Collects news messages on each day and, when the three-day display period of the current top
 * message runs out, picks a new top message by priority and clears the list. The top message and
 * locale are loaded from the news repository when the single instance is built and written back
 * through the SQL text from getUpdateString.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.interfaces.Savable;
import com.garvavo.kievanrus.models.News;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.NewsRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class NewsController implements GameControllerObserver, Savable {

    private List<News> news;
    private String topMessage;
    private String locale;
    /**
     * Days left to keep the current top message; it goes negative while no new top message is
     * picked, and each day change then tries again.
     */
    private int daysLeft;
    private static NewsController ourInstance;

    public static NewsController getInstance() {
        if (ourInstance == null) {
            ourInstance = new NewsController();
        }
        return ourInstance;
    }

    public List<News> getNewsList() {
        return news;
    }

    public void reset() {
        ourInstance = null;
    }

    public String getTopMessage() {
        return topMessage;
    }

    private NewsController() {
        NewsRepository repository = new NewsRepository();
        this.news = new ArrayList<>();

        // A null result means no saved news row, so the table is recreated and the message and
        // locale start empty.
        HashMap<String, String> newsFields = repository.loadAll();
        if(newsFields==null){
            topMessage = "";
            locale = "";

            repository.dropTable();
            repository.init();
        }else{
            topMessage = newsFields.get("message");
            locale = newsFields.get("locale");
        }
    }

    public void addNews(String message, int priority) {
        if (news == null) {
            news = new ArrayList<>();
        }
        // Skips a message equal, by News.equals, to one already listed; the trade-amount overload
        // below appends even duplicates.
        if (news.indexOf(new News(message, priority)) == -1) {
            news.add(new News(message, priority));
        }
    }

    public void addNews(String message, int priority, long value) {
        if (news == null) {
            news = new ArrayList<>();
        }
        News newses = new News(message, priority);
        newses.setTradeAmount(value);
        news.add(newses);
    }

    @Override
    public synchronized void dayChangedEvent(Date date) {
        // Post-decrement: with 3 days left, the next three day changes only count down, and the
        // fourth picks a new top message and clears the list.
        if (daysLeft-- > 0) {
            return;
        }
        setTopMessage();
        news.clear();
    }

    private void setTopMessage() {
        if(news == null) {
            topMessage = "";
            return;
        }
        int priority = 0;
        long tradeAmount = 0;
        // Walks from newest to oldest and replaces only on a strictly higher priority, so among
        // equal priorities the most recently added wins; if no item has a positive priority, the
        // old top message stays and daysLeft is not reset.
        for (int i = news.size()-1; i >= 0; i--) {
            if (news.get(i).getPriority() > priority) {
                topMessage = news.get(i).getMessage();
                priority = news.get(i).getPriority();
                if(news.get(i).getPriority() == 116){
                    tradeAmount = news.get(i).getTradeAmount();
                }
                daysLeft = 3;
            }else if(priority == 116 && news.get(i).getTradeAmount() > tradeAmount){
                // among news of priority 116 the one with the largest trade amount wins
                topMessage = news.get(i).getMessage();
                tradeAmount = news.get(i).getTradeAmount();
                daysLeft = 3;
            }
        }
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void removeTopMessage(){
        this.topMessage = "";
    }

    public void removeNewsWithString(String string) {
        if (topMessage.contains(string)){
            removeTopMessage();
        }

        // Removes from the end so the indices of items not yet visited stay valid.
        for (int i = news.size() - 1; i >= 0; i--){
            News currentNews = news.get(i);
            if (currentNews.getMessage().contains(string)){
                news.remove(i);
            }
        }
    }

    @Override
    public String getUpdateString() {
        // Single quotes in the message become '*' so they cannot end the SQL string literal; the
        // locale is inserted unchanged.
        return "UPDATE NEWS" +
                " SET " +
                " TOP_MESSAGE = '" + topMessage.replace("'", "*") + "'," +
                "  LOCALE = '" + locale + "'";
    }

}
