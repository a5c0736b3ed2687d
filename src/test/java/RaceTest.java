/*
 * Tests races by running the game one tick at a time and often setting car fields directly, such
 * as position, path index (mode), lap and stun timer, before calling Car.updateRaceState or
 * further ticks. Before each test, slot 0 is cleared and keys lead from the main menu to the start
 * of track 1. Positions are stored twice, as tiles and as pixels that are tiles shifted left by
 * 15, and the helpers always set both together. Speeds are negative while driving forward, so
 * "faster" appears as a smaller value.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmuRunner.class)
public class RaceTest extends Phone {

    @Before
    public void onTrackOne() throws Exception {
        start();
        // Fixed single-player, slot 0 and mode 3 make the menu path below the same whatever state
        // an earlier test left behind.
        RaceCanvas.multiplayer = false;
        RaceCanvas.selectedSlot = 0;
        GameAssets.resetSlot((byte) 0);
        RaceCanvas.setMode((byte) 3);
        canvas.loadMainMenu();
        // These keys lead from the main menu, through the freshly cleared slot 0, to the track
        // intro; the final OK starts track 1 in mode 1.
        key(OK);
        key(OK);
        paint();
        key(OK);
        key(BACK);
        assertSame(RaceCanvas.trackIntroScript, RaceCanvas.activeScript);
        key(OK);
        assertEquals(1, RaceCanvas.gameMode);
        assertEquals(1, Level.trackNumber);
    }

    /** Presses 2 and steers toward the end of the car's path, as a player would. */
    static void drive(Car car) {
        // s holds the two ends of the car's current path; exitOf gives the offset of the end the
        // car heads for, with its x at s[o] and y at s[o + 1].
        short[] s = Level.waypointsA[car.mode];
        int o = Car.exitOf(car.mode);
        int diff = Car.turnTo(Car.angleTo(s[o] - car.tileX, s[o + 1] - car.tileY), car.angle);
        // 4 is the accelerator bit; a heading error beyond 3 either way adds 2 or 1 to steer, so a
        // diff of -10 gives 6, and an error within ±3 drives straight.
        Car.heldKeys = (byte) (4 | (diff < -3 ? 2 : diff > 3 ? 1 : 0));
    }

    /** Parks the computer cars, stalled, in the map's corner. */
    static void clearRoad(Car player) {
        for (int i = 0; i < 4; i++) {
            Car c = Level.entities[i];
            if (c != player) {
                // A stun timer of 100 keeps each parked car still, and the caller repeats this on
                // every tick so that none of them ever recovers.
                c.stunTimer = 100;
                c.tileX = c.tileY = 16;
                c.pixelX = c.pixelY = 16 << 15;
            }
        }
    }

    static void countdown() {
        // Runs the start countdown down to zero, after which the cars may move.
        while (RaceCanvas.countdown > 0) {
            canvas.run();
        }
    }

    @Test
    public void onEveryTrackTheComputerCarsDriveThreeLapsAndTakeUniquePlaces() {
        for (byte track = 1; track <= 10; track++) {
            if (track > 1) {
                // Track 1 is already loaded by the setup; every later track is started with
                // restart.
                canvas.restart(track);
            }
            countdown();
            Car player = RaceCanvas.playerCar;
            int finished = 0;
            for (int t = 0; t < 8000 && finished < 3; t++) {
                // The player is parked and stunned again on each tick so that it never races; only
                // the three computer cars can finish, and 8000 ticks is the limit for each track.
                player.stunTimer = 2;
                player.tileX = player.tileY = 16;
                player.pixelX = player.pixelY = 16 << 15;
                canvas.run();
                finished = 0;
                for (int i = 0; i < 4; i++) {
                    if (Level.entities[i].finished) {
                        finished++;
                    }
                }
            }
            assertEquals("track " + track, 3, finished);
            // Places run from 1 to 4 and index this array directly, so each place used twice fails
            // the check.
            boolean[] seen = new boolean[5];
            for (int i = 0; i < 4; i++) {
                Car c = Level.entities[i];
                assertFalse(seen[c.place]);
                seen[c.place] = true;
                if (c != player) {
                    // A car that has finished shows lap lapCount + 1, and its last lap time is
                    // recorded.
                    assertEquals(Level.lapCount + 1, c.lap);
                    assertTrue(c.lapTimes[Level.lapCount - 1] > 0);
                }
            }
            assertEquals(4, player.place);
            assertEquals(0, player.lap);
        }
    }

    @Test
    public void aWinPaysTheSlotMovesItToTrackTwoAndOpensTheShop() throws Exception {
        countdown();
        Car player = RaceCanvas.playerCar;
        // Runs until the race leaves mode 1, at most 20000 ticks, and steers only while a player
        // car exists.
        for (int t = 0; t < 20000 && RaceCanvas.gameMode == 1; t++) {
            clearRoad(player);
            if (RaceCanvas.playerCar != null) {
                drive(player);
            }
            canvas.run();
        }
        assertEquals(1, player.place);
        assertEquals(10, RaceCanvas.currentAction);
        assertTrue(Car.bestTime > 0);
        assertTrue(Car.bestLap > 0 && Car.bestLap < Car.bestTime);
        GameAssets.loadSlots();
        assertEquals(2, Car.slotTracks[0]);
        // Bonus entries 0, 2 and 3 are fixed by this win; entry 1 is not checked but is part of
        // the sum, and the whole sum becomes the slot's starting credits.
        assertEquals(400, Car.bonusPoints[0]);
        assertEquals(150, Car.bonusPoints[2]);
        assertEquals(200, Car.bonusPoints[3]);
        int paid = Car.bonusPoints[0] + Car.bonusPoints[1] + Car.bonusPoints[2] + Car.bonusPoints[3];
        assertEquals(paid, Car.startCredits[0]);
        key(OK);
        assertSame(RaceCanvas.shopScript, RaceCanvas.activeScript);
        assertEquals(paid, Car.credits[0]);
        key(BACK);
        key(OK);
        assertEquals(2, Level.trackNumber);
        // Track 2 takes the second entry of themeOrder, since the index counts from zero.
        assertEquals(Level.themeOrder[1], Level.theme);
    }

    @Test
    public void thePauseMenuGoesBackToTheRaceOrRestartsIt() {
        countdown();
        Car.heldKeys = 4;
        ticks(30);
        // After 30 ticks of holding the accelerator the speed is negative, which means the car is
        // moving forward.
        assertTrue(RaceCanvas.playerCar.speed < 0);
        // The first OK and BACK pause and resume the race; the second OK opens the pause menu, and
        // its second item restarts the race with countdown 54, speed 0 and the car back on its
        // start tile.
        key(OK);
        key(BACK);
        assertEquals(1, RaceCanvas.gameMode);
        key(OK);
        assertSame(RaceCanvas.pauseScript, RaceCanvas.activeScript);
        key(DOWN);
        key(OK);
        assertEquals(1, RaceCanvas.gameMode);
        assertEquals(54, RaceCanvas.countdown);
        assertEquals(0, RaceCanvas.playerCar.speed);
        assertEquals(RaceCanvas.playerCar.startTileX, RaceCanvas.playerCar.tileX);
    }

    /** Puts the car on the point of a path (0 = first end, 3 = second end). */
    static void put(Car c, int path, int end) {
        // end is 0 for the point at s[0] and s[1], and 3 for the point at s[3] and s[4].
        c.tileX = Level.waypointsA[path][end];
        c.tileY = Level.waypointsA[path][end + 1];
        c.pixelX = c.tileX << 15;
        c.pixelY = c.tileY << 15;
    }

    @Test
    public void aLapCountsOnlyWhenTheFinishIsReachedInOrder() {
        countdown();
        Car c = Level.entities[0];
        int last = Level.pathCount - 1;
        c.mode = 3;
        put(c, 0, 0);
        // Reaching the finish point on path 3 does not count; a lap counts only from the last
        // path, and then the path index wraps to 0.
        Car.updateRaceState();
        assertEquals(0, c.lap);
        assertEquals(3, c.mode);
        c.mode = (byte) last;
        Car.updateRaceState();
        assertEquals(1, c.lap);
        assertEquals(0, c.mode);
        // Setting the start time 5000 ms into the past makes the next crossing record a lap of at
        // least 5000 ms, which is stored in lapTimes[0].
        c.totalTime = RaceCanvas.nowMillis - 5000;
        c.mode = (byte) last;
        Car.updateRaceState();
        assertEquals(2, c.lap);
        assertTrue(c.lapTimes[0] >= 5000);
    }

    /** Puts the car part of the way (percent) along a path, from its start to its end. */
    static void along(Car c, int path, int percent) {
        short[] s = Level.waypointsA[path];
        int o = Car.exitOf(path);
        // Moves linearly from the path's start point, the end that exitOf does not name, to its
        // exit point; with percent 50 the car lands on the midpoint, and integer division rounds
        // toward zero.
        c.tileX = (s[3 - o] * (100 - percent) + s[o] * percent) / 100;
        c.tileY = (s[4 - o] * (100 - percent) + s[o + 1] * percent) / 100;
        c.mode = (byte) path;
        c.lap = 1;
    }

    @Test
    public void placesGoByLapsThenByProgressAndFinishersKeepTheirs() {
        countdown();
        Car[] e = Level.entities;
        // On lap 1 a higher path index wins, and on the same path the car further along wins; e[3]
        // leads because it is a lap ahead, even though its path is lower.
        along(e[0], 3, 10);
        along(e[1], 4, 10);
        along(e[2], 3, 50);
        along(e[3], 1, 50);
        e[3].lap = 2;
        Car.updateRaceState();
        assertEquals(1, e[3].place);
        assertEquals(2, e[1].place);
        assertEquals(3, e[2].place);
        assertEquals(4, e[0].place);
        // A car that has finished keeps the place it was given, and the cars still racing are
        // ranked behind it, so e[3] drops to 2.
        e[0].finished = true;
        e[0].place = 1;
        Car.updateRaceState();
        assertEquals(1, e[0].place);
        assertEquals(2, e[3].place);
    }

    @Test
    public void acceleratingUnderTheStartLightsStallsTheCar() {
        // The countdown stops at 3, when the start lights are still on.
        while (RaceCanvas.countdown > 3) {
            canvas.run();
        }
        // The key is only pressed and never released, so the accelerator stays held through the
        // whole test.
        canvas.keyPressed(UP);
        Car c = RaceCanvas.playerCar;
        assertTrue(c.stunTimer > 20);
        countdown();
        clearRoad(c);
        ticks(15);
        // During the stall the speed stays 0; after it ends, the still-held accelerator moves the
        // car forward.
        assertEquals(0, c.speed);
        ticks(20);
        assertTrue(c.speed < 0);
    }

    @Test
    public void autoAccelerateKeepsGoingUntilTheBrake() {
        Car.autoAccelerate = true;
        countdown();
        clearRoad(RaceCanvas.playerCar);
        Car c = RaceCanvas.playerCar;
        // With auto-accelerate on, a single press and release is enough for the car to keep
        // gaining speed, and DOWN then slows it.
        key(UP);
        ticks(10);
        short v = c.speed;
        ticks(10);
        assertTrue(c.speed < v);
        key(DOWN);
        v = c.speed;
        ticks(10);
        assertTrue(c.speed > v);
        Car.autoAccelerate = false;
        // With the option off, the same press and release no longer keeps the car accelerating, so
        // it slows.
        key(UP);
        v = c.speed;
        ticks(10);
        assertTrue(c.speed > v);
    }

    @Test
    public void offTheTrackTheCarIsSlowAndTheSignShows() {
        countdown();
        Car c = RaceCanvas.playerCar;
        // Tile 40 with a heading of 180 lies off the road, and after 80 ticks of acceleration the
        // speed has settled at exactly half of maxSpeed.
        c.tileX = c.tileY = 40;
        c.pixelX = c.pixelY = 40 << 15;
        c.angle = c.heading = 180;
        Car.heldKeys = 4;
        ticks(80);
        assertTrue(Level.entities[RaceCanvas.playerIndex].offTrack);
        assertEquals(c.maxSpeed / 2, c.speed);
    }

    @Test
    public void aLossOffersARetryThenResults() throws Exception {
        countdown();
        // The player crosses the finish on its last lap after one other car has already finished,
        // so it ends second.
        RaceCanvas.playerCar.lap = 3;
        RaceCanvas.playerCar.mode = (byte) (Level.pathCount - 1);
        put(RaceCanvas.playerCar, 0, 0);
        Level.entities[(RaceCanvas.playerIndex + 1) % 4].finished = true;
        Car.updateRaceState();
        assertEquals(2, Level.playerPlace);
        ticks(60);
        assertSame(RaceCanvas.placeScript, RaceCanvas.activeScript);
        key(BACK);
        assertEquals(11, RaceCanvas.currentAction);
        assertSame(RaceCanvas.resultsScript, RaceCanvas.activeScript);
        key(OK);
        assertSame(RaceCanvas.mainMenuScript, RaceCanvas.activeScript);
        GameAssets.loadSlots();
        // After a loss the slot stays on track 1.
        assertEquals(1, Car.slotTracks[0]);
    }

    @Test
    public void winningTrackTenEndsTheCampaignAndEmptiesTheSlot() throws Exception {
        Level.trackNumber = 10;
        // A slot saved on track 10 makes Campaign open the shop instead of the name entry; BACK
        // and OK then start track 10.
        GameAssets.saveSlot(RaceCanvas.playerCar, (byte) 0);
        RaceCanvas.setMode((byte) 3);
        canvas.loadMainMenu();
        key(OK);
        key(OK);
        assertSame(RaceCanvas.shopScript, RaceCanvas.activeScript);
        key(BACK);
        key(OK);
        assertEquals(10, Level.trackNumber);
        countdown();
        // Finishing with no other car ahead wins track 10, and OK then shows the outro and clears
        // slot 0 back to track 1 with the name "____".
        RaceCanvas.playerCar.lap = 3;
        RaceCanvas.playerCar.mode = (byte) (Level.pathCount - 1);
        put(RaceCanvas.playerCar, 0, 0);
        Car.updateRaceState();
        ticks(60);
        assertEquals(10, RaceCanvas.currentAction);
        key(OK);
        assertSame(RaceCanvas.outroScript, RaceCanvas.activeScript);
        assertEquals(1, Car.slotTracks[0]);
        assertEquals("____", Car.slotNames[0]);
    }
}
