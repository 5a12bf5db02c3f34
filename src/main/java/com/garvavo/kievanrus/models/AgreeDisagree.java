package com.garvavo.kievanrus.models;

/**
 * Votes for and against a meeting's proposal.
 */
public class AgreeDisagree {
    private int agree;
    private int disagree;

    public int getAgree() {
        return agree;
    }

    public int getDisagree() {
        return disagree;
    }

    public void addAgree(int votes) {
        agree += votes;
    }

    public void addDisagree(int votes) {
        disagree += votes;
    }

    /**
     * Accepted by a strict majority; a tie rejects the proposal.
     */
    public boolean isAccepted() {
        return agree > disagree;
    }
}
