package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Scans for compatible Bluetooth peers.
 */
public final class BluetoothScanner implements Runnable, DiscoveryListener {
    /**
     * Logical Bluetooth transceiver device.
     */
    private LocalDevice localDevice;
    /**
     * Logical Bluetooth discovery device.
     */
    private DiscoveryAgent agent;
    private final int maxDevices;
    /**
     * All the knowns devices, collected during inquiry phase.
     */
    private final Vector devices;
    /**
     * All the found service records, collected during service search phase.
     */
    private final Vector services;
    private final ServiceSlot[] slots;
    private int matched = 0;
    private final UUID[] uuids = new UUID[1];
    // Attribute IDs requested in service searches.
    private static final int[] attrs =
            {
                    0,
                    4
            };
    private int searchId = 0;
    /**
     * Current state of the searcher.
     */
    private int state = 0;

    public BluetoothScanner( byte[][] outFrames, byte[][] inFrames ) {
        // The slot count is capped by both frame arrays, so every slot gets an out/in pair.
        // readIntProperty falls back to 7 when the property is missing or unparsable. Example: 4
        // out frames, 5 in frames and a property of 7 give 4.
        maxDevices = Math.min( Math.min( outFrames.length, inFrames.length ), BluetoothScanner.readIntProperty( "bluetooth.connected.devices.max", 7 ) );
        devices = new Vector( 32 );
        services = new Vector( 32 );
        slots = new ServiceSlot[maxDevices];
        for ( int i = 0; i < maxDevices; i++ ) {
            slots[i] = new ServiceSlot( outFrames[i], inFrames[i] );
        }
        this.uuids[0] = new UUID( "000000000000100080006E666A6A7372", false );
    }

    private void reset() {
        state = 0;
        devices.removeAllElements();
        services.removeAllElements();
        matched = 0;
    }

    // This is called when the agent finds a device
    public final void deviceDiscovered( RemoteDevice remoteDevice, DeviceClass deviceClass ) {
        // Devices already present, whether pre-known or found earlier in this inquiry, are not
        // added twice. Otherwise the same device would be searched more than once.
        if ( !devices.contains( remoteDevice ) ) {
            devices.addElement( remoteDevice );
        }
    }

    // This is is called when the inquiry has completed
    public final void inquiryCompleted( int discType ) {
        synchronized ( this ) {
            notify();
        }
    }

    // This is called when a service is discovered; only the first record is kept.
    public final void servicesDiscovered( int transID, ServiceRecord[] serviceRecord ) {
        services.addElement( serviceRecord[0] );
    }

    // This is called when a service search has finished.
    public final void serviceSearchCompleted( int transID, int respCode ) {
        synchronized ( this ) {
            notify();
        }
    }

    /**
     * Returns total count of services.
     *
     * @return int service count.
     */
    public final int getServiceCount() {
        return services.size();
    }

    /**
     * Returns maximum allowed service/device count.
     *
     * @return int services allowed.
     */
    public final int getMaxDevices() {
        return maxDevices;
    }

    public final int getMatched() {
        return matched;
    }

    /**
     * Starts the scan in a new thread.
     *
     * @return boolean true if scan started successfully, false if otherwise.
     */
    public final boolean start() {
        // Only one scan at a time. State 1 is running and state 2 is connected; only stop() resets
        // the state to 0.
        if ( state != 0 ) {
            return false;
        }
        reset();
        try {
            if ( localDevice == null ) {
                localDevice = LocalDevice.getLocalDevice();
            }
            agent = localDevice.getDiscoveryAgent();
        } catch ( Exception e ) {
            return false;
        }
        ( new Thread( this ) ).start();
        return true;
    }

    /**
     * Stops the scan.
     */
    public final void stop() {
        if ( agent != null ) {
            agent.cancelInquiry( this );
            agent.cancelServiceSearch( searchId );
            agent = null;
        }
        reset();
        for ( int i = 0; i < maxDevices; i++ ) {
            slots[i].close();
        }
    }

    /**
     * Returns current state of the Bluetooth instance.
     *
     * @return One of the predefined states.
     */
    public final int getState() {
        return state;
    }

    /**
     * Checks if requested matched slot is active.
     *
     * @param num Index of the slot.
     * @return boolean status.
     */
    public final boolean isSlotActive( int num ) {
        // Only slots below matched are connected in this scan. Higher slots are never reported.
        if ( num < matched ) {
            return slots[num].isActive();
        }
        return false;
    }

    /**
     * Returns count of active matched slots.
     *
     * @return int active slots.
     */
    public final int countActive() {
        int count = 0;
        for ( int i = matched - 1; i >= 0; i-- ) {
            if ( slots[i].isActive() ) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sends the out frame to every matched slot.
     *
     * @return int count of slots reached.
     */
    public final int send() {
        int count = 0;
        for ( int i = matched - 1; i >= 0; i-- ) {
            if ( slots[i].send() ) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sends the out frame to one matched slot.
     *
     * @param num Index of the slot.
     * @return boolean true if sent.
     */
    public final boolean sendTo( int num ) {
        if ( num < matched ) {
            return slots[num].send();
        }
        return false;
    }

    public final void run() {
        state = 1;
        try {
            // The local device is made non-discoverable for the duration of the scan.
            localDevice.setDiscoverable( DiscoveryAgent.NOT_DISCOVERABLE );
            RemoteDevice devicelist[];
            if ( ( devicelist = agent.retrieveDevices( DiscoveryAgent.PREKNOWN ) ) != null ) {
                for ( int i = devicelist.length - 1; i >= 0; i-- ) {
                    devices.addElement( devicelist[i] );
                }
            }
            // startInquiry is called while holding the lock, so inquiryCompleted cannot notify
            // before wait() begins. Without this, a fast callback would be lost and run would wait
            // forever.
            synchronized ( this ) {
                agent.startInquiry( DiscoveryAgent.GIAC, this );
                wait();
            }
            for ( int i = devices.size() - 1; i >= 0; i-- ) {
                // Each service search starts and waits under the lock for the same reason as the
                // inquiry. searchId is kept so stop() can cancel the search in progress.
                synchronized ( this ) {
                    searchId = agent.searchServices( attrs, uuids, (RemoteDevice) devices.elementAt( i ), this );
                    wait();
                }
            }
            // Slots are filled in order, and matched counts the slots connected so far. A failed
            // connect leaves the same slot for the next record. Once maxDevices slots connect, the
            // remaining records are ignored.
            matched = 0;
            for ( int i = services.size() - 1; i >= 0; i-- ) {
                if ( matched < maxDevices ) {
                    if ( slots[matched].connect( (ServiceRecord) services.elementAt( i ) ) ) {
                        matched++;
                    }
                }
            }
        } catch ( Exception e ) {
            // Ignored.
        }
        // State 2 means at least one slot is connected. Otherwise the state returns to 0 so
        // start() can be called again.
        if ( matched > 0 ) {
            state = 2;
        } else {
            state = 0;
        }
    }

    private static int readIntProperty( String property, int defaultValue ) {
        int value = 7;
        try {
            value = Integer.parseInt( javax.bluetooth.LocalDevice.getProperty( property ) );
        } catch ( Exception e ) {
            // Ignored
        }
        return value;
    }
}
