/*
 * Callback contract with one method receiving an integer event type.
 */
package net.dravonia.app;

interface MicroBrowserEventsHandler {

	void onMicroBrowserEvent(int eventType);

}
