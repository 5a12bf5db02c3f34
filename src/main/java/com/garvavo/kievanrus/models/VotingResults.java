package com.garvavo.kievanrus.models;

/**
 * One country's vote in a tally, by its name and id: votes is positive for yes, negative for no
 * and 0 for none.
 */
public class VotingResults {
    public String name;
    public int votes;
    public int id;

    public VotingResults(String name, int votes, int id) {
        this.name = name;
        this.votes = votes;
        this.id = id;
    }
}
