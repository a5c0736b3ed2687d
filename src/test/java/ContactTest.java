/*
 * Runs a single-phone race on track 1 and checks how Car's rules treat pickups, boost strips, a
 * collision, a wreck and a bridge. Setup runs the countdown out, then parks and stuns each
 * computer car along the map's top edge; tests place cars with put and call the rules directly or
 * through canvas ticks.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmuRunner.class)
public class ContactTest extends Phone {
    Car me;

    @Before
    public void racing() throws Exception {
        start();
        RaceCanvas.multiplayer = false;
        Level.trackNumber = 1;
        RaceCanvas.currentAction = 4;
        canvas.handleAction(0);
        while (RaceCanvas.countdown > 0) {
            canvas.run();
        }
        me = RaceCanvas.playerCar;
        for (int i = 0; i < Level.entityCount; i++) {
            Car c = Level.entities[i];
            if (c != me) {
                // Stunned cars aim at speed zero; the timer drops by one in each updateAllCars.
                c.stunTimer = 100;
                put(c, 16 + 16 * i, 16);
            }
        }
    }

    static void put(Car c, int x, int y) {
        c.tileX = x;
        c.tileY = y;
        // Saving the position makes a bounce or an off-map step return here; the corner points
        // must follow the new tile.
        c.pixelX = x << 15;
        c.pixelY = y << 15;
        Car.saveState(c);
        Car.setupPoints(c);
    }

    static TileSprite add(int kind, int x, int y) {
        // Type is kind minus 3, so kinds 11-13 give types 8-10; checkPickups walks spriteCount
        // entries, hence the count is raised too.
        TileSprite s = new TileSprite((byte) kind, (byte) (kind < 14 ? kind - 3 : kind - 3), (byte) (kind < 14 ? 5 : 7), x, y, (short) 0);
        Level.sprites.addElement(s);
        Level.spriteCount++;
        return s;
    }

    @Test
    public void aPickupIsTakenWithItsEffectAndNewOnesComeBack() {
        TileSprite p = null;
        for (int i = 0; i < Level.spriteCount && p == null; i++) {
            TileSprite s = (TileSprite) Level.sprites.elementAt(i);
            if (s.kind == 11) {
                p = s;
            }
        }
        assertNotNull(p);
        int count = Level.spriteCount;
        put(me, p.tileX + 6, p.tileY + 6);
        canvas.run();
        assertFalse(Level.sprites.contains(p));
        assertEquals(count - 1, Level.spriteCount);
        // Speeds are negative forward, so a nitro's 1.5 times maxSpeed is below maxSpeed.
        assertTrue(me.speed < me.maxSpeed);
        assertEquals(50, Car.bonusPoints[1]);
        Level.spawnCooldown = 0;
        // A stunned player stops and cannot drive off while the pickup returns.
        for (int t = 0; t < 300 && Level.spriteCount < count; t++) {
            me.stunTimer = 2;
            canvas.run();
        }
        assertEquals(count, Level.spriteCount);
        TileSprite spawned = (TileSprite) Level.sprites.lastElement();
        assertEquals(11, spawned.kind);
        assertEquals(0, spawned.layer);
    }

    @Test
    public void repairMendsOilSpinsAndStripsPush() {
        me.health = 100;
        add(12, me.tileX - 6, me.tileY - 6);
        Car.checkPickups(me);
        assertEquals(100 + me.maxHealth / 4, me.health);
        me.speed = -200;
        me.angle = me.heading = 90;
        add(13, me.tileX - 6, me.tileY - 6);
        Car.checkPickups(me);
        // Oil turns the car from 90 to 180 and halves its speed from -200 to -100.
        assertEquals(180, me.angle);
        assertEquals(-100, me.speed);
        me.speed = 0;
        int x = me.pixelX;
        add(16, me.tileX - 6, me.tileY - 12);
        Car.checkPickups(me);
        // Kind 16 gives angle (16 - 14) * 90 = 180; pixelX gains 1024 * 96 = 98304, which is 3 <<
        // 15.
        assertEquals(x + (3 << 15), me.pixelX);
        assertEquals(0, Level.sprites.size() - Level.spriteCount);
    }

    @Test
    public void aHardHitHurtsBothCarsAndShowsTheirHealth() {
        Car other = Level.entities[(RaceCanvas.playerIndex + 1) % 4];
        put(me, 400, 400);
        put(other, 412, 400);
        me.angle = me.heading = 180;
        me.speed = -300;
        other.speed = 0;
        other.stunTimer = 0;
        short hp = me.health, hp2 = other.health;
        Car.updateAllCars();
        // The hit is 300 / 12 = 25, above 10, so both lose 25 and go back two pixels apart from
        // their saved spots, to 398 and 414.
        assertEquals(hp - 25, me.health);
        assertEquals(hp2 - 25, other.health);
        assertEquals(16, me.hitFlash);
        assertTrue(other.tileX - me.tileX >= 12);
        assertTrue(me.nearOther);
    }

    @Test
    public void aWreckedPlayerStopsAndIsOutInTheResults() {
        Car.applyDamage(me, (short) 5000);
        assertEquals(0, me.health);
        assertEquals(0, me.maxSpeed);
        assertTrue(RaceCanvas.raceFinished);
        // applyDamage passes the car count as the place, four here.
        assertEquals(4, Level.playerPlace);
        ticks(60);
        assertSame(RaceCanvas.placeScript, RaceCanvas.activeScript);
        key(BACK);
        assertTrue(canvas.scoreText, canvas.scoreText.indexOf("4. " + GameAssets.getText((short) (-49 + me.kind)) + "\n \\r [" + GameAssets.getText((short) -51)) >= 0);
    }

    @Test
    public void onTheBridgeACarIsDrawnOverTheDeckAndUnderItBelow() {
        canvas.restart((byte) 4);
        me = RaceCanvas.playerCar;
        int ramp = -1;
        for (int i = 0; i < Level.tileMap.length - 1 && ramp < 0; i++) {
            if (Level.tileMap[i] == 20 && Level.tileMap[i + 1] == 24) {
                ramp = i;
            }
        }
        // With 32-pixel tiles, +16 is the middle of the found tile; one moveCar sets the car's
        // layer there.
        int x = Level.columnToPixel((short) ramp) + 16, y = Level.rowToPixel((short) ramp) + 16;
        put(me, x, y);
        Car.moveCar(me);
        me.angle = me.heading = 180;
        me.speed = -250;
        boolean over = false;
        // At -250 a tick moves 80000 units, about 2.4 pixels, so seven tiles take about 92 ticks.
        for (int t = 0; t < 100 && me.tileX < x + 7 * 32; t++) {
            Car.moveCar(me);
            if (Level.tileMap[Level.tileIndexAt(me.tileX, me.tileY)] == 21) {
                over |= me.layer == 1;
            }
        }
        assertTrue(over);
        assertEquals(0, me.layer);
        int middle = x + 3 * 32;
        // Heading 270 drives south under the middle: 40 ticks of 80000 units come to about 97
        // pixels, from y - 64 to past y + 32.
        put(me, middle, y - 64);
        Car.moveCar(me);
        me.angle = me.heading = 270;
        boolean under = true;
        for (int t = 0; t < 40; t++) {
            Car.moveCar(me);
            under &= me.layer == 0;
        }
        assertTrue(me.tileY > y + 32);
        assertTrue(under);
    }
}
