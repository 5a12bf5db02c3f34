package com.garvavo.kievanrus.models;

/**
 * One country's vote in a tally: votes is positive for yes, negative for no and 0 for none.
 */
public class VotingResults {
    public String country;
    public int votes;
    public int id;

    public VotingResults(String country, int votes, int id) {
        this.country = country;
        this.votes = votes;
        this.id = id;
    }
}
