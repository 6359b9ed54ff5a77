// Stand-in for MMAPI's (JSR-135) RateControl interface, which MicroEmulator 2.0.4 lacks
// (its players answer null for it): the members the game calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control {

	/**
	 * Sets the playback rate in milli-percent (100000 = normal speed) and returns the rate actually set.
	 */
	int setRate(int millirate);
}
