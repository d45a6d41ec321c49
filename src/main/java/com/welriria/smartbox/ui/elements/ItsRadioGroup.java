package com.welriria.smartbox.ui.elements;

import java.awt.event.ActionListener;
import java.util.LinkedHashSet;
import java.util.Set;

public class ItsRadioGroup {
	// Keeps insertion order so the buttons appear in the menu in the order they were added
	private final Set<ItsRadioButton> elements = new LinkedHashSet<>();

	public void add(ItsRadioButton element) {
		ActionListener originalCallback = element.getCallback();
		// Checking runs before the original callback so the selection is exclusive even if the
		// callback throws.
		element.setCallback((e) -> {
			check(element);
			if (originalCallback != null) {
				originalCallback.actionPerformed(e);
			}
		});
		elements.add(element);
	}

	public void check(ItsRadioButton element) {
		// Unchecks every other button, giving one checked element; an element not in the set
		// leaves all unchecked.
		elements.forEach((e) -> e.setChecked(e.equals(element)));
	}
	
	public Set<ItsRadioButton> getElements() {
		// Returns the live set, so changes by callers affect this group.
		return elements;
	}
}
