/*
 * Events published through EventManager; CLOSE is the only one.
 */
package com.welriria.smartbox.ui.publisher;

public enum Event {
	CLOSE
}
