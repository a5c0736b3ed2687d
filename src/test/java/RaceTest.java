import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmuRunner.class)
public class RaceTest extends Phone {

    @Before
    public void onTrackOne() throws Exception {
        start();
        RaceCanvas.multiplayer = false;
        RaceCanvas.selectedTrack = 0;
        GameAssets.resetSlot((byte) 0);
        RaceCanvas.setMode((byte) 3);
        canvas.loadMainMenu();
        key(OK);
        key(OK);
        paint();
        key(OK);
        key(BACK);
        assertSame(RaceCanvas.multiplayerScript, RaceCanvas.activeScript);
        key(OK);
        assertEquals(1, RaceCanvas.gameMode);
        assertEquals(1, Level.trackNumber);
    }

    /** Presses 2 and steers toward the end of the car's path, as a player would. */
    static void drive(Car car) {
        short[] s = Car.path(car, car.mode);
        int o = Car.exitOf(car, car.mode);
        int diff = Car.turnTo(Car.angleTo(s[o] - car.tileX, s[o + 1] - car.tileY), car.angle);
        Car.cameraZoom = (byte) (4 | (diff < -3 ? 2 : diff > 3 ? 1 : 0));
    }

    static void countdown() {
        while (RaceCanvas.countdown > 0) {
            canvas.run();
        }
    }

    @Test
    public void onEveryTrackTheComputerCarsDriveThreeLapsAndTakeUniquePlaces() {
        for (byte track = 1; track <= 10; track++) {
            if (track > 1) {
                canvas.restart(track);
            }
            countdown();
            Car player = RaceCanvas.playerCar;
            int finished = 0;
            for (int t = 0; t < 8000 && finished < 3; t++) {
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
            boolean[] seen = new boolean[5];
            for (int i = 0; i < 4; i++) {
                Car c = Level.entities[i];
                assertFalse(seen[c.place]);
                seen[c.place] = true;
                if (c != player) {
                    assertEquals(Level.cycleLength + 1, c.lap);
                    assertTrue(c.lapTimes[Level.cycleLength - 1] > 0);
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
        for (int t = 0; t < 20000 && RaceCanvas.gameMode == 1; t++) {
            for (int i = 0; i < 4; i++) {
                Car c = Level.entities[i];
                if (c != player) {
                    c.stunTimer = 2;
                    c.tileX = c.tileY = 16;
                    c.pixelX = c.pixelY = 16 << 15;
                }
            }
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
        assertEquals(2, Car.sizes[0]);
        assertEquals(400, Car.bonusPoints[0]);
        assertEquals(150, Car.bonusPoints[2]);
        assertEquals(200, Car.bonusPoints[3]);
        int paid = Car.bonusPoints[0] + Car.bonusPoints[1] + Car.bonusPoints[2] + Car.bonusPoints[3];
        assertEquals(paid, Car.startCredits[0]);
        key(OK);
        assertSame(RaceCanvas.carSelectScript, RaceCanvas.activeScript);
        assertEquals(paid, Car.credits[0]);
        key(BACK);
        key(OK);
        assertEquals(2, Level.trackNumber);
        assertEquals(Level.themeOrder[1], Level.theme);
    }

    @Test
    public void thePauseMenuRestartsTheRace() {
        countdown();
        Car.cameraZoom = 4;
        ticks(30);
        assertTrue(RaceCanvas.playerCar.speed2 < 0);
        key(OK);
        assertSame(RaceCanvas.scoreScript, RaceCanvas.activeScript);
        key(DOWN);
        key(OK);
        assertEquals(1, RaceCanvas.gameMode);
        assertEquals(54, RaceCanvas.countdown);
        assertEquals(0, RaceCanvas.playerCar.speed2);
        assertEquals(RaceCanvas.playerCar.startTileX, RaceCanvas.playerCar.tileX);
    }
}
