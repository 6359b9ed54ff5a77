// Stand-in for MMAPI's (JSR-135) MIDIControl interface, which MicroEmulator 2.0.4 lacks
// (its players answer null for it): the members the game calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {

	/**
	 * Sets the volume (0-127) of a MIDI channel (0-15).
	 */
	void setChannelVolume(int channel, int volume);
}
