package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Base of the game canvas: full screen mode and vibration.
 */
public abstract class BaseCanvas extends Canvas {
    /**
     * Display of the owning MIDlet.
     */
    private final Display display;

    public BaseCanvas( MIDlet midlet, boolean fullScreen ) {
        display = Display.getDisplay( midlet );
        setFullScreenMode( fullScreen );
    }

    /**
     * Vibrates the device.
     *
     * @param ms Duration in milliseconds, 0 stops the vibration.
     * @return boolean true if the device can vibrate.
     */
    public final boolean vibrate( int ms ) {
        return display.vibrate( ms );
    }
}
