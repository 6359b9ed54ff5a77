/*
 * A single shared player for MIDI music resources and per-channel note effects through MMAPI. play
 * loads a resource into a prefetched Player, trying twice, and starts it, looping indefinitely
 * when asked. tick, called regularly, restarts stalled looping music, silences effect channels
 * whose timers ran out and restores the normal rate after setRate's delay. Loading, starting,
 * releasing and tick are synchronized; noteOn and setRate are not.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.RateControl;

final public class MidiPlayer {
	
	private static MidiPlayer instance = null;

	private InputStream stream = null;

	private Player player = null;

	private MIDIControl midiControl = null;

	private boolean looping;

	private boolean started = false;

	/**
	 * Ticks left for each MIDI channel, 0 to 7, before its volume is set to 0.
	 */
	final private int[] noteTimes;

	/**
	 * Ticks left until the rate returns to 100000; 0 means no reset is pending.
	 */
	private int rateDelay = 0;

	private boolean useMidiSound = true;

	private boolean useEffects = true;
    
	private String currentResource = null;

	private MidiPlayer() {
		noteTimes = new int[8];
	}

	public static MidiPlayer getInstance() {
		if (instance == null) {
			instance = new MidiPlayer();
		}
		return instance;
	}

	final public void setEnabled(boolean music, boolean effects) {
		this.useMidiSound = music;
		this.useEffects = effects;

		// Turning both off frees the player and its stream.
		if (!useMidiSound && !useEffects) {
			release(true);
		}
	}

	private synchronized boolean loadSequence(String resourceName) {
		boolean loaded = false;
		
		// Any previous player is closed before a new one is created.
		if (player != null || stream != null) {
			release(true);
		}

		if (useMidiSound) {
			this.currentResource = resourceName;
			try {
				stream = getClass().getResourceAsStream(resourceName);
				player = Manager.createPlayer(stream, "audio/midi");
				player.prefetch();
				
				loaded = true;
			} catch (Exception e) {
				// On failure everything is released and false is returned, which makes play try
				// once more.
				release(true);
				System.gc();
			}

			if (player != null) {
				try {
					// MIDIControl is optional; without it noteOn changes no volume.
					midiControl = (MIDIControl) player.getControl("MIDIControl");
				} catch (Throwable ignored) {
				}
			}
		}
		return loaded;
 	}

	final synchronized public boolean play(String resourceName, boolean loop) {
		if (player != null && player.getState() != Player.CLOSED) {
			// A new request for the looping resource that is already open resumes it instead of
			// restarting it from the beginning.
			if (loop && resourceName.equals(currentResource)) {
				return resume();
			}
		}

		if ((loadSequence(resourceName) || loadSequence(resourceName)) == false) {
			return false;
		}

		return startPlayback(true, loop);
	}

	final synchronized private boolean startPlayback(boolean loadNew, boolean loop) {
		this.looping = loop;

		if (useMidiSound && player != null) {
			// Only looping playback sets started, so tick restarts looping music and not one-shot
			// sounds.
			started = loop;
			try {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
			} catch (Exception ignored) {
			}

			try {
				player.setMediaTime(0);
			} catch (Exception ignored) {
			}

			try {
				if (player.getState() != Player.STARTED) {
					if (loop) {
						// A loop count of -1 repeats until stopped.
						player.setLoopCount(-1);
					}
					player.start();
				}
				return true;
			} catch (Exception e) {
				release(true);
				return false;
			}
		}
		return false;
	}

	final synchronized public boolean resume() {
		// Does nothing and reports true unless looping music is set; a closed or missing player is
		// reloaded through play.
		if (useMidiSound && looping && currentResource != null) {
			started = true;
			try {
				if (player == null || (player != null && player.getState() == Player.CLOSED)) {
					return play(currentResource, true);
				} else {
					player.start();
					return true;
				}
			} catch (Exception e) {
				release(true);
				return false;
			}
		}
		return true;
	}

	final synchronized public void release(boolean bUnused) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception ignored) {
			}
			stream = null;
		}
		this.started = false;

		if (player != null) {
			try {
				player.stop();
			} catch (Exception ignored) {
			}

			try {
				player.close();
			} catch (Exception ignored) {
			}
			player = null;
		}
	}

	final synchronized public void tick() {
		if (useMidiSound) {
			if (started) {
				if (player == null) {
					resume();
				} else if (player.getState() != Player.STARTED) {
					resume();
				}
				started = true;
			}

			if (useEffects) {
				for (int idx = 0; idx < 8; idx++) {
					// The counter is tested before it is decremented, so noteOn with length 3
					// silences the channel on the fourth tick. All channels start at 0, so the
					// first tick silences them until noteOn is called.
					if (noteTimes[idx]-- == 0) {
						setChannelVolume(idx, 0);
					}
				}
			}

			if (rateDelay > 0 && --rateDelay == 0) {
				setRate(100000, 0);
			}
		}
	}

	final public void noteOn(int channel, int length, int note) {
		if (useMidiSound && useEffects) {
			// Volume is raised only when the channel was silent; a running note just gets a new
			// length.
			if (noteTimes[channel] <= 0) {
				setChannelVolume(channel, 127);
			}
			noteTimes[channel] = length;
		}
	}

	private void setChannelVolume(int channel, int volume) {
		if (midiControl != null) {
			midiControl.setChannelVolume(channel, volume);
		}
	}

	/**
	 * Sets the playback rate; unless the rate is the normal one (100000),
	 * it is reset to normal after 'delay' ticks.
	 */
	final public void setRate(int rate, int delay) {
		try {
			// getControl returns null when no RateControl exists, and the resulting exception is
			// ignored. When the device settles on the normal rate, no reset is scheduled.
			if (player == null || ((RateControl) player.getControl("RateControl")).setRate(rate) == 100000) {
				return;
			}
			this.rateDelay = delay;
		} catch (Throwable ignored) {
		}
	}
}
