package com.jalralor.showcase.events;

/**
 * A show, known by its key.
 */
public class Event {
    private final String showKey;

    public Event(String showKey) {
        this.showKey = showKey;
    }

    public String getShowKey() {
        return showKey;
    }
}
