package com.garvavo.kievanrus.updated;

/**
 * No-argument callback after the sign-in state changed.
 */
public interface SignInUpdated {
    void signInUpdated();
}
