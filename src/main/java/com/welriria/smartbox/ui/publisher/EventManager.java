/*
 * Holds a list of listeners for each event named at construction. A subscribe or notify call for
 * any other event finds no list and throws a NullPointerException. An exception from one listener
 * stops the remaining listeners from being called.
 */
package com.welriria.smartbox.ui.publisher;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Calls the listeners of an event in the order they subscribed.
 */
public class EventManager {
	private final Map<Event, List<Consumer<Event>>> listeners = new EnumMap<>(Event.class);

	public EventManager(Event... events) {
		for (Event event : events) {
			listeners.put(event, new ArrayList<>());
		}
	}

	public void subscribe(Event event, Consumer<Event> listener) {
		listeners.get(event).add(listener);
	}

	public void notify(Event event) {
		listeners.get(event).forEach(listener -> listener.accept(event));
	}
}
