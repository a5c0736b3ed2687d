/*
 * Tests the menus by pressing keys through Phone's helpers and then reading the static state of
 * RaceCanvas, GameAssets and Car directly. Phone.start builds the game only once, so storage and
 * static fields carry over from test to test; some tests reset the slot they use. A value is shown
 * to be saved by overwriting it in memory and then reloading it from storage.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmuRunner.class)
public class MenuTest extends Phone {

    /**
     * Runs after start() has built the game; loadMainMenu reopens the main menu whatever screen
     * the previous test left open, and each test counts its DOWN presses from there.
     */
    @Before
    public void atMainMenu() throws Exception {
        start();
        canvas.loadMainMenu();
    }

    @Test
    public void startShowsTheMainMenu() {
        assertEquals(3, RaceCanvas.gameMode);
        assertSame(RaceCanvas.mainMenuScript, RaceCanvas.activeScript);
        // VservManager.showAtStart sets this flag just before it hands over to the game, so the
        // flag shows that startup went through that path.
        assertTrue(VservManager.startMainApp);
        assertEquals("Campaign", GameAssets.getText((short) -111));
        // Entry 0 of the cosine table must equal the scale factor, which is cos 0 at full scale.
        assertEquals(Car.trigScale, Car.cosTable[0]);
        assertEquals(24, TileSprite.frameTable[0].length);
    }

    @Test
    public void optionsToggleAndAreReadBackFromStorage() {
        // Three DOWN presses reach the options entry.
        keys(DOWN, 3);
        key(OK);
        assertSame(RaceCanvas.optionsScript, RaceCanvas.activeScript);
        boolean sound = GameAssets.soundEnabled;
        boolean auto = Car.autoAccelerate;
        // OK toggles the item under the cursor, and two DOWN presses reach a second item; between
        // the two toggles both sound and auto-acceleration flip.
        key(OK);
        keys(DOWN, 2);
        key(OK);
        assertEquals(!sound, GameAssets.soundEnabled);
        assertEquals(!auto, Car.autoAccelerate);
        // Putting the old values back in memory and then reloading shows that the flipped values
        // were written to storage.
        GameAssets.soundEnabled = sound;
        Car.autoAccelerate = auto;
        GameAssets.loadSettings();
        assertEquals(!sound, GameAssets.soundEnabled);
        assertEquals(!auto, Car.autoAccelerate);
        key(BACK);
        assertSame(RaceCanvas.mainMenuScript, RaceCanvas.activeScript);
    }

    @Test
    public void aRecordIsKeptInPlaceAndShownForItsTrack() {
        keys(DOWN, 2);
        key(OK);
        assertSame(RaceCanvas.hiscoreScript, RaceCanvas.activeScript);
        // Four RIGHT presses change the chosen track, and entry 7 of the script then reads -93;
        // -93 - -97 = 4 is the track index passed to getHiscoreText below.
        keys(RIGHT, 4);
        assertEquals(-93, RaceCanvas.activeScript[7]);
        // 83456 ms qualifies on the empty table; after the three saves, 90001, slower than every
        // kept time, no longer does.
        assertTrue(GameAssets.isQualified((byte) 0, (byte) 4, 83456));
        GameAssets.saveRecord((byte) 0, (byte) 4, 83456, "ZED ");
        GameAssets.saveRecord((byte) 0, (byte) 4, 90000, "SLOW");
        GameAssets.saveRecord((byte) 0, (byte) 4, 70000, "FAST");
        assertFalse(GameAssets.isQualified((byte) 0, (byte) 4, 90001));
        // Overwriting the best name and then reloading shows that the record was written to
        // storage.
        GameAssets.recordNames[0][4][0] = "????";
        GameAssets.loadSettings();
        String text = GameAssets.getHiscoreText(RaceCanvas.activeScript[7] - -97);
        // Records come back fastest first, with 70000 ms shown as 1:10.0 and 83456 as 1:23.4;
        // indexOf > 0 also requires that the list not open the text.
        assertTrue(text, text.indexOf("FAST\\r1:10.0\n\\lZED \\r1:23.4\n\\lSLOW\\r1:30.0") > 0);
        assertTrue(text, text.indexOf("Best laps") > 0);
    }

    @Test
    public void withNoBluetoothServerHostWaitsUntilBackAndJoinGoesBackByItself() {
        System.setProperty("bluecove.stack", "emulator"); // as the README's Play command; no server runs
        key(DOWN);
        key(OK);
        key(OK);
        // OK on the host entry leaves the game in action 26, and after twenty ticks BACK still
        // returns to the main menu.
        assertEquals(26, RaceCanvas.currentAction);
        ticks(20);
        key(BACK);
        assertSame(RaceCanvas.mainMenuScript, RaceCanvas.activeScript);
        key(DOWN);
        key(OK);
        key(DOWN);
        key(OK);
        // With no server, joining ends by itself: the action is back to 0 and the main menu shows
        // without any BACK press.
        assertEquals(0, RaceCanvas.currentAction);
        assertSame(RaceCanvas.mainMenuScript, RaceCanvas.activeScript);
        // The same two DOWN presses as in the records test still open the records screen, so the
        // menu still responds after both Bluetooth attempts.
        keys(DOWN, 2);
        key(OK);
        assertSame(RaceCanvas.hiscoreScript, RaceCanvas.activeScript);
    }

    @Test
    public void aNewSlotAsksAFourLetterNameAndIsSavedAndLoaded() throws Exception {
        // Clearing slot 1 first makes it new, so choosing it opens the name entry.
        GameAssets.resetSlot((byte) 1);
        key(OK);
        assertSame(RaceCanvas.slotSelectScript, RaceCanvas.activeScript);
        key(DOWN);
        key(OK);
        assertSame(RaceCanvas.nameEntryScript, RaceCanvas.activeScript);
        paint();
        key(OK);
        keys(RIGHT, 2);
        key(OK);
        key(OK);
        keys(RIGHT, 40);
        key(OK);
        key(LEFT);
        key(OK);
        // The fourth position keeps the underscore that marks an empty letter, as the reset slot's
        // "____" below shows.
        assertEquals("AC _", Car.slotNames[1]);
        Level.trackNumber = 4;
        Car.totalScore = 1234;
        // The saved slot takes its track from Level.trackNumber, its credits from Car.totalScore
        // and its max health from the Car's 1000 argument, as the checks after the reload show.
        GameAssets.saveSlot(new Car(canvas, (byte) 0, (byte) 0, (byte) 1, 0, 0, (short) 1000, (short) 0), (byte) 1);
        // Putting wrong values in memory first makes the reload show that each value came from
        // storage.
        Car.slotNames[1] = "????";
        Car.slotTracks[1] = 1;
        GameAssets.loadSlots();
        assertEquals("AC _", Car.slotNames[1]);
        assertEquals(4, Car.slotTracks[1]);
        assertEquals(1234, Car.startCredits[1]);
        assertEquals(1000, Car.startMaxHealth[1]);
        GameAssets.resetSlot((byte) 1);
        GameAssets.loadSlots();
        assertEquals("____", Car.slotNames[1]);
        assertEquals(1, Car.slotTracks[1]);
    }

    @Test
    public void theShopSellsWithinCreditsAndCaps() {
        // Slot 2 is set up by hand, and action 12 with handleAction(1) opens its shop without a
        // race.
        RaceCanvas.selectedSlot = 2;
        Car.credits[2] = 1000;
        Car.slotHealth[2] = 500;
        Car.slotMaxHealth[2] = 1000;
        Car.slotUpgrades[2][0] = 0;
        Car.slotUpgrades[2][1] = 3;
        RaceCanvas.currentAction = 12;
        canvas.handleAction(1);
        assertSame(RaceCanvas.shopScript, RaceCanvas.activeScript);
        // Each health purchase adds 250, so 500 becomes 750; the next two stop at the 1000
        // maximum, and the three presses together cost 300, written as two times 150.
        buy(-67);
        assertEquals(750, Car.slotHealth[2]);
        buy(-67);
        buy(-67);
        assertEquals(1000, Car.slotHealth[2]);
        assertEquals(1000 - 2 * 150, Car.credits[2]);
        // The first upgrade takes credits from 700 to 100; a second press with only 100 left
        // leaves the level at 1.
        buy(-66);
        assertEquals(1, Car.slotUpgrades[2][0]);
        assertEquals(100, Car.credits[2]);
        buy(-66);
        assertEquals(1, Car.slotUpgrades[2][0]);
        // With 5000 credits, two presses on the second upgrade, which starts at 3, raise it only
        // to 4 and charge 1100 in all.
        Car.credits[2] = 5000;
        buy(-65);
        buy(-65);
        assertEquals(4, Car.slotUpgrades[2][1]);
        assertEquals(5000 - 1100, Car.credits[2]);
    }

    /**
     * Steps RIGHT through the shop items until entry 7 of the active script equals the wanted
     * gauge, then buys. The loop ends only if that value is among the items that RIGHT cycles
     * through, and each purchase must leave action 13.
     */
    private void buy(int gauge) {
        while (RaceCanvas.activeScript[7] != gauge) {
            key(RIGHT);
        }
        key(OK);
        assertEquals(13, RaceCanvas.currentAction);
    }
}
