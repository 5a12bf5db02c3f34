// Stand-in for Google Play Games' EventsClient (play-services-games). The game only holds it;
// with nobody signed in there are no events to record.
package com.google.android.gms.games;

public class EventsClient {

    EventsClient() {
    }
}
