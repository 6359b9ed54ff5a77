package unnamed;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Joining side: advertises the game service and waits for the host.
 */
public final class BluetoothClient implements Runnable {
    /**
     * Link to the host.
     */
    private final ServiceSlot link;
    private StreamConnectionNotifier notifier;
    /**
     * Current state: 0 idle, 1 waiting for the host, 2 connected.
     */
    private int state = 0;
    /**
     * Sends failed in a row.
     */
    private int failures = 0;

    public BluetoothClient( byte[] out, byte[] in ) {
        link = new ServiceSlot( out, in );
    }

    /**
     * Advertises the service and waits for the host in a new thread.
     *
     * @return boolean true if started successfully, false if otherwise.
     */
    public final boolean start() {
        // Only an idle client starts; while waiting or connected a second call returns false and
        // leaves the link alone.
        if ( state != 0 ) {
            return false;
        }
        failures = 0;
        try {
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable( DiscoveryAgent.GIAC );
            // State stays 0 until the notifier is open, so a failure here leaves the client idle.
            notifier = (StreamConnectionNotifier) Connector.open( "btspp://localhost:000000000000100080006E666A6A7372" );
        } catch ( Exception e ) {
            return false;
        }
        state = 1;
        ( new Thread( this ) ).start();
        return true;
    }

    /**
     * Stops waiting and closes the link.
     */
    public final void close() {
        // closeNotifier clears the field, so the waiting thread, woken by the closed notifier,
        // sees it changed and leaves this state alone.
        state = 0;
        closeNotifier();
        link.close();
    }

    private void closeNotifier() {
        try {
            if ( notifier != null ) {
                notifier.close();
            }
        } catch ( Exception e ) {
            // Ignored.
        }
        notifier = null;
    }

    /**
     * Returns current state, 0 once the link is lost.
     *
     * @return One of the predefined states.
     */
    public final int getState() {
        // A lost link is noticed only when polled here; state then falls back to 0.
        if ( state == 2 && !link.isActive() ) {
            state = 0;
        }
        return state;
    }

    /**
     * Sends the out frame to the host.
     *
     * @return boolean true if sent.
     */
    public final boolean send() {
        if ( link.send() ) {
            failures = 0;
            return true;
        }
        // Counts sends failed in a row; a success or a new start resets it.
        failures++;
        return false;
    }

    public final int getFailureCount() {
        return failures;
    }

    public final void run() {
        // Local copy, because close() or a new start may replace the field while acceptAndOpen
        // blocks.
        StreamConnectionNotifier server = notifier;
        boolean connected = false;
        try {
            connected = link.open( server.acceptAndOpen() );
        } catch ( Exception e ) {
            // Closed or failed.
        }
        // Only the thread of the current notifier may set the state; an earlier thread ends here
        // without effect.
        if ( notifier == server ) {
            closeNotifier();
            state = connected ? 2 : 0;
        }
    }
}
