/*
 * Loads the game's images, its text table and its sound players, and keeps settings, best times
 * and three saved-game slots in RMS record stores. Every member is static, so each caller shares
 * one copy of the images, strings, players and tables. Settings and best times share one record,
 * read by loadSettings and written by saveSettings; saveRecord inserts a new time into a track's
 * three-entry table and then saves it. The saved-game slots live in a second store, written by
 * writeSavedGames and read by loadSlots. loadSounds must run before playTrack, stopAllTracks or
 * resetVolumes. playTrack lets at most one tracked player sound at a time, choosing by distance,
 * priority and a one-second gap.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class GameAssets {

    /**
     * Indexed as [mode][track][rank]: 2 modes, 10 tracks and 3 ranks, with rank 0 the fastest.
     * These are defaults that loadSettings overwrites, and each entry must stay in step with the
     * same index in recordTimes.
     */
    public static String[][][] recordNames =
    {{
        {"GECI", "DECI", "PREC"},
        {"KING", "LEAR", "DEAD"},
        {"GDM ", "INDA", "HOUS"},
        {"TEXS", "DRVR", "LAST"},
        {"EROL", "DIAH", "MCDO"},
        {"KILU", "KOLY", "KELT"},
        {"YOHO", "XOHO", "SOHO"},
        {"JAIM", "BDIM", "KRIM"},
        {"CAPT", "LOOK", "TOOK"},
        {"SNOW", "WHIT", "CSTL"}},

        {{"MICH", "VAIL", "DUAL"},
        {"LONG", "LIVE", "KING"},
        {"H H ", "YOYO", "HEHE"},
        {"VLRJ", "FAST", "DRVR"},
        {"GUUD", "CHES", "PLYR"},
        {"GILE", "STRT", "FGHT"},
        {"BGST", "MOJO", "HOUS"},
        {"JABA", "DABA", "DOOH"},
        {"ARIM", "BDUL", "JBAR"},
        {"EON ", "MEGA", "ZHUR"}}

    };
    /**
     * Same shape as recordNames and kept in ascending order by rank. Every default is 599999, so
     * any positive time below that qualifies until real times replace it.
     */
    public static int[][][] recordTimes = {
        {{599999, 599999, 599999},
        {599999, 599999, 599999},
        {599999, 599999, 599999},
        {599999, 599999, 599999},
        {599999, 599999, 599999},
        {599999, 599999, 599999},
        {599999, 599999, 599999},
        {599999, 599999, 599999},
        {599999, 599999, 599999},
        {599999, 599999, 599999}},

        {{599999, 599999, 599999},
        {599999, 599999, 599999},
        {599999, 599999, 599999},
        {599999, 599999, 599999},
        {599999, 599999, 599999},
        {599999, 599999, 599999},
        {599999, 599999, 599999},
        {599999, 599999, 599999},
        {599999, 599999, 599999},
        {599999, 599999, 599999}}};

    /**
     * Opened and closed again inside each settings call, so it is not held open between calls.
     */
    private static RecordStore recordStore;
    public static Image[] sprites;
    public static Image[] images;
    public static Image backgroundImage;
    public static Image iconImage;

    /**
     * Filled by loadStrings. getText reads it at code + 128, so code -128 maps to index 0.
     */
    private static String[] strings;
    public static byte searchCount = 0;
    /**
     * Reused by getHiscoreText, which clears it on each call.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    public static boolean musicEnabled = true;
    public static boolean soundEnabled = true;
    private static final byte TRACK_MENU = 0;
    private static final byte TRACK_GAME = 1;
    private static final byte TRACK_EXPLOSION = 13;
    private static final byte TRACK_BEEP1 = 10;
    private static final byte TRACK_BEEP2 = 11;
    /**
     * Holds -1 when no player is tracked as playing.
     */
    private static byte currentTrack = -1;
    private static Player[] players;
    /**
     * Two entries per track index: the even entry is the base volume level and the odd entry is a
     * priority that playTrack compares. For example, track 13 uses entries 26 and 27, so volume 70
     * and priority 20.
     */
    private static byte[] volumes = {
        60, 10,
        60, 10,
        60, 10,
        60, 10,
        60, 10, //nitro
        60, 16, //oil
        50, 12,
        50, 12,
        60, 16,
        70, 16,
        50, 16,
        60, 18,
        65, 19,
        70, 20,
    };
    /**
     * playerDistSq of the request that started currentTrack. Another request from the same
     * distance or closer may cut that track off.
     */
    private static int playingDistance = 0;
    private static String[] fileNames;

    /**
     * Fills seven of the ten image slots from resources and raises splashProgress to 55, 60 and
     * then 70 so the splash screen can show progress. The six sprite slots are allocated but left
     * empty.
     */
    public static final void loadImages(RaceCanvas canvas) throws IOException {
        images = new Image[10];
        images[0] = Image.createImage("/a1.png");
        images[1] = Image.createImage("/a2.png");
        RaceCanvas.splashProgress = 55;
        images[2] = Image.createImage("/a3.png");
        images[3] = Image.createImage("/a4.png");
        RaceCanvas.splashProgress = 60;
        images[4] = Image.createImage("/ups.png");
        images[5] = Image.createImage("/s.png");
        images[6] = Image.createImage("/s1.png");
        RaceCanvas.splashProgress = 70;
        sprites = new Image[6];
    }

    /**
     * Reads a count as an int, followed by that many UTF strings.
     */
    public static final void loadStrings() throws Exception {

        InputStream inputStream = new Object().getClass().getResourceAsStream("/lang.dat");
        DataInputStream dataInputStream =
                new DataInputStream(inputStream);

        int n = dataInputStream.readInt();
        GameAssets.strings =
                new String[n];

        for (short i = 0; i < n; ++i) {
            GameAssets.strings[i] = dataInputStream.readUTF();
        }
        dataInputStream.close();
    }

    /**
     * Codes 6 to 20 that are handled below return fixed English text. Any other code is a table
     * lookup offset by 128; for example, -45 reads strings[83].
     */
    public static final String getText(final short s) {
        // Code 110 returns the next of the game names found and advances the shared counter, so
        // each call yields a different line.
        if (s == 110) {
            final String s2 = RaceCanvas.gameNames[RaceCanvas.nextGameName];
            ++RaceCanvas.nextGameName;
            return s2;
        }
        // Code 10 joins the stored text at index 138 with the current searchCount, for example
        // "...3".
        if (s == 10) {
            return GameAssets.strings[s + 128] + GameAssets.searchCount;
        }
        if (s == 6) {
            return "MultiPlayer";
        }
        if (s == 7) {
            return "Host";
        }
        if (s == 8) {
            return "Join";
        }
        if (s == 9) {
            return "waiting 4 player";
        }
        if (s == 10) {
            return "looking 4 games";
        }
        if (s == 19) {
            return "Select track";
        }
        if (s == 16) {
            return "wating 4 otherplayer";
        }
        if (s == 20) {
            return "wait 4 connect";
        }

        // A code whose index falls outside the loaded table throws ArrayIndexOutOfBoundsException.
        return GameAssets.strings[s + 128];
    }

    /**
     * Reads record 1 of store "V2S". The fields are read in the same order serializeSettings
     * writes them; if the order differs, every later field is misread. Any exception is printed,
     * and fields read before the failure keep their new values.
     */
    public static final void loadSettings() {
        try {
            GameAssets.recordStore = RecordStore.openRecordStore("V2S", true);

            // On first run, the in-memory defaults are written so the read below always finds a
            // record. On an empty store addRecord returns id 1, because RMS ids start at 1.
            if (GameAssets.recordStore.getNumRecords() == 0) {
                byte[] arr1 =
                        serializeSettings();
                GameAssets.recordStore.addRecord(arr1, 0, arr1.length);
            }

            byte[] array =
                    GameAssets.recordStore.getRecord(1);
            ByteArrayInputStream byteArrayInputStream =
                    new ByteArrayInputStream(array);
            DataInputStream dataInputStream =
                    new DataInputStream(byteArrayInputStream);

            GameAssets.soundEnabled = dataInputStream.readBoolean();
            GameAssets.musicEnabled = dataInputStream.readBoolean();
            Car.autoAccelerate = dataInputStream.readBoolean();

            // 60 entries, each read as a time and then a name, looping over mode, then track, then
            // rank.
            for (int i = 0; i < 2; ++i) {
                for (int j = 0; j < 10; ++j) {
                    for (int k = 0; k < 3; ++k) {
                        GameAssets.recordTimes[i][j][k] = dataInputStream.readInt();
                        GameAssets.recordNames[i][j][k] = dataInputStream.readUTF();
                    }
                }
            }
            dataInputStream.close();
            byteArrayInputStream.close();
            GameAssets.recordStore.closeRecordStore();

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Layout: three booleans, then 60 pairs of an int time and a UTF name, looping over mode, then
     * track, then rank. toByteArray still returns the data after close, because closing a
     * ByteArrayOutputStream does not discard it.
     */
    public static final byte[] serializeSettings() throws IOException {

        ByteArrayOutputStream byteArrayOutputStream =
                new ByteArrayOutputStream();
        DataOutputStream dataOutputStream =
                new DataOutputStream(byteArrayOutputStream);

        dataOutputStream.writeBoolean(GameAssets.soundEnabled);
        dataOutputStream.writeBoolean(GameAssets.musicEnabled);
        dataOutputStream.writeBoolean(Car.autoAccelerate);

        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 10; ++j) {
                for (int k = 0; k < 3; ++k) {
                    dataOutputStream.writeInt(GameAssets.recordTimes[i][j][k]);
                    dataOutputStream.writeUTF(GameAssets.recordNames[i][j][k]);
                }
            }
        }
        dataOutputStream.close();
        byteArrayOutputStream.close();

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Overwrites record 1. It relies on loadSettings having created that record; otherwise
     * setRecord throws and the exception is only printed.
     */
    public static final void saveSettings() {
        try {
            GameAssets.recordStore = RecordStore.openRecordStore("V2S", true);
            byte[] arr =
                    serializeSettings();
            GameAssets.recordStore.setRecord(1, arr, 0, arr.length);
            GameAssets.recordStore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Compares only against the slowest entry, rank 2, and the test is strict. With times {30000,
     * 40000, 50000}, 45000 qualifies but 50000 does not, and zero or negative times never qualify.
     */
    public static final boolean isQualified(final byte mode, final byte track, final int time) {
        return time > 0 && time < GameAssets.recordTimes[mode][track][2];
    }

    /**
     * Puts the time at the first rank it beats, moves the slower entries down one place and drops
     * the old rank 2. With {30000, 40000, 50000} and 35000, i is 1, rank 2 takes 40000 and the
     * table becomes {30000, 35000, 40000}. Settings are saved only when an insert happens.
     */
    public static final void saveRecord(final byte mode, final byte track, final int time, final String s) {
        for (int i = 0; i < 3; ++i) {
            if (time < GameAssets.recordTimes[mode][track][i]) {
                // shift the slower entries down one place
                for (byte b3 = 2; b3 > i; --b3) {
                    GameAssets.recordTimes[mode][track][b3] = GameAssets.recordTimes[mode][track][b3 - 1];
                    GameAssets.recordNames[mode][track][b3] = GameAssets.recordNames[mode][track][b3 - 1];
                }
                GameAssets.recordTimes[mode][track][i] = time;
                GameAssets.recordNames[mode][track][i] = s;
                saveSettings();

                return;
            }
        }
    }

    /**
     * Builds both modes' tables for one track. Mode 0 comes under the heading from text code -45
     * and mode 1 under code -44. Each line puts the two-character markers backslash-l and
     * backslash-r before the name and the formatted time. The result is a new String, so later
     * reuse of the buffer does not change it.
     */
    public static final String getHiscoreText(final int track) {
        GameAssets.textBuffer.delete(0, GameAssets.textBuffer.length());
        GameAssets.textBuffer.append("\\l");
        GameAssets.textBuffer.append(getText((short) -45));
        GameAssets.textBuffer.append("\n");

        for (int i = 0; i < 3; ++i) {
            GameAssets.textBuffer.append("\\l");
            GameAssets.textBuffer.append(GameAssets.recordNames[0][track][i]);
            GameAssets.textBuffer.append("\\r");
            GameAssets.textBuffer.append(RaceCanvas.formatTime(GameAssets.recordTimes[0][track][i]));
            GameAssets.textBuffer.append("\n");
        }
        GameAssets.textBuffer.append("\\l");
        GameAssets.textBuffer.append(getText((short) -44));
        GameAssets.textBuffer.append("\n");

        for (int i = 0; i < 3; ++i) {
            GameAssets.textBuffer.append("\\l");
            GameAssets.textBuffer.append(GameAssets.recordNames[1][track][i]);
            GameAssets.textBuffer.append("\\r");
            GameAssets.textBuffer.append(RaceCanvas.formatTime(GameAssets.recordTimes[1][track][i]));
            GameAssets.textBuffer.append("\n");
        }

        return GameAssets.textBuffer.toString();
    }

    /**
     * Clears a slot to the name "____", zero values and track 1, then rewrites all three slots to
     * the store.
     */
    public static final void resetSlot(final byte slot) {
        Car.slotNames[slot] = "";
        for (int i = 0; i < 4; ++i) {
            Car.slotNames[slot] = Car.slotNames[slot] + "_";
        }
        Car.startCredits[slot] = 0;
        Car.startHealth[slot] = 0;
        Car.startMaxHealth[slot] = 0;
        Car.startUpgrades[slot][0] = 0;
        Car.startUpgrades[slot][1] = 0;
        Car.slotTracks[slot] = 1;

        writeSavedGames();
    }

    /**
     * Copies the car's health, max health and two upgrades, the global totalScore as credits and
     * the current track number into the slot, then writes all three slots.
     */
    public static final void saveSlot(final Car car, final byte slot) throws Exception {
        Car.startCredits[slot] = Car.totalScore;
        Car.startHealth[slot] = car.health;
        Car.startMaxHealth[slot] = car.maxHealth;
        Car.startUpgrades[slot][0] = car.upgrades[0];
        Car.startUpgrades[slot][1] = car.upgrades[1];
        Car.slotTracks[slot] = Level.trackNumber;

        writeSavedGames();
    }

    /**
     * Keeps all three slots in record 1 of store "V2G". For each slot it writes a UTF name, three
     * shorts and three bytes; writeShort and writeByte keep only the low 16 and 8 bits. Any
     * failure is ignored without notice.
     */
    public static final void writeSavedGames() {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("V2G", true);

            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < 3; ++i) {
                dataOutputStream.writeUTF(Car.slotNames[i]);
                dataOutputStream.writeShort(Car.startCredits[i]);
                dataOutputStream.writeShort(Car.startHealth[i]);
                dataOutputStream.writeShort(Car.startMaxHealth[i]);
                dataOutputStream.writeByte(Car.startUpgrades[i][0]);
                dataOutputStream.writeByte(Car.startUpgrades[i][1]);
                dataOutputStream.writeByte(Car.slotTracks[i]);
            }

            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // The first write adds the record, which gets id 1; later writes replace it.
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
            }

            dataOutputStream.close();
            byteArrayOutputStream.close();
            openRecordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * If the store is empty the Car slot arrays are left as they are. The read order must match
     * writeSavedGames.
     */
    public static final void loadSlots() throws Exception {
        final RecordStore openRecordStore = RecordStore.openRecordStore("V2G", true);

        if (openRecordStore.getNumRecords() > 0) {
            final byte[] record = openRecordStore.getRecord(1);

            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

            for (int i = 0; i < 3; ++i) {
                Car.slotNames[i] = dataInputStream.readUTF();
                Car.startCredits[i] = dataInputStream.readShort();
                Car.startHealth[i] = dataInputStream.readShort();
                Car.startMaxHealth[i] = dataInputStream.readShort();
                Car.startUpgrades[i][0] = dataInputStream.readByte();
                Car.startUpgrades[i][1] = dataInputStream.readByte();
                Car.slotTracks[i] = dataInputStream.readByte();
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        openRecordStore.closeRecordStore();
    }

    /**
     * Indices 0, 1, 7, 8 and 9 are MIDI music; the rest are AMR effects. The same indices are used
     * for players and volumes.
     */
    private static final void initSoundFileNames() {
        fileNames = new String[14];
        fileNames[0] = "Vaillant2_-_Music_More.mid";
        fileNames[1] = "Vaillant2_-_Music_Theme.mid";
        fileNames[7] = "Vaillant2_-_Music_ThemeP1.mid";
        fileNames[8] = "Vaillant2_-_Music_ThemeP2.mid";
        fileNames[9] = "Vaillant2_-_Music_ThemeP3.mid";
        fileNames[2] = "SFX_Bonus_Repair.amr";
        fileNames[10] = "SFX_Road_Beep_1.amr";
        fileNames[11] = "SFX_Road_Beep_2.amr";
        fileNames[3] = "SFX_Road_Gravel.amr";
        fileNames[4] = "SFX_Road_Nitro.amr";
        fileNames[5] = "SFX_Road_Oil.amr";
        fileNames[12] = "SFX_Vehicle_Crash_1.amr";
        fileNames[6] = "SFX_Vehicle_Crash_2.amr";
        fileNames[13] = "SFX_Vehicle_Explosion.amr";
    }

    /**
     * Builds one realized and prefetched player per file, so a later start() has less to load. An
     * exception stops the loop, which leaves the later players null and skips resetVolumes, and
     * then it is printed.
     */
    public static final void loadSounds(RaceCanvas canvas) {
        System.out.println("Sounds start Loaded");
        try {
            initSoundFileNames();
            Object ob = new Object();
            int k = 0;
            String strs[] = {"audio/midi", "audio/amr"};

            InputStream in;
            Player ply;
            GameAssets.players = new Player[14];
            for (int i = 0; i < GameAssets.players.length; i++) {
                // Progress runs from 10 up to 10 + 40*13/14 = 47; for example, i = 7 gives 10 +
                // 280/14 = 30.
                RaceCanvas.splashProgress = (byte) (10 + (40 * i) / GameAssets.players.length);
                // Repaints are forced only at i = 0, 1, 5 and 10, so the splash screen updates
                // while the blocking loads run.
                if (i == TRACK_MENU || i == TRACK_GAME || (i % 5) == 0) {
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                if (i == TRACK_MENU || i == TRACK_GAME || i == 7 || i == 8 || i == 9) {
                    k = 0;
                    in = ob.getClass().getResourceAsStream("/" + fileNames[i]);
                } else {
                    k = 1;
                    in = ob.getClass().getResourceAsStream("/" + fileNames[i]);
                }
                ply = Manager.createPlayer(in, strs[k]);
                GameAssets.players[i] = ply;
                ply.realize();
                ply.prefetch();
                // A loop count of 1 plays each sound once.
                ply.setLoopCount(1);

                if (i == TRACK_MENU || i == TRACK_GAME || i == 7 || i == 8 || i == 9) {
                    // Only the music players report events to the canvas.
                    ply.addPlayerListener(canvas);
                }
            }
            resetVolumes();

        } catch (Exception ex) {
            System.out.println("Sounds not Loaded");
            ex.printStackTrace();
        }
    }

    /**
     * Starts the sound at index num, or a random tune when num is TRACK_MENU. Disabled music or
     * sound, a player that failed to load, or a car at playerDistSq 6400 or more produce nothing.
     * Exceptions are swallowed.
     */
    public static final void playTrack(Car car, byte num) {
        if (players[num] == null) {
            return;
        }

        Random ran = new Random(System.currentTimeMillis());
        boolean isMusic = false;
        // With no car the distance stays 0, so the sound plays at full base volume and counts as
        // the nearest request.
        int volume = volumes[num * 2];
        VolumeControl vc = (VolumeControl) players[num].getControl("javax.microedition.media.control.VolumeControl");
        if (num == TRACK_GAME || num == TRACK_MENU || num == 7 || num == 8 || num == 9) {
            isMusic = true;
        }

        int prevDist = 0;
        if (car != null) {
            // Effects from a car whose health is zero or below are dropped, except the explosion,
            // which must still play for that car.
            if (car.health <= 0 && num != TRACK_EXPLOSION) {
                return;
            }
            prevDist = car.playerDistSq;
        }

        try {
            if ((isMusic && GameAssets.musicEnabled)
                    || (!isMusic && GameAssets.soundEnabled)) {
                if (prevDist < 6400) {
                    if (!isMusic && num != TRACK_BEEP1 && num != TRACK_BEEP2) {
                        // effects get quieter with distance, down to a minimum level
                        vc = (VolumeControl) players[num].getControl("javax.microedition.media.control.VolumeControl");
                        // For example, base 60 at distance 3200 gives 60*3200/6400 = 30. At
                        // distance 6000 it gives 3, which is raised to 15. The two beeps keep
                        // their base volume.
                        volume = volumes[num * 2] * Math.abs(6400 - prevDist) / 6400;
                        if (volume < 15) {
                            volume = 15;
                        }
                    }

                    // Draws 0 to 4, keeps 0 and 1, and maps 2, 3 and 4 to tracks 7, 8 and 9. It
                    // redraws while the result matches the current track, up to six draws, after
                    // which a repeat is accepted.
                    if (isMusic && (num == TRACK_MENU)) {
                        // pick a random tune, trying to avoid the one already playing
                        byte track;
                        byte i = 0;
                        do {
                            track = (byte) (Math.abs(ran.nextInt()) % 5);
                            if (track == TRACK_MENU || track == TRACK_GAME) {
                                num = track;
                            } else {
                                num = (byte) (track + 5);
                            }
                            i++;
                        } while (num == currentTrack && i <= 5);
                        vc = (VolumeControl) players[num].getControl("javax.microedition.media.control.VolumeControl");
                        volume = volumes[num * 2];
                    }


                    // Clearing the time lets the explosion pass the one-second gap check below.
                    if (num == TRACK_EXPLOSION) {
                        lastStartTime = 0;
                    }

                    long time = System.currentTimeMillis();
                    // A playing track is cut off only when the request is at the same distance or
                    // closer, or has at least its priority, or is the explosion, and when more
                    // than 1000 ms have passed since the last start, unless track 4 replaces beep
                    // 2. Otherwise the request is dropped.
                    if (currentTrack != -1 && players[currentTrack].getState() == Player.STARTED) {
                        if ((prevDist <= playingDistance || volumes[currentTrack * 2 + 1] <= volumes[num * 2 + 1] || num == TRACK_EXPLOSION)
                                && (time > (lastStartTime + 1000)
                                || (currentTrack == TRACK_BEEP2 && num == 4))) {
                            players[currentTrack].stop();
                            // In MMAPI a negative media time is clipped to zero, so this rewinds
                            // the player to its start.
                            players[currentTrack].setMediaTime(-1);
                            vc.setLevel(volume);
                            players[num].start();
                            currentTrack = num;
                            playingDistance = prevDist;
                            lastStartTime = time;
                        }
                    } else {
                        vc.setLevel(volume);
                        players[num].setMediaTime(-1);
                        players[num].start();
                        currentTrack = num;
                        playingDistance = prevDist;
                        lastStartTime = time;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shared by playTrack's one-second gap and stopAllTracks, which clears it.
     */
    public static long lastStartTime = 0;

    /**
     * Players at indices below 5 fade one level every 10 ms, so a level of 60 blocks for about 600
     * ms, and then get their base volume back. Players from index 5 up stop at once. Exceptions
     * are swallowed.
     */
    public static final void stopAllTracks() {
        try {
            lastStartTime = 0;
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null && players[i].getState() == Player.STARTED) {
                    if (i < 5) {
                        VolumeControl vc = (VolumeControl) players[i].getControl("javax.microedition.media.control.VolumeControl");
                        while (vc.getLevel() > 0) {
                            vc.setLevel(vc.getLevel() - 1);
                            Thread.sleep(10);
                        }
                        players[i].stop();
                        players[i].setMediaTime(-1);
                        vc.setLevel(volumes[i * 2]);
                    } else {
                        players[i].stop();
                        players[i].setMediaTime(-1);
                    }
                }
            }
            currentTrack = -1;
            playingDistance = 0;
        } catch (Exception ex) {
        }
    }

    /**
     * Sets every player to its base level. A null player throws, which ends the loop, and the
     * exception is printed.
     */
    public static final void resetVolumes() {
        try {
            VolumeControl vc;
            for (int i = 0; i < players.length; i++) {
                vc = (VolumeControl) players[i].getControl("javax.microedition.media.control.VolumeControl");
                vc.setLevel(volumes[2 * i]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
