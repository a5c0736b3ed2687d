import static org.junit.Assert.*;

import java.util.Vector;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Two phones over a real L2CAP link: BlueCove's emulated stack runs twice in this JVM (one stack
 * per thread, in-process, no RMI server). The game's own L2capLinkThread runs on each end; a is
 * the sending phone and b the receiving one. Both share the game's static state, so each test
 * sends from a and checks what b's thread has done to it.
 */
@RunWith(EmuRunner.class)
public class LinkTest extends Phone {
    static L2capLinkThread a, b;

    /** Opens the game's service on one emulated stack and connects to it from a second one. */
    static L2CAPConnection[] connect() throws Exception {
        // Each thread gets its own emulated stack, so server and client are separate devices.
        EmulatorTestsHelper.useThreadLocalEmulator();
        final L2CAPConnectionNotifier server = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:"
                + BluetoothLink.serviceUuid + ";name=CarRacer3;ReceiveMTU=48;TransmitMTU=48");
        // The URL asks for no authentication or encryption.
        final String url = LocalDevice.getLocalDevice().getRecord(server).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        final L2CAPConnection[] ends = new L2CAPConnection[2];
        Thread client = EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    ends[1] = (L2CAPConnection) Connector.open(url);
                } catch (Exception e) {
                    try {
                        // Closing the server wakes acceptAndOpen with an error instead of leaving
                        // it to wait forever.
                        server.close(); // ends the accept below
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        ends[0] = server.acceptAndOpen();
        // The join makes sure ends[1] is set before it is returned.
        client.join();
        server.close();
        return ends;
    }

    @BeforeClass
    public static void link() throws Exception {
        start();
        L2CAPConnection[] ends = connect();
        a = new L2capLinkThread(ends[0], canvas);
        // Both threads act on the one canvas and its static state.
        b = new L2capLinkThread(ends[1], canvas);
        a.start();
        b.start();
    }

    @AfterClass
    public static void unlink() throws Exception {
        // The threads check closed and stop, closing their connections.
        a.closed = b.closed = true;
        a.join(); // each end closes its connection as it stops
        b.join();
    }

    /**
     * A two-phone race on track 1, counting down. This phone sends through a and is in serverMode,
     * the one that counts down.
     */
    @Before
    public void race() throws Exception {
        // Waits for whatever an earlier test left in flight.
        flush();
        RaceCanvas.netLink = a;
        RaceCanvas.multiplayer = true;
        RaceCanvas.netSession = new BluetoothLink(game, true);
        Level.spritesSent = false; // a phone that has sent no pickups yet
        RaceCanvas.pendingAction = 0; // no finished race to hand the countdown on from
        RaceCanvas.currentAction = 4;
        RaceCanvas.setMode((byte) 3);
        canvas.loadScript(RaceCanvas.trackIntroScript);
        key(OK);
        assertEquals(1, RaceCanvas.gameMode);
        assertEquals(6, RaceCanvas.currentAction);
        assertEquals(2, Level.entityCount);
        flush();
    }

    /** Sends a countdown step from a and waits until b has set it. */
    static void step(byte countdown) throws InterruptedException {
        a.sendCountdown(countdown);
        for (int i = 0; RaceCanvas.countdown != countdown; i++) {
            // Each poll waits 3 ms, so the wait gives up after about 3 s.
            assertTrue("countdown " + countdown + " arrives", i < 1000);
            Thread.sleep(3);
        }
    }

    /** Waits until b has handled everything a sent so far: b handles packets in order. */
    static void flush() throws InterruptedException {
        byte countdown = RaceCanvas.countdown;
        // -1 is never a real countdown value. Once b sets it, everything a sent before it has been
        // handled, and the old value is put back.
        RaceCanvas.countdown = 0;
        step((byte) -1);
        RaceCanvas.countdown = countdown;
    }

    @Test
    public void theOtherPhonesCarTakesTheSentPositionFrameAndSpeed() throws Exception {
        Car mine = RaceCanvas.playerCar, theirs = RaceCanvas.remoteCar;
        mine.tileX = theirs.tileX + 100;
        mine.tileY = theirs.tileY - 60;
        // Frames are 15 degrees apart, 24 to the circle, so 6 frames is a quarter turn.
        mine.frame = (byte) ((theirs.frame + 6) % 24);
        mine.speed = mine.maxSpeed; // full speed ahead
        a.requestSync();
        // a's thread clears sendPending once it has sent the state.
        for (int i = 0; a.sendPending; i++) { // a's thread sends it
            assertTrue("state sent", i < 1000);
            Thread.sleep(3);
        }
        flush();
        // updateAiCars applies what the current netLink holds, so b must be set to apply what it
        // received.
        RaceCanvas.netLink = b;
        Car.updateAiCars();
        assertEquals(mine.tileX, theirs.tileX);
        assertEquals(mine.tileY, theirs.tileY);
        assertEquals(mine.tileX << 15, theirs.pixelX);
        assertEquals(mine.frame, theirs.frame);
        assertEquals(mine.frame * 15, theirs.angle);
        // The link applies the sent speed at two thirds, integer divided.
        assertEquals("two thirds of the sent speed", mine.speed * 2 / 3, theirs.speed);
    }

    @Test
    public void theClientsStartLightsFollowTheServersCountdown() throws Exception {
        RaceCanvas.netSession.serverMode = false; // this phone is the client now
        Car.heldKeys = 4; // 2 held down
        ticks(3);
        assertEquals(54, RaceCanvas.countdown);
        step((byte) 17);
        ticks(3);
        assertEquals(17, RaceCanvas.countdown);
        // During the countdown the held up key does not move the car.
        assertEquals(0, RaceCanvas.playerCar.speed);
        step((byte) 0);
        ticks(20);
        // After the server's zero the car moves forward, and forward speeds are negative.
        assertTrue(RaceCanvas.playerCar.speed < 0);
    }

    /**
     * Runs the server's first countdown tick, which sends where every pickup is (Level.sendSprites),
     * then, before b's thread may place them (it waits on the vector's lock), makes the spawned
     * pickups differ as the client's own random ones do. Returns the server's pickups as sent.
     */
    static TileSprite[] serverTick() throws Exception {
        Vector sprites = Level.sprites;
        TileSprite[] sent = new TileSprite[Level.spriteCount];
        // b's thread takes the same lock before placing pickups, so it must wait until these
        // changes are made.
        synchronized (sprites) {
            for (int i = 0; i < sent.length; i++) {
                TileSprite s = (TileSprite) sprites.elementAt(i);
                // Only pickups are copied; strip slots stay null and are not checked.
                if (s.kind < 14) {
                    sent[i] = new TileSprite(s.kind, s.type, s.animFrame, s.tileX, s.tileY, (short) 0);
                    sent[i].layer = s.layer;
                }
            }
            canvas.run();
            // The first tick spawns pickups beyond the initial ones.
            assertTrue(sent.length > Level.initialSpriteCount);
            for (int i = Level.initialSpriteCount; i < sent.length; i++) {
                TileSprite s = (TileSprite) sprites.elementAt(i);
                if (sent[i] != null) {
                    // Each spawned pickup turns into the next pickup kind (11 to 12, 12 to 13, 13
                    // to 11), changes layer and moves 50 px. Only b's placing can undo this.
                    s.kind = (byte) (11 + (s.kind - 10) % 3);
                    s.type = (byte) (s.kind - 3);
                    s.layer = (byte) (1 - s.layer);
                    s.tileX += 50;
                    s.tileY += 50;
                }
            }
        }
        flush();
        // Every pickup, spawned ones included, must now match what the server sent.
        for (int i = 0; i < sent.length; i++) {
            TileSprite s = (TileSprite) Level.sprites.elementAt(i);
            if (sent[i] != null) {
                assertEquals("pickup " + i + " x", sent[i].tileX, s.tileX);
                assertEquals("pickup " + i + " y", sent[i].tileY, s.tileY);
                assertEquals("pickup " + i + " type", sent[i].type, s.type);
            }
        }
        return sent;
    }

    @Test
    public void theServersPickupsArePlacedTheSameOnTheClientAndActAlike() throws Exception {
        TileSprite[] sent = serverTick();
        int i = sent.length - 1;
        TileSprite s = (TileSprite) Level.sprites.elementAt(i);
        Car me = RaceCanvas.playerCar;
        me.health = 100;
        me.speed = -100;
        me.angle = me.heading = 90;
        me.tileX = s.tileX + 6;
        me.tileY = s.tileY + 6;
        me.layer = s.layer;
        Car.checkPickups(me);
        // The effect must match the type the server sent.
        if (sent[i].type == 8) {
            assertEquals(me.maxSpeed * 3 / 2, me.speed);
        } else if (sent[i].type == 9) {
            assertEquals(100 + me.maxHealth / 4, me.health);
        } else {
            assertEquals(180, me.angle);
        }
    }

    @Test
    public void theServerPlacesThePickupsAgainForTheNextRace() throws Exception {
        serverTick();
        // The next race must send its pickups again.
        canvas.restart((byte) 1);
        serverTick();
    }

    @Test
    public void aPickupTakenOnOnePhoneIsTakenOnTheOther() throws Exception {
        int n = Level.spriteCount;
        TileSprite taken = (TileSprite) Level.sprites.elementAt(n - 1);
        assertTrue(taken.kind < 14);
        a.sendRemoveSprite((byte) (n - 1));
        flush();
        assertEquals(n - 1, Level.spriteCount);
        assertEquals(n - 1, Level.sprites.size());
        assertFalse(Level.sprites.contains(taken));
        // The pickup's slot is cleared too.
        assertNull(Level.slots[taken.mode]);
    }

    @Test
    public void theOtherPhonesFinishEndsTheRaceOnceWithThisPhoneSecond() throws Exception {
        RaceCanvas.countdown = 0;
        Car mine = RaceCanvas.playerCar;
        short top = mine.maxSpeed;
        a.sendFinish((byte) 2, (byte) 10); // the other phone's drawHud, once it has finished
        flush();
        assertTrue(RaceCanvas.raceFinished);
        assertEquals(2, Level.playerPlace);
        // The finished player's car moves to pendingCar and its top speed is halved.
        assertNull(RaceCanvas.playerCar);
        assertSame(mine, RaceCanvas.pendingCar);
        assertEquals(top >> 1, mine.maxSpeed);
        ticks(25);
        // A repeated finish must not end the race a second time.
        a.sendFinish((byte) 2, (byte) 10); // and again in every frame after
        flush();
        ticks(25);
        assertEquals(9, RaceCanvas.currentAction); // laps and places
        assertEquals(3, RaceCanvas.gameMode);
    }

    @Test
    public void thePausingPhoneHoldsTheOtherUntilItResumes() throws Exception {
        a.sendMessage((byte) 13, (byte) -1, (byte) 1); // the pause setMode(3) sends
        flush();
        assertEquals(3, RaceCanvas.gameMode);
        assertEquals(29, RaceCanvas.currentAction);
        assertSame(canvas.waitScript, RaceCanvas.activeScript);
        a.sendMessage((byte) 14, (byte) 0, (byte) 1); // the resume setMode(1) sends
        flush();
        assertEquals(1, RaceCanvas.gameMode);
        assertEquals(6, RaceCanvas.currentAction);
        // A resume during the race and a pause in the pause menu change nothing.
        a.sendMessage((byte) 14, (byte) 0, (byte) 1);
        flush();
        assertEquals(1, RaceCanvas.gameMode);
        assertEquals(6, RaceCanvas.currentAction);
        key(OK); // this phone pauses too: its pause menu
        a.sendMessage((byte) 13, (byte) -1, (byte) 1);
        flush();
        assertEquals(3, RaceCanvas.gameMode);
        assertEquals(7, RaceCanvas.currentAction);
        assertSame(RaceCanvas.pauseScript, RaceCanvas.activeScript);
    }

    @Test
    public void quittingFromThePauseMenuTakesBothPhonesToTheMainMenu() throws Exception {
        a.sendMessage((byte) 13, (byte) -1, (byte) 1);
        flush();
        assertEquals(29, RaceCanvas.currentAction);
        a.sendMessage((byte) 14, (byte) 5, (byte) 1); // the other phone quits
        flush();
        assertSame(RaceCanvas.mainMenuScript, RaceCanvas.activeScript);
        assertFalse(RaceCanvas.multiplayer);
        // This sets up this phone in its own pause menu.
        RaceCanvas.multiplayer = true; // this phone quits
        RaceCanvas.currentAction = 7;
        RaceCanvas.resumeFlag = 0;
        canvas.loadScript(RaceCanvas.pauseScript);
        // Five steps down reach the quit entry.
        keys(DOWN, 5);
        key(OK);
        assertSame(RaceCanvas.mainMenuScript, RaceCanvas.activeScript);
        assertFalse(RaceCanvas.multiplayer);
        assertEquals(0, RaceCanvas.resumeFlag);
        flush();
        // The quit this phone sent through a reaches b, which acts on the same shared state.
        assertEquals("the other phone got it", 1, RaceCanvas.resumeFlag);
    }
}
