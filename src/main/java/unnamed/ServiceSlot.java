package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * One Bluetooth link exchanging fixed-size frames.
 */
public final class ServiceSlot implements Runnable {
    /**
     * Frame sent by send(), its whole length.
     */
    private final byte[] out;
    /**
     * Last frame received, its length is the frame size.
     */
    private final byte[] in;
    /**
     * Frame being received.
     */
    private final byte[] frame;
    private StreamConnection connection;
    private DataInputStream input;
    private DataOutputStream output;
    private boolean active = false;

    public ServiceSlot( byte[] out, byte[] in ) {
        this.out = out;
        this.in = in;
        // Frames are read into their own buffer, so a frame read only in part never reaches in.
        frame = new byte[in.length];
    }

    /**
     * Connects to the service of the record.
     *
     * @param record Service record found by the search.
     * @return boolean true if connected.
     */
    public final boolean connect( ServiceRecord record ) {
        try {
            // Opens without authentication or encryption.
            return open( (StreamConnection) Connector.open( record.getConnectionURL( ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false ) ) );
        } catch ( Exception e ) {
            return false;
        }
    }

    /**
     * Takes an open connection and starts receiving its frames.
     *
     * @param con Open connection.
     * @return boolean true if the streams opened.
     */
    final boolean open( StreamConnection con ) {
        // Any earlier link is closed first; its receiving thread then finds the stream replaced
        // and ends without closing this one.
        close();
        connection = con;
        try {
            input = con.openDataInputStream();
            output = con.openDataOutputStream();
        } catch ( Exception e ) {
            // When a stream fails to open, the connection is closed as well.
            close();
            return false;
        }
        // Set before the thread starts; otherwise its loop would end at once.
        active = true;
        ( new Thread( this ) ).start();
        return true;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Sends the out frame.
     *
     * @return boolean true if sent.
     */
    public final boolean send() {
        if ( !active ) {
            return false;
        }
        try {
            // The whole out array goes as one frame; the peer's in array must have that length.
            output.write( out );
            output.flush();
            return true;
        } catch ( Exception e ) {
            // A failed send ends the link; isActive is false from here on.
            close();
            return false;
        }
    }

    /**
     * Closes the link.
     */
    public final void close() {
        // Cleared first so the receiving loop stops; closing the input also ends a readFully that
        // blocks.
        active = false;
        try {
            if ( input != null ) {
                input.close();
            }
        } catch ( Exception e ) {
            // Ignored.
        }
        try {
            if ( output != null ) {
                output.close();
            }
        } catch ( Exception e ) {
            // Ignored.
        }
        try {
            if ( connection != null ) {
                connection.close();
            }
        } catch ( Exception e ) {
            // Ignored.
        }
        input = null;
        output = null;
        connection = null;
    }

    // Receives frames into the in buffer until the link ends.
    public final void run() {
        // Kept locally, because close or open may replace the field while this thread reads.
        DataInputStream stream = input;
        try {
            while ( active ) {
                stream.readFully( frame );
                System.arraycopy( frame, 0, in, 0, frame.length );
            }
        } catch ( Exception e ) {
            // Link lost.
        }
        // Only the thread of the current stream closes the link, so an earlier thread cannot close
        // a newer one.
        if ( input == stream ) {
            close();
        }
    }
}
