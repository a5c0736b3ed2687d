/*
 * Finds and opens a Bluetooth L2CAP link between two copies of the game, acting either as a server
 * that advertises a named service or as a client that searches for it. In client mode, startClient
 * runs a device inquiry and then a service search on a background thread. The DiscoveryListener
 * callbacks collect phones and matching service records, and call notify() to wake that thread
 * after each stage. The thread then fills RaceCanvas.gameNames and calls discoveryFinished; run()
 * later opens the record chosen through the static connectionIndex. In server mode, startServer
 * waits on its own thread for one client, and both paths hand the resulting L2capLinkThread to
 * gameCore.setLink while reporting progress through RaceCanvas.splashProgress.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothLink extends Thread
    implements DiscoveryListener {

    /**
     * Used twice: the server publishes it as the service name in its URL, and the client keeps
     * only records whose name attribute contains it as a substring.
     */
    private static String serviceName = "CarRacer3";
    /**
     * Appended to the server URL; both MTUs are fixed at 48 bytes, and encryption, authentication
     * and authorization are all turned off.
     */
    private static String connectionParams = ";ReceiveMTU=48;TransmitMTU=48;encrypt=false;authenticate=false;authorize=false";

    // service UUID
    public static UUID serviceUuid = new UUID(
        "23dcc11115511111a88266666ee52131", false);
    public Game               game;
    public boolean serverMode = false;
    /**
     * Static, so it counts across instances; startClient resets it before each search.
     */
    public static int deviceCount = 0;

    public Vector discoveredDevices = null;
    public Vector serviceRecords    = null;

    /**
     * Serves both as the inquiry mode for the client search and as the discoverable mode the
     * server sets.
     */
    public static int inquiryAccessCode = DiscoveryAgent.GIAC;
    /**
     * Index into serviceRecords (and the matching gameNames entry) that run() connects to; it must
     * be set before the thread is started.
     */
    public static byte connectionIndex = 0;

    public BluetoothLink(Game g, boolean serverMode) {
        this.serverMode = serverMode;
        game            = g;
        discoveredDevices = new Vector();
        serviceRecords    = new Vector();

        // splash screen progress
        RaceCanvas.splashProgress = 10;

        // Reset here so the first inquiry starts counting from zero.
        GameAssets.searchCount = 0;
    }

    /*
     * DiscoveryListener implementation
     */
    // called when our device inquiry discovers a device
    public void deviceDiscovered(final RemoteDevice remoteDevice,
                                 final DeviceClass cod) {
        // major device class 0x200: phone
        boolean addDevice = (cod.getMajorDeviceClass() ==
                     0x200);
        // The same device can be reported more than once during an inquiry; contains() keeps each
        // device in the list only once, whatever its class.
        if (!discoveredDevices.contains(remoteDevice)) {
            if (addDevice) {
                discoveredDevices.addElement(remoteDevice);
                ++deviceCount;
                // During discovery searchCount counts the items found. The run thread
                // resets it to 0 before the service search.
                ++GameAssets.searchCount;
            }
        }
    }

    // called with services found on a device
    public void servicesDiscovered(final int transID,
                                   final ServiceRecord[] records) {
        // Counted once per callback that has records, even if the record is later rejected.
        if (records != null) {
            ++GameAssets.searchCount;
            String attributeValue = "";
            // Only the first record is examined. If the name attribute is absent,
            // getAttributeValue yields null and getValue() throws; the exception, or a failed
            // cast, leaves the empty string, so the record is rejected.
            try {
                attributeValue =
                    (String) records[0].getAttributeValue(0x0100).
                    getValue();
            } catch (Exception e) {}

            boolean addService = (attributeValue != null &&
                          attributeValue.indexOf(serviceName) > -1);

            if (addService) {
                serviceRecords.addElement(records[0]);
            }
        }
    }

    // called when there are no more servicesDiscovered events
    public void serviceSearchCompleted(final int transID,
                                       final int respCode) {
        // Wakes the search thread blocked in l.wait() after searchServices, so it moves on to the
        // next device.
        synchronized (this) {
            this.notify();
        }

        // splash screen progress
        RaceCanvas.splashProgress = 30;
    }

    // called when device search completed
    public void inquiryCompleted(final int discType) {
        // Wakes the search thread blocked in l.wait() after startInquiry, so it can begin the
        // service searches.
        synchronized (this) {
            this.notify();
        }

        // splash screen progress
        RaceCanvas.splashProgress = 40;
    }

    public void startClient() {
        deviceCount      = 0;
        try {
            discoveredDevices.removeAllElements();
            serviceRecords.removeAllElements();

            LocalDevice localDevice  = LocalDevice.getLocalDevice();
            localDevice.getDiscoverable();
            // The client hides itself while it searches.
            localDevice.setDiscoverable( DiscoveryAgent.NOT_DISCOVERABLE);

            final DiscoveryAgent discoveryAgent = localDevice.getDiscoveryAgent();
            // get max number of service records that can be returned
            final String maxRecStr = LocalDevice.getProperty(
                "bluetooth.sd.trans.max");
            // A missing or non-numeric property throws here. The outer catch then ends discovery
            // with no game found, before the search thread starts.
            final int maxServRecords = Integer.parseInt(maxRecStr);

            // discovery and service search run in their own thread
            new Runnable() {
                DiscoveryAgent agent = null;
                private final BluetoothLink owner;
                BluetoothLink l      = null;
                Thread       thread = null;
                UUID[] uuids;

                {
                    owner    = BluetoothLink.this;
                    agent = discoveryAgent;
                    l     = BluetoothLink.this;

                    // clear the device list
                    RaceCanvas.gameNames = null;

                    // uuid
                    uuids = new UUID[1];
                    uuids[0] = serviceUuid;

                    thread = new Thread(this);
                    thread.start();

                    // splash screen progress
                    RaceCanvas.splashProgress = 50;
                }

                // Relies on gameNames being filled from index 0 with no gaps: the first null slot
                // marks the end of the names so far, so the search stops there.
                public final boolean isUniqueName(String[] arr, String str) {
                    for (int i = 0; i < arr.length; ++i) {
                        if (arr[i] == null) {
                            return true;
                        }
                        if (arr[i].compareTo(str) == 0) {
                            return false;
                        }
                    }
                    return true;
                }

                public final void run() {

                    int[] attributeSet = null;

                    // splash screen progress
                    RaceCanvas.splashProgress = 55;
                    // first, device discovery
                    synchronized (l) {
                        try {
                            agent.startInquiry(inquiryAccessCode, l);
                            try {
                                l.wait();
                            } catch (Exception e) {
                            }
                        } catch (BluetoothStateException e) {
                        }
                    }

                    // splash screen progress
                    RaceCanvas.splashProgress = 60;
                    // enumerate found devices
                    Enumeration enu = l.discoveredDevices.elements();

                    // get service records
                    attributeSet = new int[1];
                    attributeSet[0] = 0x0100;

                    // Resets the counter so that, from here on, it counts devices that returned
                    // service records rather than devices found.
                    GameAssets.searchCount = 0;
                    while (enu.hasMoreElements()) {

                        // Searches one device at a time. The lock is held until wait() so that
                        // serviceSearchCompleted cannot notify early. An exception from
                        // searchServices skips the wait for that device.
                        synchronized (l) {
                            try {
                                RemoteDevice bd = (RemoteDevice) enu.
                                    nextElement();
                                agent.searchServices(attributeSet, uuids, bd, l);
                                l.wait();
                            } catch (Exception e) {
                            }
                        }
                    }

                    // splash screen progress
                    RaceCanvas.splashProgress = 65;

                    RaceCanvas.gameNames = null;
                    RaceCanvas.gamesFound = 0;

                    if (l.serviceRecords.size() > 0) {
                        // Sized to the record count before duplicates are removed, so trailing
                        // entries can stay null. For example, with records A, B and C, where B has
                        // the same name as A, the result is gameNames [A, C, null], serviceRecords
                        // [A, C] and gamesFound 2.
                        RaceCanvas.gameNames =
                            new String[l.serviceRecords.size()];
                        // The bound is re-read on every pass, because removing a record shrinks
                        // the vector.
                        for (int i = 0; i < l.serviceRecords.size();
                             ++i) {
                            // list devices
                            ServiceRecord record = (ServiceRecord)
                                owner.serviceRecords.elementAt(i);

                            // get device name
                            try {
                                // Passing true asks the remote device for its name rather than
                                // relying on a cached value.
                                String friendlyName = record.getHostDevice()
                                    .getFriendlyName(true);

                                if (isUniqueName(
                                    RaceCanvas.gameNames, friendlyName)) {
                                    RaceCanvas.gameNames
                                        [RaceCanvas.gamesFound] = friendlyName;
                                    // gamesFound counts filled gameNames entries and is the next
                                    // free slot.
                                    ++RaceCanvas.gamesFound;
                                }
                                else {
                                    // drop duplicate device from list
                                    l.serviceRecords.
                                        removeElementAt(i);
                                    // Stepping back makes the next pass re-check slot i, which the
                                    // removal has shifted the next record into. This keeps
                                    // gameNames entries at the same index as their serviceRecords
                                    // entry, so a list position can be used as connectionIndex.
                                    --i;
                                }
                            } catch (Exception e) {
                                // If the name lookup fails, the record is kept under a placeholder
                                // without a uniqueness check, so indexes stay aligned with
                                // serviceRecords.
                                RaceCanvas.gameNames
                                    [RaceCanvas.gamesFound] =
                                    "No name";
                                ++RaceCanvas.gamesFound;
                            }
                        }
                    }

                    // splash screen progress
                    RaceCanvas.splashProgress = 70;

                    // Called even when nothing was found; gamesFound is 0 in that case.
                    owner.game.gameCore.discoveryFinished();
                }
            }; // new Runnable
        } catch (Exception ex) {
            RaceCanvas.gamesFound = 0;
            game.gameCore.discoveryFinished();
        }

    }

    public void startServer() {
        // make the device discoverable, then start the server thread
        try {
            LocalDevice localDevice  = LocalDevice.getLocalDevice();

            localDevice.getDiscoverable();
            // With GIAC, the server can be found by an ordinary inquiry like the one startClient
            // runs.
            localDevice.setDiscoverable(inquiryAccessCode);

            localDevice.getFriendlyName();
        } catch (Exception ex) {
        }


        final String connectionUrl = "btl2cap" +
            "://localhost:" + serviceUuid.toString() +
            ";name=" + serviceName + connectionParams;

        class Helper implements Runnable {
            private final BluetoothLink owner;
            // server
            L2CAPConnectionNotifier notifier   = null;
            L2CAPConnection         connection = null;
            String url;
            Thread thread = null;

            public Helper(String url) {
                owner    = BluetoothLink.this;
                this.url = url;

                // The constructor starts the accept thread at once, so startServer returns without
                // waiting for a client.
                thread = new Thread(this);
                thread.start();
            }

            public final void run() {
                try {
                    // create the L2CAPConnectionNotifier
                    // splash screen progress
                    RaceCanvas.splashProgress = 67;
                    // If opening fails, notifier stays null and splashProgress drops to 14. The
                    // later acceptAndOpen call then throws, and that exception is caught below.
                    notifier = (L2CAPConnectionNotifier)
                        Connector.open(url);
                    // splash screen progress
                    RaceCanvas.splashProgress = 68;
                } catch (Exception e) {
                    // splash screen progress
                    RaceCanvas.splashProgress = 14;
                }

                try {
                    // Pauses 300 ms between creating the notifier and blocking for a client.
                    Thread.sleep(300);
                } catch (Exception e) {}

                // accept and open client conn
                try {
                    // splash screen progress
                    RaceCanvas.splashProgress = 70;

                    // Blocks this thread until one client connects; only a single connection is
                    // ever accepted.
                    connection = notifier.acceptAndOpen();
                    owner.game.gameCore.setLink(new L2capLinkThread(
                        connection, owner.game.gameCore));

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

            }
        }
        new Helper(connectionUrl);
    }

    public void run() {
        // Connects to the record chosen by the static connectionIndex. If openConnection fails it
        // returns null, and setLink receives that null.
        final L2capLinkThread l = openConnection(connectionIndex);
        game.gameCore.setLink(l);
    }

    public L2capLinkThread openConnection(int index) {
        ServiceRecord    record     = null;
        L2CAPConnection  connection = null;

        // Returns null when there are no records or the index is past the end. A negative index is
        // not checked, so elementAt would throw.
        if (serviceRecords == null ||
            serviceRecords.isEmpty() ||
            index >= serviceRecords.size()) {
            return null;
        }

        record = (ServiceRecord)serviceRecords.elementAt(index);
        // In JSR-82, security value 0 requests neither authentication nor encryption, and false
        // means this side need not be master, matching the server's settings.
        String connectionUrl =
            record.getConnectionURL(0, false);

        // open the connection to the server
        try {
            connection = (L2CAPConnection) Connector.open(
                connectionUrl, Connector.READ_WRITE);

            return new L2capLinkThread(
                connection, game.gameCore
                );
        } catch (Exception e) {
            // Any failure while opening returns null instead of a link.
            return null;
        }
    }
}
