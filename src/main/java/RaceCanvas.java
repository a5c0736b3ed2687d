/*
 * A full-screen canvas that runs a racing game in three modes kept in gameMode: loading screens
 * (2), the race (1) and byte-scripted menus (3). run() does one tick for the current mode. In race
 * mode it moves timers, cars and the camera; in loading mode it takes one loading step; in menu
 * mode it auto-scrolls text. paint() draws the matching screen and then queues run() again through
 * callSerially, so once startGame calls run() the two alternate on the display thread. A menu is a
 * script of four-byte rows; the key handlers move activeRow and call handleAction, which finds the
 * next action in actionTransitions, runs that action's side effects and loads its script. Nearly
 * all state is static and shared with Car, Level, GameAssets and the network link classes, and in
 * two-phone play several transitions also send a message to the peer.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Runnable lets paint() queue run() with callSerially; PlayerListener lets playerUpdate start
 * music track 0 again when a track reaches its end.
 */
public final class RaceCanvas extends FullCanvas implements Runnable,
        PlayerListener {
    public static Car remoteCar;
    /**
     * Set to 10 on the tick that finishRace runs; action 5 reads it to decide which role message
     * to send in two-phone play, then clears it to 0.
     */
    public static byte pendingAction = 0;
    /**
     * Replaced by a new link object in actions 26 (host) and 27 (join); its serverMode flag
     * decides which phone drives the countdown and which messages are sent.
     */
    public static BluetoothLink netSession;
    public static L2capLinkThread netLink;
    /**
     * Set by setLink once the link thread has started. Cleared when either phone leaves a
     * two-phone race, which makes later transitions behave as single player.
     */
    public static boolean multiplayer = false;
    public static String[] gameNames = null;
    /**
     * discoveryFinished joins a game when this is above 0 and goes back otherwise.
     */
    public static byte gamesFound = 0;
    public static byte nextGameName = 0;
    public static boolean verbose = false;
    /**
     * Substituted for %0 to %3 in help text -114 by formatString.
     */
    public static final String[] directionKeys = {"2", "8", "4", "6"};
    /**
     * Taken from Level.carCount once, in the constructor; the HUD and the camera follow
     * Level.entities[playerIndex].
     */
    public static byte playerIndex;
    /**
     * Set by initLayout. Until it is set, showNotify does not pause a race.
     */
    boolean hasBeenShown = false;
    public byte drawCursor = 0;
    public static int elapsedTicks;
    public static int blackColor;
    public static int whiteColor;
    public static int accentColor;
    /**
     * These initializers run while blackColor and whiteColor are still 0, so all four colors start
     * as 0; the constructor assigns the real values.
     */
    public static int textColor = whiteColor;
    public static int highlightColor = blackColor;
    public static int shadowColor = blackColor;
    public static int selectColor = whiteColor;
    public static int stripeCount;
    public static int stripeHeight;
    public static int gaugeColor = 65280;
    /**
     * Pixel spacings used throughout the menu layout: lineGap below soft-key text, padding between
     * rows, iconPadding around gauge images.
     */
    public byte lineGap = 1;
    public byte padding = 2;
    public byte iconPadding = 5;
    protected int titleHeight;
    protected int lineHeight;
    protected int visibleRows;
    /**
     * Index of the first script row drawn by drawMenuScreen, kept so that activeRow stays in view.
     */
    protected int scrollOffset;
    protected int listLeft;
    protected int rightMargin;
    protected int listTop;
    protected int listWidth;
    protected int listHeight;
    protected int footerHeight;
    protected int headerTop;
    protected int footerTop;
    protected int screenRight;
    protected int softkeyBarHeight;
    protected int scrollBarX;
    protected int scrollBarWidth;
    protected int scrollThumbX;
    protected int thumbY;
    protected int thumbSize;
    protected int thumbLength;
    /**
     * Full height in pixels of the wrapped text in a text box, measured once per text by
     * drawMenuItem; scrollRowsDown stops at this bound.
     */
    protected int pendingScroll;
    /**
     * Number of whole font lines that fit in the current text box, set by drawMenuItem.
     */
    protected int visibleLines;
    /**
     * Pixel offset into the text box; it moves one font height per scroll step and returns to 0
     * whenever new text is built.
     */
    protected int textScroll;
    protected int textWidth;
    /**
     * Save slot index used to index every Car slot array; on the slot screen it follows activeRow.
     */
    public static byte selectedSlot;
    /**
     * The name-entry grid covers character codes from minChar up to but not including maxChar,
     * which is 28 codes. Code 91 is drawn as a space and code 92 as '<', and action 24 treats them
     * as space and delete.
     */
    protected int minChar = 'A';
    protected int maxChar = ']';
    /**
     * Character code of the highlighted grid cell.
     */
    protected int charCursor = 0;
    /**
     * Holds the number of grid columns, not a pixel width. drawList recomputes it every paint and
     * the cursor moves by it when going up or down.
     */
    protected int cellWidth = 0;
    protected int viewRows = 0;
    protected int maxCharWidth = 0;
    protected int charHeight = 0;
    /**
     * First grid row shown. Cursor moves change it by one when the cursor leaves the view.
     */
    protected int topIndex = 0;
    protected int totalRows = 0;
    protected int cellPadY = 0;
    protected int cellPadX = 0;
    /**
     * The four name characters being edited; '_' marks an empty position that action 24 may fill.
     */
    protected char[] inputChars = new char[4];
    /**
     * Next position to fill, from 0 to 4; 4 means the name is full.
     */
    protected byte inputPos = 0;
    protected short valueWidth = 0;
    /**
     * Left edges of the three shop gauges, written by drawGauges. The price row (text -63) reads
     * them, so in shopScript the gauge row comes before the price row.
     */
    protected short[] columnX = {0, 0, 0};
    /**
     * -128 means no overlay. Any other value is a text id drawn alone in place of the menu rows.
     * loadScript clears it.
     */
    protected byte overlayCode = -128;
    /**
     * While nonzero, drawHud shows the last lap time and the final-lap banner; run sets it back to
     * 0 more than 5 seconds after its value.
     */
    public static long lapTimer = 0L;
    /**
     * Race clock origin. During the countdown run holds it at the current time, and after a pause
     * it is pushed forward by the time spent paused.
     */
    public static long raceStartTime = 0L;
    /**
     * Nonzero freezes the HUD clock at this moment: concludeRace sets it and restart clears it.
     */
    public static long pauseTime = 0L;
    /**
     * Set by setMode(3) when a menu opens. The next race tick shifts all timers by the time since
     * then and clears it.
     */
    public static long pauseStart = 0L;
    public static long lastSecondMark = 0L;
    public static byte secondTicks = 0;
    /**
     * Menu-mode painting is skipped while this is true; key handlers and layout code set it back
     * to false.
     */
    public static boolean repaintPending = false;
    /**
     * Time of the last key press; holding a key for more than 500 ms makes run keep scrolling
     * text.
     */
    public long lastKeyTime = 0L;
    /**
     * run and paint do nothing until startGame sets this.
     */
    protected static boolean running = false;
    /**
     * Indexed [current action][choice]. Choice 0 is the confirm path, 1 the back path, and choice
     * 2 comes from finishRace, which action 6 maps to 8. When an entry lists several targets,
     * activeRow picks one: on the main menu, row 1 under [0][0] leads to 25, the multiplayer menu.
     * An empty entry makes handleAction return without a change.
     */
    public static final byte[][][] actionTransitions = {{{2, 25, 17, 18, 22, 23}, {1}}, {new byte[0], new byte[0]}, {{3}, {0}}, {{16}, {13}}, {{5}, {0}}, {{6}, new byte[0]}, {{7}, {7}, {8}}, {{6, 5, 19, 20, 21, 0}, {6}}, {{10}, {9}}, {{5}, {11}}, {{12}, {0}}, {{0}, new byte[0]}, {{15}, {13}}, {{14}, {4}}, {new byte[0], new byte[0]}, {{0}, new byte[0]}, {{24}, {4}}, {{0}, new byte[0]}, {{19, 20, 21}, {0}}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {{0}, new byte[0]}, {{0}, new byte[0]}, {new byte[0], new byte[0]}, {{-1, 26, 27}, {0}}, {{28}, {0}}, {{29}, {0}}, {{5}, {0}}, {{5}, {0}}};
    // Each script row takes 4 bytes: text id, row type, extra value, current value
    public byte[] waitScript = {16, 3, 0, 0};
    public byte[] hostScript = {20, 3, 0, 0};
    public byte[] joinScript = {20, 3, 0, 0};
    /**
     * Row 1 cycles a value from 0 to 9 between text ids -97 and -88. Byte 7 holds that value;
     * action 5 reads it as the track minus 1, and restartOnTrack writes it.
     */
    public byte[] trackChoiceScript = {19, 3, 0, 0, -97, 2, -88, 0};
    public byte[] multiplayerMenuScript = {6, 3, 0, 0, 7, 1, 0, 0, 8, 1, 0, 0};
    /**
     * Six selectable rows. Each row's position, not its text id, picks its target in
     * actionTransitions[0][0]: 2, 25, 17, 18, 22 or 23.
     */
    public static byte[] mainMenuScript = {-111, 1, 0, 0, 6, 1, 0, 0, -110, 1, 0, 0, -109, 1, 0, 0, -108, 1, 0, 0, -107, 1, 0, 0};
    /**
     * All three rows use text id -43. drawRowValue uses the row index as the slot number, and up
     * and down copy activeRow into selectedSlot.
     */
    public static byte[] slotSelectScript = {-43, 1, 0, 0, -43, 1, 0, 0, -43, 1, 0, 0};
    public static byte[] trackIntroScript = {-87, 4, 0, 0};
    /**
     * Pause rows map in order to actions 6, 5, 19, 20, 21 and 0 through actionTransitions[7][0].
     */
    public static byte[] pauseScript = {-103, 1, 0, 0, -69, 1, 0, 0, -102, 1, 0, 0, -101, 1, 0, 0, -100, 1, 0, 0, -112, 1, 0, 0};
    public static byte[] placeScript = {-76, 4, 0, 0};
    public static byte[] resultsScript = {-73, 4, 0, 0};
    /**
     * Row 1 draws gauge image 4; its byte 7 is the highlighted gauge as -67 plus 0 to 2. Row 2
     * shows the prices. Row 3 is the chooser that cycles 0 to 2 and writes -67 plus its value back
     * to byte 7.
     */
    public static byte[] shopScript = {-64, 3, 0, 0, -128, 5, 4, -67, -63, 3, 0, 0, -67, 2, -65, 0};
    public static byte[] outroScript = {-113, 4, 0, 0};
    /**
     * A static title row, a type-8 row showing inputChars (text -61), and a type-7 character grid.
     */
    public static byte[] nameEntryScript = {-60, 3, 0, 0, -61, 8, 0, 0, -128, 7, 0, 0};
    /**
     * Row 0 cycles a table from 0 to 9; byte 7 mirrors -97 plus that value and is the text id the
     * type-4 row below displays.
     */
    public static byte[] hiscoreScript = {-97, 2, -88, 0, -110, 4, 0, -97};
    public static byte[] optionsScript = {-102, 1, 0, 0, -101, 1, 0, 0, -100, 1, 0, 0};
    public static byte[] helpScript = {-114, 4, 0, 0};
    public static byte[] aboutScript = {-115, 4, 0, 0};
    /**
     * Soft key text ids for each action, left then right; an empty entry draws no soft key bar.
     * This table must have one entry per action id, like actionTransitions.
     */
    public static final byte[][] menuLabels = {{-126, -116}, new byte[0], {-126, -119}, new byte[0], {-127, -119}, new byte[0], new byte[0], {-126, -119}, new byte[0], {-122, -121}, {-125, -119}, {-125, -128}, new byte[0], {-118, -120}, new byte[0], {-125, -128}, {-126, -120}, {-125, -128}, {-126, -119}, new byte[0], new byte[0], new byte[0], {-125, -128}, {-125, -128}, new byte[0], {-126, -119}, {-128, -119}, {-128, -119}, {-126, -119}, {-128, -119}};
    /**
     * handleAction records the action it leaves here. Actions 14, 19, 20, 21 and 24 copy it back
     * into currentAction, so the screen stays and no script reloads.
     */
    public static byte previousAction;
    public static byte currentAction;
    public static byte[] activeScript;
    /**
     * The game action for negative key codes, or else the raw key code, cut to a byte. keyReleased
     * sets it to 0, and run reads it for held-key text scrolling.
     */
    public static byte lastKeyCode;
    /**
     * A row index, not a byte offset; the row's bytes start at activeRow << 2.
     */
    public static byte activeRow = 0;
    public boolean hasNextTrack;
    public static long frameSleep = 0L;
    /**
     * Counts ticks in loading mode; run does its loading work at fixed counts and paint times the
     * logo effects by it.
     */
    public short splashStep = 0;
    // 1 = race, 2 = loading screens, 3 = menus
    public static byte gameMode = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * updateCamera recomputes both edges each tick, so these initial values are not used for
     * drawing.
     */
    public static int cameraRight = cameraX + screenWidth;
    public static int cameraBottom = cameraX + screenHeight;
    public static byte remoteTrack = 1;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int centerX;
    private Game game;
    public static Font monoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font defaultFont;
    public static Font bodyFont;
    public static Car playerCar;
    String textCache = null;
    String scoreText = null;
    /**
     * An eighth of the screen: the distance the camera looks ahead along the camera angle.
     */
    public static short marginX;
    public static short marginY;
    /**
     * Half the screen, so that with no lead the followed car sits in the center.
     */
    public static short cameraOffsetX = (short) (screenWidth >> 1);
    public static short cameraOffsetY = (short) (screenHeight >> 1);
    public static boolean raceFinished = false;
    /**
     * Ticks between concludeRace and finishRace: 50.
     */
    short finishDelay = 0;
    /**
     * Holds the player's car from concludeRace to finishRace while playerCar is null, so key
     * handling and isSpeeding leave it alone.
     */
    public static Car pendingCar;
    /**
     * lastAction and lastMenuIndex record the action and choice of the latest transition; setMode
     * uses them to decide what to tell the peer.
     */
    public static int lastAction;
    public static int lastMenuIndex;
    /**
     * True from restart until the first accelerate key. Only that first press can trigger the
     * countdown stun in handleRaceKey.
     */
    boolean countdownActive;
    public static byte glyphWidth;
    public static byte glyphHeight;
    public static byte hudLineHeight;
    public static byte glyphSpacing;
    public static byte hudGap;
    public static byte iconSize;
    public static byte tinyGap;
    /**
     * Toggled with the '#' key (code 35) during a race.
     */
    public static boolean showHud = true;
    /**
     * Reused for every HUD string so each frame does not allocate a new buffer.
     */
    public static StringBuffer hudBuffer = new StringBuffer();
    public byte frameBudget = 10;
    /**
     * The first menu paint starts music track 1 and clears this; before then, setMode(3) does not
     * restart track 0.
     */
    public static boolean firstPaintPending = true;
    /**
     * scrollTicks and scrollStep drive the outro scroller: scrollStep is an eighth of the outro
     * image height and is used as margin, and scrollTicks is the pixel scroll, rising by one each
     * frame.
     */
    private static int scrollTicks;
    private static int scrollStep;
    /**
     * flashScreen counts this down to -1 and paints white on even values.
     */
    public static byte fadeTicks = -1;
    /**
     * updateCamera moves currentScroll one step per tick toward targetScroll, which adds to the
     * camera's look-ahead.
     */
    public byte targetScroll = 0;
    public byte currentScroll = 0;
    /**
     * Set to 54 by restart and counted down one per tick; drawStartLights turns it into five
     * lights and beeps.
     */
    public static byte countdown = 0;
    /**
     * Time sampled at the start of each run tick; all race timing uses it.
     */
    public static long nowMillis = 0L;
    /**
     * Percent of the loading bar to fill, 0 to 100.
     */
    public static byte splashProgress;
    public byte keyRepeat = 10;
    /**
     * Loaded lazily by the loading and menu screens; drawOutro clears it when the outro image
     * loads.
     */
    static Image titleImage = null;
    long drawCounter;
    /**
     * Sideways scroll of a selected label that is wider than the list. Starting at -10 gives a
     * pause before it moves, and scrollPage counts frames held at the far end.
     */
    public static int textScrollOffset = 0;
    public static int scrollPage = 0;
    /**
     * Set while a transition is being sent to, or came from, the other phone, so the same message
     * is not sent back; setMode clears it again.
     */
    public static byte resumeFlag = 0;
    /**
     * Set by restartOnTrack; the next menu tick clears it and calls handleAction(0).
     */
    public boolean restartPendingFlag = false;

    /**
     * Takes the canvas size and derives the camera offsets, margins, fonts and menu colors. No
     * layout that needs loaded assets happens here; initLayout does that later.
     */
    public RaceCanvas(Game midlet) {
        game = midlet;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        centerX = canvasWidth >> 1;
        screenHeight = canvasHeight;
        screenWidth = canvasWidth;
        marginX = (short) (screenWidth >> 3);
        marginY = (short) (screenHeight >> 3);
        cameraOffsetX = (short) (screenWidth >> 1);
        cameraOffsetY = (short) (screenHeight >> 1);
        // The HUD and the camera follow the car at index carCount in Level.entities.
        playerIndex = Level.carCount;
        defaultFont = Font.getDefaultFont();
        bodyFont = Font.getFont(defaultFont.getFace(), Font.STYLE_BOLD, defaultFont.getSize());
        // Row height is the bold font plus 2 px, for example 17 for a 15-px font.
        lineHeight = bodyFont.getHeight() + 2;
        scrollBarWidth = padding * 4;
        // iconSize is the speedometer needle length (a sixth of the width) and tinyGap the inset
        // of its pivot.
        iconSize = (byte) (canvasWidth / 6);
        tinyGap = (byte) (canvasWidth / 64);
        elapsedTicks = 0;
        blackColor = 0;
        whiteColor = 0x00ffffff;
        // white
        accentColor = 0x00997700;
        // orange
        shadowColor = textColor = whiteColor;
        selectColor = highlightColor = shadowColor = blackColor;
        selectColor = textColor;
    }

    /**
     * Called at loading step 206, after fonts and images exist. It computes the fixed menu
     * geometry. For a 208-px screen with a 15-px bold font, the soft-key bar is 16 px, footerTop
     * is 192 and listHeight is 208 - 16 - 40 - 4 + 1 = 149; footerHeight is the space left above
     * the list for the title.
     */
    public final void initLayout() {
        headerTop = 0;
        softkeyBarHeight = bodyFont.getHeight() + lineGap;
        footerTop = canvasHeight - softkeyBarHeight;
        screenRight = canvasWidth;
        footerHeight = 40;
        listLeft = 4;
        rightMargin = 4;
        listWidth = canvasWidth - listLeft - rightMargin;
        listHeight = canvasHeight - softkeyBarHeight - footerHeight - (padding << 1) + 1;
        scrollBarX = canvasWidth - rightMargin - scrollBarWidth;
        thumbSize = scrollBarWidth - 2;
        scrollThumbX = scrollBarX + 1;
        textWidth = listWidth - scrollBarWidth - (padding << 1);
        cellPadY = 2;
        cellPadX = 2;
        // Must run after bodyFont is set, because measureMaxCharWidth measures every grid
        // character in that font.
        maxCharWidth = measureMaxCharWidth();
        charHeight = bodyFont.getHeight();
        charCursor = minChar;
        hasBeenShown = true;
        repaintPending = false;
    }

    /**
     * Starts the tick loop. run() runs once here, its repaint leads to paint(), and paint queues
     * run() again, so loading mode 2 begins at step 0.
     */
    public final void startGame() {
        running = true;
        setMode((byte) 2);
        splashStep = 0;
        run();
    }

    /**
     * Loads the track and places the camera before the first frame. Each car is moved once so its
     * position is set, then timers are cleared and a 54-tick countdown starts. A client phone also
     * sends the chosen track to the peer.
     */
    public final void restart(byte trackSelection) {
        Level.loadLevel(trackSelection, this);
        updateCamera(Car.cameraAngle);
        for (byte carIdx = 0; carIdx < Level.entityCount; ++carIdx) {
            Car.moveCar(Level.entities[carIdx]);
        }
        pauseStart = 0L;
        raceStartTime = nowMillis;
        pauseTime = 0L;
        lapTimer = 0L;
        countdown = 54;
        countdownActive = true;
        Car.throttleOn = false;
        Car.heldKeys = 0;
        raceFinished = false;
        if (multiplayer && !netSession.serverMode) {
            System.out.println("                             PRITISK RESTARTA");
            netLink.sendRestart(trackSelection);
        }
    }

    /**
     * Runs finishDelay ticks after the player finishes. It gives the car back to playerCar,
     * updates each car's tuning, and takes choice 2 from race action 6 to action 8.
     */
    public final void finishRace() {
        playerCar = pendingCar;
        for (byte carIdx = 0; carIdx < Level.entityCount; ++carIdx) {
            Car.updateTuning(Level.entities[carIdx]);
        }
        handleAction(2);
    }

    /**
     * pauseTime is set on every call so the HUD clock stops. Only the first call of a race records
     * the place, starts the 50-tick finish delay, halves the top speed (for example 200 becomes
     * 100) and moves the car to pendingCar.
     */
    public final void concludeRace(byte place) {
        pauseTime = nowMillis;
        if (!raceFinished) {
            Level.playerPlace = place;
            raceFinished = true;
            finishDelay = 50;
            playerCar.maxSpeed = (short) (playerCar.maxSpeed >> 1);
            playerCar.steerTarget = playerCar.maxSpeed;
            pendingCar = playerCar;
            playerCar = null;
        }
    }

    /**
     * The first call returns row 0 at once, because row equals startRow. If row 0 is static text
     * (type 3), a search from row 1 finds the first selectable row. For waitScript, whose only row
     * is type 3, the search wraps back to 0 and stops there.
     */
    public final void loadScript(byte[] script) {
        activeScript = script;
        overlayCode = (byte) -128;
        textCache = null;
        activeRow = nextSelectableForward((byte) 0, (byte) 0, activeScript);
        if (activeScript[activeRow + 1] == 3) {
            activeRow = nextSelectableForward((byte) 0, (byte) 1, activeScript);
        }
        scrollOffset = 0;
    }

    public final void loadMainMenu() {
        currentAction = 0;
        loadScript(mainMenuScript);
    }

    /**
     * Moves from currentAction along choice, runs the side effects of the new action, and loads
     * its script if it has one. Actions 3, 5, 8 and 12 call handleAction again to chain into a
     * further action. In those cases the outer call's script stays null, so the inner call's
     * script is the one that stays loaded.
     */
    public final void handleAction(int choice) {
        lastMenuIndex = choice;
        // Back from the two-phone place screen tells the peer (message 13, action 11), leaves
        // multiplayer, and then follows [11][0] to the main menu, since choice becomes 0.
        if (multiplayer && currentAction == 9 && choice == 1 && resumeFlag == 0) {
            choice = 0;
            currentAction = 11;
            activeRow = 0;
            resumeFlag = 1;
            netLink.sendMessage((byte) 13, currentAction, activeRow);
            multiplayer = false;
        }
        previousAction = currentAction;
        // previousAction is already updated even when this returns, so the current action stays
        // but previousAction now equals it.
        if (actionTransitions[currentAction][choice].length == 0) {
            return;
        }
        byte option = 0;
        // Only multi-target entries use activeRow; a single target is taken whatever row is
        // selected.
        if (actionTransitions[currentAction][choice].length > 1) {
            option = activeRow;
        }
        lastAction = currentAction;
        currentAction = actionTransitions[currentAction][choice][option];
        byte[] script = null;
        switch (currentAction) {
            case 0:
                script = mainMenuScript;
                // Clearing the outro image makes drawOutro load it again and restart its scroll
                // the next time the outro is shown.
                GameAssets.iconImage = null;
                // Quitting a two-phone race from the pause menu takes the other phone out too; a
                // phone that got that message (resumeFlag set) does not send it back.
                if (multiplayer && previousAction == 7 && resumeFlag == 0) {
                    netLink.sendMessage((byte) 14, (byte) 5, (byte) 1);
                    multiplayer = false;
                }
                break;
            case 1:
                GameAssets.stopAllTracks();
                game.exitGame();
                break;
            case 2:
                script = slotSelectScript;
                try {
                    // A failed load is ignored, and the slot arrays keep whatever they held.
                    // selectedSlot 0 matches row 0, which loadScript selects.
                    GameAssets.loadSlots();
                } catch (Exception e) {
                }
                selectedSlot = 0;
                break;
            case 3: {
                // A slot whose track is 1 counts as new; drawRowValue shows the placeholder text
                // for such slots. The start values are copied into the live arrays, and then a new
                // slot goes on to name entry ([3][0], action 16) and any other slot to the shop
                // ([3][1], action 13).
                boolean newSlot = Car.slotTracks[selectedSlot] == 1;
                if (newSlot) {
                    GameAssets.resetSlot(selectedSlot);
                }
                Level.trackNumber = Car.slotTracks[selectedSlot];
                Level.levelIndex = (byte) (Level.trackNumber - 1);
                Car.activeNames[selectedSlot] = Car.slotNames[selectedSlot];
                Car.credits[selectedSlot] = Car.startCredits[selectedSlot];
                Car.slotHealth[selectedSlot] = Car.startHealth[selectedSlot];
                Car.slotMaxHealth[selectedSlot] = Car.startMaxHealth[selectedSlot];
                Car.slotUpgrades[selectedSlot][1] = Car.startUpgrades[selectedSlot][1];
                Car.slotUpgrades[selectedSlot][0] = Car.startUpgrades[selectedSlot][0];
                if (newSlot) {
                    handleAction(0);
                    break;
                }
                handleAction(1);
                break;
            }
            case 4:
                if (multiplayer) {
                    System.out.println("multiplayer selectec track:");
                }
                script = trackIntroScript;
                break;
            case 5:
                if (multiplayer) {
                    // The track row's current value is 0-based, so adding 1 gives the track number,
                    // for example a value of 2 selects track 3.
                    Level.trackNumber = (byte) (trackChoiceScript[7] + 1);
                    for (int i = 0; i < 8; i++) {
                        System.out.println(trackChoiceScript[i]);
                    }
                }
                // The overlay is painted at once with repaint and serviceRepaints, so it is on
                // screen while the slow restart below loads the track.
                overlayCode = -104;
                repaint();
                serviceRepaints();
                // After a finished race (pendingAction 10), a host sends role 5 and drops
                // serverMode, while a client sends role 4.
                if (multiplayer && netSession.serverMode && pendingAction == 10) {
                    netLink.sendRole((byte) 5);
                    netSession.serverMode = false;
                } else if (multiplayer && !netSession.serverMode && pendingAction == 10) {
                    netLink.sendRole((byte) 4);
                }
                pendingAction = 0;
                restart(Level.trackNumber);
                // The credits at race start are kept so that action 12 can restore them.
                Car.savedCredits = Car.credits[selectedSlot];
                if (!multiplayer) {
                    // On track 1 the slot takes the fresh car's health and upgrades; on later
                    // tracks the car takes the slot's saved values and is reset to apply them. In
                    // two-phone play the slot goes back to its start values instead.
                    if (Level.trackNumber == 1) {
                        Car.slotHealth[selectedSlot] = playerCar.health;
                        Car.slotMaxHealth[selectedSlot] = playerCar.maxHealth;
                        Car.slotUpgrades[selectedSlot][1] = playerCar.upgrades[1];
                        Car.slotUpgrades[selectedSlot][0] = playerCar.upgrades[0];
                    } else {
                        playerCar.health = Car.slotHealth[selectedSlot];
                        playerCar.maxHealth = Car.slotMaxHealth[selectedSlot];
                        playerCar.upgrades[1] = Car.slotUpgrades[selectedSlot][1];
                        playerCar.upgrades[0] = Car.slotUpgrades[selectedSlot][0];
                        Car.resetCar(playerCar);
                    }
                } else if (multiplayer) {
                    Car.activeNames[selectedSlot] = Car.slotNames[selectedSlot];
                    Car.credits[selectedSlot] = Car.startCredits[selectedSlot];
                    Car.slotHealth[selectedSlot] = Car.startHealth[selectedSlot];
                    Car.slotMaxHealth[selectedSlot] = Car.startMaxHealth[selectedSlot];
                    Car.slotUpgrades[selectedSlot][1] = Car.startUpgrades[selectedSlot][1];
                    Car.slotUpgrades[selectedSlot][0] = Car.startUpgrades[selectedSlot][0];
                }
                for (byte slotIdx = 0; slotIdx < Level.carCount; slotIdx++) {
                    Car.placeCar(Level.entities[slotIdx], (short) 0);
                }
                // [5][0] leads to action 6, which switches to race mode.
                handleAction(0);
                break;
            case 6:
                setMode((byte) 1);
                break;
            case 7:
                script = pauseScript;
                setMode((byte) 3);
                break;
            case 8:
                // hasNextTrack is true when the player placed below first. Single player with
                // first place goes to results ([8][0], action 10); any other place, or two-phone
                // play, goes to the place screen ([8][1], action 9).
                hasNextTrack = Level.playerPlace > 1;
                if (!hasNextTrack && !multiplayer) {
                    handleAction(0);
                    break;
                }
                handleAction(1);
                break;
            case 9:
                script = placeScript;
                setMode((byte) 3);
                break;
            case 10:
                script = resultsScript;
                // Records are saved only when GameAssets judges them qualified. The results text
                // is built once here: a place line, bonus lines and one line per car. The track
                // then advances, and finishing track 10 makes it 11, which resets the slot instead
                // of saving it. Save errors are ignored.
                Car.trackCompleted = true;
                Car.computeResults();
                if (GameAssets.isQualified((byte) 0, Level.levelIndex, Car.bestTime)) {
                    System.out.println("isQualifiedBestTime!");
                    GameAssets.saveRecord((byte) 0, Level.levelIndex, Car.bestTime, Car.slotNames[selectedSlot]);
                }
                if (GameAssets.isQualified((byte) 1, Level.levelIndex, Car.bestLap)) {
                    System.out.println("isQualifiedBestLap!");
                    GameAssets.saveRecord((byte) 1, Level.levelIndex, Car.bestLap, Car.slotNames[selectedSlot]);
                }
                scoreText = GameAssets.getText((short) (-58 + Level.playerPlace)) + "\n";
                scoreText = scoreText + buildLapText();
                scoreText = scoreText + buildScoreText();
                scoreText = scoreText + "\n";
                Level.trackNumber++;
                Level.levelIndex = (byte) (Level.trackNumber - 1);
                try {
                    if (Level.trackNumber > 10) {
                        GameAssets.resetSlot(selectedSlot);
                    } else {
                        GameAssets.saveSlot(playerCar, selectedSlot);
                    }
                } catch (Exception e) {
                }
                setMode((byte) 3);
                break;
            case 11:
                script = resultsScript;
                Car.computeResults();
                // Unlike action 10, the best time counts only if the player's car finished, and
                // the track number does not advance.
                if (playerCar.finished && GameAssets.isQualified((byte) 0, Level.levelIndex, Car.bestTime)) {
                    System.out.println("isQualifiedBestTime!");
                    GameAssets.saveRecord((byte) 0, Level.levelIndex, Car.bestTime, Car.slotNames[selectedSlot]);
                }
                if (GameAssets.isQualified((byte) 1, Level.levelIndex, Car.bestLap)) {
                    System.out.println("isQualifiedBestLap!");
                    GameAssets.saveRecord((byte) 1, Level.levelIndex, Car.bestLap, Car.slotNames[selectedSlot]);
                }
                scoreText = GameAssets.getText((short) -53) + "\n";
                scoreText = scoreText + buildScoreText();
                scoreText = scoreText + "\n";
                break;
            case 12:
                // Past the last track, [12][0] leads to the outro (15). Otherwise credits return
                // to the value saved when the race started, the car's state is stored in the slot,
                // and [12][1] opens the shop (13).
                if (Level.trackNumber > 10) {
                    handleAction(0);
                    break;
                }
                Car.credits[selectedSlot] = Car.savedCredits;
                Car.slotHealth[selectedSlot] = playerCar.health;
                Car.slotMaxHealth[selectedSlot] = playerCar.maxHealth;
                Car.slotUpgrades[selectedSlot][1] = playerCar.upgrades[1];
                Car.slotUpgrades[selectedSlot][0] = playerCar.upgrades[0];
                handleAction(1);
                break;
            case 13:
                script = shopScript;
                break;
            case 14: {
                // Row 1 of shopScript holds the chosen gauge as an offset from -67, so 0 is
                // the first gauge. A purchase needs a level below the cap from capOf (checked
                // first, as the price table ends at the cap) and enough credits.
                byte upgrade = (byte) (activeScript[7] - -67);
                short level = upgrade == 0 ? Car.slotHealth[selectedSlot] : (short) Car.slotUpgrades[selectedSlot][upgrade - 1];
                if (level < capOf(upgrade) && Car.credits[selectedSlot] - priceOf(upgrade, level) >= 0) {
                    Car.credits[selectedSlot] -= priceOf(upgrade, level);
                    if (upgrade == 0) {
                        // Health rises by a quarter of the maximum and is capped, for example max
                        // 40 and health 35 gives 45, clamped to 40.
                        Car.slotHealth[selectedSlot] += Car.slotMaxHealth[selectedSlot] / 4;
                        if (Car.slotHealth[selectedSlot] > Car.slotMaxHealth[selectedSlot]) {
                            Car.slotHealth[selectedSlot] = Car.slotMaxHealth[selectedSlot];
                        }
                    } else {
                        Car.slotUpgrades[selectedSlot][upgrade - 1]++;
                    }
                }
                // Returning to the shop action without loading a script keeps the shop's selected
                // row and gauge.
                currentAction = previousAction;
                break;
            }
            case 15:
                script = outroScript;
                break;
            case 16:
                script = nameEntryScript;
                inputPos = 0;
                charCursor = minChar;
                // The name has exactly four characters, so slotNames must hold at least four
                // characters.
                for (int i = 0; i < inputChars.length; i++) {
                    inputChars[i] = Car.slotNames[selectedSlot].charAt(i);
                }
                break;
            case 17:
                script = hiscoreScript;
                textScroll = 0;
                break;
            case 18:
                script = optionsScript;
                break;
            case 19:
                // Each toggle is saved at once and the screen returns to the options menu with its
                // row unchanged.
                GameAssets.soundEnabled = !GameAssets.soundEnabled;
                GameAssets.saveSettings();
                currentAction = previousAction;
                break;
            case 20:
                GameAssets.musicEnabled = !GameAssets.musicEnabled;
                GameAssets.saveSettings();
                if (!GameAssets.musicEnabled) {
                    GameAssets.stopAllTracks();
                } else {
                    GameAssets.playTrack(null, (byte) 0);
                }
                currentAction = previousAction;
                break;
            case 21:
                Car.autoAccelerate = !Car.autoAccelerate;
                GameAssets.saveSettings();
                currentAction = previousAction;
                break;
            case 22:
                script = helpScript;
                break;
            case 23:
                script = aboutScript;
                break;
            case 24:
                // 92 deletes the last character, 91 inserts a space
                if (charCursor == 92) {
                    inputPos = (byte) (inputPos > 0 ? inputPos - 1 : 0);
                    inputChars[inputPos] = '_';
                } else if (inputPos < 4 && inputChars[inputPos] == '_') {
                    char ch = (char) charCursor;
                    System.out.println("toinsert> " + ch);
                    if (charCursor == 91) {
                        ch = ' ';
                    }
                    inputChars[inputPos] = ch;
                    inputPos = (byte) (inputPos + 1 >= 4 ? 4 : inputPos + 1);
                }
                Car.slotNames[selectedSlot] = new String(inputChars);
                currentAction = previousAction;
                break;
            case 25:
                script = multiplayerMenuScript;
                break;
            case 26:
                if (netSession != null) {
                    netSession = null;
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }
                // Any earlier session reference is dropped and a new host-side link is created and
                // started before the host screen loads.
                netSession = new BluetoothLink(game, false);
                netSession.startServer();
                System.out.println("host");
                script = hostScript;
                break;
            case 27:
                System.out.println("join");
                if (netSession != null) {
                    netSession = null;
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }
                netSession = new BluetoothLink(game, true);
                // The join screen is loaded before startClient. discoveryFinished may call
                // handleAction(1) during startClient, and that main menu would be overwritten if
                // the join script were loaded afterwards.
                loadScript(joinScript);
                netSession.startClient();
                break;
            case 28:
                for (int i = 0; i < 8; i++) {
                    System.out.println("x " + trackChoiceScript[i]);
                }
                script = trackChoiceScript;
                break;
            case 29:
                script = waitScript;
                break;
            default:
                break;
        }
        if (script != null) {
            loadScript(script);
        }
    }

    /**
     * Builds one label line and one right-aligned value line for each of the four bonus kinds with
     * nonzero points, using the \c, \l and \r alignment markers that drawWrappedText reads.
     */
    private final String buildLapText() {
        String text = "\\c- - -\n\\l";
        for (byte i = 0; i < 4; i++) {
            int points;
            if ((points = Car.bonusPoints[i]) != 0) {
                text = text + GameAssets.getText((short) (-73 + i)) + "\n\\r"
                        + GameAssets.getText((short) -63) + points + "\n";
            }
        }
        return text;
    }

    /**
     * Builds one line per car, ordered by each car's place, so the places must be 1 to entityCount
     * with each used once. A wrecked car shows text -51. A car still racing shows its completed
     * laps, for example lap 3 of 5 gives "2/5". A car that has finished shows the sum of its lap
     * times.
     */
    private final String buildScoreText() {
        String labelStr = "\\c- - -\n\\l";
        String[] rowCache = new String[Level.entityCount];
        for (byte slotIdx = 0; slotIdx < Level.entityCount; slotIdx++) {
            String prefix = "";
            String result;
            if (Level.entities[slotIdx].health <= 0) {
                result = GameAssets.getText((short) -51);
            } else {
                int totalTime = 0;
                for (byte lapSlot = 0; lapSlot < Level.entities[slotIdx].lapTimes.length; lapSlot++) {
                    totalTime = (int) (totalTime + Level.entities[slotIdx].lapTimes[lapSlot]);
                }
                if (Level.entities[slotIdx].lap <= Level.lapCount) {
                    byte lapsDone;
                    if ((lapsDone = (byte) (Level.entities[slotIdx].lap - 1)) < 0) {
                        lapsDone = 0;
                    }
                    result = prefix + lapsDone + "/" + Level.lapCount;
                } else {
                    result = prefix + formatTime((long) totalTime);
                }
            }
            byte place = Level.entities[slotIdx].place;
            rowCache[place - 1] = place + ". " + GameAssets.getText((short) (-49 + Level.entities[slotIdx].kind))
                    + "\n \\r [" + result + "]\n";
        }
        for (byte carIdx = 0; carIdx < Level.entityCount; carIdx++) {
            labelStr = labelStr + rowCache[carIdx];
        }
        return labelStr;
    }

    /**
     * Race key handling. Either soft key opens the pause menu through [6][0] and then reaches no
     * case below. Negative codes become MIDP game actions, so UP, LEFT, RIGHT and DOWN share cases
     * with the keys '2', '4', '6' and '8'.
     */
    public final void handleRaceKey(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            if (keyCode < 0) {
                keyCode = getGameAction(keyCode);
            }
        } else {
            handleAction(0);
        }
        switch (keyCode) {
            case 1:
            case 50:
                // Only the first accelerate press of a race checks this: a press while the
                // countdown is 1 to 3 stuns the car for 29 ticks with sparks and plays sound 4.
                if (countdownActive && countdown < 4 && countdown > 0) {
                    playerCar.stunTimer = 30;
                    GameAssets.playTrack(null, (byte) 4);
                    playerCar.sparkCount = 30;
                    playerCar.sparkA = playerCar.sparkB = playerCar.sparkC = false;
                    playerCar.sparkTimer = -1;
                    playerCar.stunTimer--;
                }
                countdownActive = false;
                // heldKeys holds the held direction keys as bits: 4 up, 2 left, 1 right, 8 down.
                // Diagonal keys set two bits.
                Car.heldKeys |= 4;
                Car.throttleOn = true;
                return;
            case 2:
            case 52:
                Car.heldKeys |= 2;
                return;
            case 5:
            case 54:
                Car.heldKeys |= 1;
                return;
            case 6:
            case 56:
                Car.heldKeys |= 8;
                // Braking also clears the accelerate bit and throttle and ends any stun.
                Car.heldKeys &= ~4;
                Car.throttleOn = false;
                if (playerCar != null) {
                    playerCar.stunTimer = 0;
                    return;
                }
                break;
            case 35:
                showHud = !showHud;
                return;
            case 42:
                return;
            case 48:
                return;
            case 49:
                // '1' and '3' accelerate while steering (bits 6 and 5); '7' and '9' brake while
                // steering (bits 10 and 9).
                Car.heldKeys |= 6;
                Car.throttleOn = true;
                return;
            case 51:
                Car.heldKeys |= 5;
                Car.throttleOn = true;
                return;
            case 55:
                Car.heldKeys |= 10;
                Car.throttleOn = false;
                if (playerCar != null) {
                    playerCar.stunTimer = 0;
                    return;
                }
                break;
            case 57:
                Car.heldKeys |= 9;
                Car.throttleOn = false;
                if (playerCar != null) {
                    playerCar.stunTimer = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Menu key handling. Confirm (left soft key, fire or '5') takes choice 0 and back (right soft
     * key or '#') choice 1. Up and down move the row selection, scroll a text box, or move the
     * name cursor. Left and right cycle a type-2 row or move the name cursor.
     */
    public final void handleMenuKey(int keyCode) {
        repaintPending = false;
        byte colCount = activeScript[activeRow << 2];
        byte gaugeCols = activeScript[(activeRow << 2) + 1];
        if (keyCode == -5) {
            // Key code -5 is treated as FIRE (8) so it confirms like the left soft key.
            keyCode = 8;
        } else if (keyCode != -6 && keyCode != -7 && keyCode < 0) {
            keyCode = getGameAction(keyCode);
        }
        boolean hasTextRows = containsType4(activeScript);
        switch (keyCode) {
            case -7:
                handleAction(1);
                return;
            case -6:
            case 8:
            case 53:
                // Confirm does nothing on the host, join and wait screens, or for a host on the
                // two-phone place screen.
                if (currentAction != 26 && currentAction != 27 && currentAction != 29) {
                    if (multiplayer && netSession.serverMode && currentAction == 9) {
                        return;
                    }
                    handleAction(0);
                    return;
                }
                break;
            case 1:
            case 50:
                textScrollOffset = -10;
                scrollPage = 0;
                if (hasTextRows) {
                    scrollRowsUp();
                    return;
                }
                if (activeScript == nameEntryScript) {
                    // Example with 10 columns: the cursor on 'K' (75) moves to 'A' (65), and
                    // topIndex drops when the new row is above the view.
                    charCursor = (charCursor - cellWidth < minChar ? minChar : charCursor - cellWidth);
                    int gridRow = (charCursor - minChar) / cellWidth;
                    if (gridRow < topIndex) {
                        --topIndex;
                    }
                    return;
                }
                activeRow = nextSelectableBack(activeRow, (byte) (activeRow - 1), activeScript);
                // Wrapping from the first row to the last scrolls so that the end of the list is
                // shown: rows minus 1 minus visibleRows, but not below 0.
                if (activeRow == (activeScript.length >> 2) - 1) {
                    scrollOffset = ((activeScript.length - 4 >> 2) - visibleRows <= 0 ? 0 : (activeScript.length - 4 >> 2) - visibleRows);
                } else if (activeRow < scrollOffset) {
                    scrollOffset--;
                }
                if (activeScript == slotSelectScript) {
                    selectedSlot = activeRow;
                    return;
                }
                break;
            case 2:
            case 52:
                if (gaugeCols == 2) {
                    byte maxVal = activeScript[(activeRow << 2) + 2];
                    byte curVal = activeScript[(activeRow << 2) + 3];
                    // Type 2 rows cycle a value: byte 0 is the base text id, byte 2 the bound,
                    // byte 3 the current value. For hiscoreScript and shopScript, byte 7
                    // mirrors the shown id.
                    activeScript[(activeRow << 2) + 3] = (byte) (colCount + curVal - 1 < colCount ? maxVal - colCount : curVal - 1);
                    if (activeScript == hiscoreScript) {
                        activeScript[7] = (byte) (colCount + activeScript[(activeRow << 2) + 3]);
                        System.out.println("active[] > " + activeScript[7]);
                        textScroll = 0;
                        textCache = null;
                    } else if (activeScript == shopScript) {
                        activeScript[7] = (byte) (colCount + activeScript[(activeRow << 2) + 3]);
                    }
                    return;
                }
                if (activeScript == nameEntryScript) {
                    charCursor = (charCursor - 1 < minChar ? minChar : charCursor - 1);
                    int gridRow = (charCursor - minChar) / cellWidth;
                    if (gridRow < topIndex) {
                        --topIndex;
                    }
                    return;
                }
                break;
            case 5:
            case 54:
                if (gaugeCols == 2) {
                    byte maxVal = activeScript[(activeRow << 2) + 2];
                    byte curVal = activeScript[(activeRow << 2) + 3];
                    activeScript[(activeRow << 2) + 3] = (byte) (colCount + curVal + 1 > maxVal ? 0 : curVal + 1);
                    if (activeScript == hiscoreScript) {
                        activeScript[7] = (byte) (colCount + activeScript[(activeRow << 2) + 3]);
                        System.out.println("active[] > " + activeScript[7]);
                        textScroll = 0;
                        textCache = null;
                    } else if (activeScript == shopScript) {
                        activeScript[7] = (byte) (colCount + activeScript[(activeRow << 2) + 3]);
                    }
                    return;
                }
                if (activeScript == nameEntryScript) {
                    // The cursor stops at maxChar - 1, the delete cell.
                    charCursor = (charCursor + 1 >= maxChar ? maxChar - 1 : charCursor + 1);
                    int gridRow = (charCursor - minChar) / cellWidth;
                    if (gridRow > viewRows - 1 && gridRow > topIndex + viewRows - 1) {
                        ++topIndex;
                    }
                    return;
                }
                break;
            case 6:
            case 56:
                textScrollOffset = -10;
                scrollPage = 0;
                if (hasTextRows) {
                    scrollRowsDown();
                    return;
                }
                if (activeScript == nameEntryScript) {
                    charCursor = (charCursor + cellWidth >= maxChar ? maxChar - 1 : charCursor + cellWidth);
                    int gridRow = (charCursor - minChar) / cellWidth;
                    if (gridRow > viewRows - 1 && gridRow > topIndex + viewRows - 1) {
                        ++topIndex;
                    }
                    return;
                }
                activeRow = nextSelectableForward(activeRow, (byte) (activeRow + 1), activeScript);
                // Wrapping to row 0 resets the scroll; otherwise the list scrolls one row when the
                // selection moves past the bottom of the view.
                if (activeRow == 0) {
                    scrollOffset = 0;
                } else if (activeRow > scrollOffset + visibleRows && activeRow - visibleRows <= scrollOffset) {
                    scrollOffset++;
                }
                if (activeScript == slotSelectScript) {
                    selectedSlot = activeRow;
                    return;
                }
                break;
            case 35:
                handleAction(1);
                break;
            default:
                break;
        }
    }

    /**
     * Records the time and key for the held-key scroll, then hands the raw code to the race or
     * menu handler. getGameAction can throw for an invalid key code, and that exception is
     * ignored. Loading mode ignores keys.
     */
    public final void keyPressed(int keyCode) {
        lastKeyTime = nowMillis;
        int action = keyCode;
        try {
            if (action < 0) {
                action = getGameAction(keyCode);
            }
        } catch (Exception e) {
        }
        lastKeyCode = (byte) action;
        if (gameMode == 1) {
            handleRaceKey(keyCode);
            return;
        }
        if (gameMode == 3) {
            handleMenuKey(keyCode);
        }
    }

    /**
     * Clears the bits that handleRaceKey set for the released key. '5' also clears the right bit.
     */
    public final void keyReleased(int keyCode) {
        lastKeyCode = 0;
        if (keyCode < 0) {
            keyCode = getGameAction(keyCode);
        }
        switch (keyCode) {
            case 1:
            case 50:
                Car.heldKeys &= ~4;
                return;
            case 2:
            case 52:
                Car.heldKeys &= ~2;
                return;
            case 5:
            case 53:
            case 54:
                Car.heldKeys &= ~1;
                return;
            case 6:
            case 56:
                Car.heldKeys &= ~8;
                return;
            case 49:
                // Diagonal keys clear both bits they set in handleRaceKey.
                Car.heldKeys = (byte) (Car.heldKeys & ~4 & ~2);
                return;
            case 51:
                Car.heldKeys = (byte) (Car.heldKeys & ~4 & ~1);
                return;
            case 55:
                Car.heldKeys = (byte) (Car.heldKeys & ~8 & ~2);
                return;
            case 57:
                Car.heldKeys = (byte) (Car.heldKeys & ~8 & ~1);
                break;
            default:
                break;
        }
    }

    /**
     * frameTable[type][frame] holds offset x, offset y, width and height. The clip is set to the
     * frame rectangle at (x, y) and the whole sheet is shifted so the frame's top-left lands
     * there. The clip is left set, so callers reset it.
     */
    public static final void drawSprite(Graphics g, int x, int y, int sprType, int resIdx, int frame) {
        short offsetX = TileSprite.frameTable[sprType][frame][0];
        short offsetY = TileSprite.frameTable[sprType][frame][1];
        g.setClip(x, y, TileSprite.frameTable[sprType][frame][2], TileSprite.frameTable[sprType][frame][3]);
        g.drawImage(GameAssets.images[resIdx], x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws digits from the glyph strip in image 9, one clipped cell per character. A RIGHT anchor
     * first moves x left by the full string width.
     */
    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= text.length() * (glyphWidth + glyphSpacing);
        }
        for (byte i = 0; i < text.length(); ++i) {
            // the digit font image holds the glyphs starting at '.'
            int imageX = x - ((byte) (text.charAt(i) - '.') * glyphWidth);
            g.setClip(x, y, glyphWidth, glyphHeight);
            g.drawImage(GameAssets.images[9], imageX, y, Graphics.LEFT | Graphics.TOP);
            x += (glyphWidth + glyphSpacing);
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public static final void drawNeedle(Graphics g, Car car) {
        short gaugeHeight = TileSprite.frameTable[6][0][3];
        drawSprite(g, 0, canvasHeight - gaugeHeight, 6, 6, 0);
        byte baseX = tinyGap;
        int baseY = canvasHeight - tinyGap - 1;
        // The needle angle starts at 90 and grows up to 70 steps with speed relative to
        // gaugeTopSpeed. A stunned car shakes it by 4.
        int angIdx = 90 + Math.abs(car.speed * 70 / car.gaugeTopSpeed);
        if (car.stunTimer > 0) {
            angIdx += car.stunTimer % 2 * 4 - 4;
        }
        // The tip lies iconSize pixels from the pivot along the table angle; three lines from
        // slightly offset pivots thicken the needle.
        int tipX = baseX + Car.sinTable[angIdx] * iconSize / Car.trigScale;
        int tipY = baseY + Car.cosTable[angIdx] * iconSize / Car.trigScale;
        g.setColor(16742144);
        g.drawLine(baseX, baseY, tipX, tipY);
        g.drawLine(baseX + 1, baseY - 2, tipX, tipY);
        g.drawLine(baseX + 2, baseY - 1, tipX, tipY);
    }

    /**
     * Draws the clock, needle, lap and place counters (when showHud is on) and the status banners.
     * drawText draws right-anchored text at the right edge, one digit-font line from the bottom or
     * top for each counter.
     */
    public final void drawHud(Graphics g, Car car) {
        short iconWidth = 0;
        short iconHeight = 0;
        if (showHud) {
            long raceTime;
            // After concludeRace sets pauseTime, the clock shows the finish time instead of
            // running on.
            if (pauseTime > 0L) {
                raceTime = pauseTime - raceStartTime;
            } else {
                raceTime = nowMillis - raceStartTime;
            }
            drawText(g, formatTime(raceTime), canvasWidth - 1, canvasHeight - hudLineHeight - 2, Graphics.RIGHT);
            drawNeedle(g, car);
            if (lapTimer > 0L && car.lap > 1) {
                // lapTimes[lap - 2] is the lap just completed, for example the first lap's time
                // while on lap 2.
                drawText(g, formatTime(car.lapTimes[car.lap - 2]), canvasWidth - 1, canvasHeight - hudLineHeight * 2 - 4, Graphics.RIGHT);
            }
            byte lapShown = car.lap;
            // The lap shown is kept in 1..lapCount, so lap 0 before the start reads as 1.
            if (lapShown > Level.lapCount) {
                lapShown = Level.lapCount;
            }
            if (lapShown == 0) {
                lapShown = 1;
            }
            hudBuffer.delete(0, hudBuffer.length());
            hudBuffer.append(lapShown);
            hudBuffer.append("/");
            hudBuffer.append(Level.lapCount);
            drawText(g, hudBuffer.toString(), canvasWidth - 1, 2, Graphics.RIGHT);
            hudBuffer.delete(0, hudBuffer.length());
            byte placeIdx = car.place;
            // Place 3 is shown as 2 in two-phone play.
            if (multiplayer && placeIdx == 3) {
                placeIdx = 2;
            }
            hudBuffer.append(placeIdx);
            hudBuffer.append(".");
            drawText(g, hudBuffer.toString(), canvasWidth - 1, 2 + hudLineHeight, Graphics.RIGHT);
        }
        if (car.offTrack) {
            iconWidth = TileSprite.frameTable[5][0][2];
            iconHeight = TileSprite.frameTable[5][0][3];
            drawSprite(g, canvasWidth / 2 - iconWidth / 2, canvasHeight - iconHeight - 16, 5, 6, 0);
        }
        if (raceFinished) {
            iconWidth = TileSprite.frameTable[4][0][2];
            drawSprite(g, canvasWidth / 2 - iconWidth / 2, 32, 4, 6, 0);
            // Sent on every frame the finish banner is drawn.
            if (multiplayer) {
                netLink.sendFinish((byte) 2, (byte) 10);
            }
            return;
        }
        if (lapTimer > 0L && car.lap == Level.lapCount) {
            iconWidth = TileSprite.frameTable[3][0][2];
            drawSprite(g, canvasWidth / 2 - iconWidth / 2, 16, 3, 6, 0);
        }
    }

    /**
     * Example: 83456 ms is 83 s, giving "1:" then "23", and 834 tenths modulo 10 gives 4, so the
     * result is "1:23.4"; 5 ms gives "0:00.0".
     */
    public static final String formatTime(long ms) {
        long totalSec = ms / 1000L;
        String text = "" + totalSec / 60L + ":";
        int seconds = (int) (totalSec % 60L);
        if (seconds < 10) {
            text = text + "0";
        }
        text = text + seconds;
        int tenths = (int) (ms / 100L % 10L);
        return text + "." + tenths;
    }

    /**
     * Draws the screen for the current mode. Every exception is caught so that the callSerially at
     * the end still runs and the tick loop goes on.
     */
    public final synchronized void paint(Graphics g) {
        frameSleep = 0L;
        try {
            if (RaceCanvas.running) {
                if (gameMode == 1) {
                    long frameStart = System.currentTimeMillis();
                    // Order sets depth: track, layer 0 sprites and cars, layer 0 effects, level
                    // sprites, layer 1, layer 1 effects, then highlights and HUD on top.
                    Level.drawLevel(g);
                    drawLayer(g, (byte) 0);
                    Car.drawEffects(g, (byte) 0);
                    Level.drawSprites(g);
                    drawLayer(g, (byte) 1);
                    Car.drawEffects(g, (byte) 1);
                    try {
                        Thread.sleep(5L);
                        Thread.yield();
                    } catch (Exception ie) {
                    }
                    Level.drawHighlights(g);
                    drawHud(g, Level.entities[playerIndex]);
                    if (countdown > 0) {
                        drawStartLights(g);
                    }
                    if (fadeTicks >= 0) {
                        flashScreen(g);
                    }
                    // Each race frame takes about 60 ms: if drawing took 45 ms the thread sleeps
                    // 15 ms, and a frame over budget still sleeps 5 ms and yields.
                    frameSleep = 60L - (System.currentTimeMillis() - frameStart);
                    if (frameSleep > 0L) {
                        try {
                            Thread.sleep(frameSleep);
                        } catch (InterruptedException ie) {
                        }
                    } else {
                        try {
                            Thread.sleep(5L);
                            Thread.yield();
                        } catch (Exception ie) {
                        }
                    }
                } else if (gameMode == 2) {
                    g.setColor(0x00FFFFFF);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    if (GameAssets.backgroundImage != null) {
                        int imageWidth = GameAssets.backgroundImage.getWidth();
                        int imageHeight = GameAssets.backgroundImage.getHeight();
                        int startX = canvasWidth / 2 - imageWidth / 2;
                        int startY = canvasHeight / 2 - imageHeight / 2;
                        g.setClip(startX, startY, imageWidth, imageHeight);
                        g.setColor(0x00334499);
                        g.fillRect(startX, startY, imageWidth, imageHeight);
                        if (splashStep > 60 && splashStep < 150) {
                            // a light streak sweeping across the logo
                            int[] shadowColors = new int[]{16777215, 16777215, 12312063, 11193599, 10075135, 8956671, 7838207, 6719743};
                            // The streak moves right faster as splashStep grows, for example at
                            // step 80 with a 100-px image the top is 60 px in and the bottom 75
                            // px. It is drawn as 15 lines whose colors mirror around the middle
                            // line, and only where the line stays within the image.
                            int topX = startX + (splashStep - 50) * (splashStep - 50) / 30 * imageWidth / 50;
                            int topY = startY;
                            int bottomX = startX + (splashStep - 50) * (splashStep - 50) / 30 * imageWidth / 30 - imageWidth / 4;
                            int bottomY = startY + imageHeight - 1;
                            for (int i = 0; i < 15; ++i) {
                                g.setColor(shadowColors[Math.abs(i - 7)]);
                                if (bottomX + i < canvasWidth / 2 + imageWidth / 2 && bottomX + i > canvasWidth / 2 - imageWidth / 2) {
                                    g.drawLine(topX + i, topY, bottomX + i, bottomY);
                                }
                            }
                        }
                        if (titleImage == null) {
                            try {
                                titleImage = Image.createImage("/title.png");
                            } catch (Exception e) {
                            }
                        }
                        titleHeight = titleImage.getHeight();
                        // Up to step 200 the loading image is centered alone; after that it sits
                        // below the title frame.
                        if (splashStep < 200) {
                            g.drawImage(GameAssets.backgroundImage, startX, startY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawBackground(g, (byte) 0);
                            drawTitleFrame(g);
                            g.drawImage(GameAssets.backgroundImage, startX, titleHeight + 10, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(titleImage, canvasWidth / 2, titleHeight / 2 + 2, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.setColor(16777215);
                    // The bottom bar fills splashProgress percent of the width, for example 50 on
                    // a 176-px screen gives 88 px.
                    g.fillRect(0, canvasHeight - 2, splashProgress * canvasWidth / 100, canvasHeight);
                } else if (gameMode == 3 && !repaintPending) {
                    drawBackground(g, (byte) 0);
                    if (activeScript == outroScript) {
                        drawBackground(g, (byte) 1);
                        try {
                            drawOutro(g);
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            drawScriptRows(g);
                        } catch (Exception e) {
                        }
                        // An overlay replaces the rows (action 5 shows one while a race loads),
                        // with a thin progress bar above the soft keys.
                        if (overlayCode != -128) {
                            drawRowStatic(g, overlayCode, 0, canvasWidth >> 1, (short) 0);
                            drawSoftKeys(g);
                            g.setColor(highlightColor);
                            g.fillRect(0, canvasHeight - 2, splashProgress * canvasWidth / 100, 2);
                            repaintPending = false;
                        } else {
                            drawMenuScreen(g);
                            drawSoftKeys(g);
                        }
                        if (firstPaintPending) {
                            GameAssets.playTrack(null, (byte) 1);
                            firstPaintPending = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        game.display.callSerially(this);
    }

    /**
     * The first call loads the outro image, starts music track 0 and sets the scroll to minus
     * (image height - 2 * scrollStep). That start places the text one box height below its top,
     * from where it rises one pixel per frame. For a 160-px image, scrollStep is 20 and the scroll
     * starts at -120.
     */
    private static final void drawOutro(Graphics g) throws IOException {
        if (GameAssets.iconImage == null) {
            titleImage = null;
            GameAssets.iconImage = Image.createImage("/out.png");
            scrollStep = GameAssets.iconImage.getHeight() >> 3;
            scrollTicks = -(GameAssets.iconImage.getHeight() - 2 * scrollStep);
            GameAssets.playTrack(null, (byte) 0);
        }
        // wrapText measures with monoFont while the outro script is active, so both are set to the
        // same font here.
        g.drawImage(GameAssets.iconImage, canvasWidth >> 1, canvasHeight >> 1, Graphics.VCENTER
                | Graphics.HCENTER);
        g.setFont(monoFont);
        drawWrappedText(g, GameAssets.getText((short) -113), scrollStep, scrollStep, GameAssets.iconImage.getWidth() - 2 * scrollStep, GameAssets.iconImage.getHeight() - 2 * scrollStep, GameAssets.iconImage.getHeight() - 2 * scrollStep, scrollTicks, 16777215);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setFont(monoFont);
        g.drawString(GameAssets.getText((short) -125), 2, canvasHeight - 2, Graphics.BOTTOM
                | Graphics.LEFT);
        ++scrollTicks;
        if (scrollTicks > 10000) {
            scrollTicks = 0;
        }
    }

    /**
     * Example: fadeTicks 3 gives frames 3 (none), 2 (white), 1 (none), 0 (white), then -1 stops
     * paint from calling this.
     */
    public final void flashScreen(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (fadeTicks % 2 == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
        }
        --fadeTicks;
    }

    /**
     * An object counts as visible within a 32-px margin around the camera rectangle, so objects
     * just entering the view are drawn.
     */
    public static final void updateVisibility(TileSprite s) {
        if (s.tileY > cameraY - 32 && s.tileY < cameraBottom + 32 && s.tileX > cameraX - 32 && s.tileX < cameraRight + 32) {
            s.visible = true;
        } else {
            s.visible = false;
        }
    }

    /**
     * Draws one depth layer: level sprites on it, each car's path, then cars on it. A car hit
     * recently shows its health bar while hitFlash counts down, one per frame drawn.
     */
    public final void drawLayer(Graphics g, byte layer) {
        for (int i = 0; i < Level.spriteCount; ++i) {
            TileSprite sprite = (TileSprite) Level.sprites.elementAt(i);
            if (sprite.visible && sprite.layer == layer) {
                drawObject(g, sprite);
            }
        }
        for (int i = 0; i < Level.entityCount; i++) {
            Car.drawPath(Level.entities[i], g, layer, cameraX, cameraY);
        }
        for (int i = 0; i < Level.entityCount; i++) {
            Car car = Level.entities[i];
            if (car.visible && car.layer == layer) {
                Car.drawCar(g, car, cameraX, cameraY);
                if (Level.entities[i].hitFlash > 0) {
                    drawCarHealth(g, car);
                    car.hitFlash--;
                }
            }
        }
    }

    public final void drawCarHealth(Graphics g, Car car) {
        // The bar is 30 px, filled by health/maxHealth; for example, 20/40 fills 15 px. maxHealth
        // must not be 0.
        int barWidth = 30 * car.health / car.maxHealth;
        int barX = car.tileX - cameraX - 15;
        int barY = car.tileY - cameraY - 24;
        if (car.finished) {
            g.setColor(3355443);
        } else {
            g.setColor(13369344);
        }
        g.fillRect(barX, barY, barWidth, 3);
        g.setColor(7829367);
        g.fillRect(barX + barWidth, barY, 30 - barWidth, 3);
    }

    /**
     * Turns world coordinates into screen coordinates and trims the clip to the canvas before
     * drawing. Types 0 and 1 are centered on their position; other types use it as their top-left
     * corner.
     */
    public static final void drawObject(Graphics g, TileSprite s) {
        int clipX = s.tileX - cameraX;
        int clipY = s.tileY - cameraY;
        if (s.type == 0 || s.type == 1) {
            clipX -= TileSprite.frameTable[s.type][s.frame][2] >> 1;
            clipY -= TileSprite.frameTable[s.type][s.frame][3] >> 1;
        }
        int frameWidth = TileSprite.frameTable[s.type][s.frame][2];
        int frameHeight = TileSprite.frameTable[s.type][s.frame][3];
        int drawX = clipX;
        int drawY = clipY;
        if (clipX < 0) {
            frameWidth += clipX;
            clipX = 0;
        }
        if (clipY < 0) {
            frameHeight += clipY;
            clipY = 0;
        }
        if (clipX + frameWidth > canvasWidth) {
            frameWidth = (short) (canvasWidth - clipX);
        }
        if (clipY + frameHeight > canvasHeight) {
            frameHeight = (short) (canvasHeight - clipY);
        }
        short frameOffsetXLocal = TileSprite.frameTable[s.type][s.frame][0];
        short frameOffsetYLocal = TileSprite.frameTable[s.type][s.frame][1];
        // Types below 11 draw one frame from image animFrame; higher types are three-tile animated
        // strips.
        if (s.type < 11) {
            g.setClip(clipX, clipY, frameWidth, frameHeight);
            g.drawImage(GameAssets.images[s.animFrame], drawX - frameOffsetXLocal, drawY - frameOffsetYLocal, Graphics.LEFT | Graphics.TOP);
        } else {
            // animated strip drawn as three tiles
            int shiftX = 0;
            int shiftY = 0;
            // Types 11 and 13 lay the tiles out horizontally, 18 px apart; the others stack them
            // vertically.
            if (s.type != 11 && s.type != 13) {
                shiftY = 18;
            } else {
                shiftX = 18;
            }
            // Types 11 and 12 run backward. animStep loops through 0..11, and each of the three
            // tiles shows one of two images offset by one phase.
            if (s.type != 11 && s.type != 12) {
                ++s.animStep;
                if (s.animStep > 11) {
                    s.animStep = 0;
                }
            } else {
                --s.animStep;
                if (s.animStep < 0) {
                    s.animStep = 11;
                }
            }
            // animStep / 2 runs 0 to 5. Each tile uses image animFrame + 1 while its shifted phase
            // modulo 6 is 0 to 2, and image animFrame otherwise. At step 2 the values are A 0, B
            // 1, C 1, so the band moves one tile every 6 steps.
            byte phaseA = (byte) ((s.animStep / 2 + 2) % 6 > 2 ? 0 : 1);
            byte phaseB = (byte) ((s.animStep / 2 + 1) % 6 > 2 ? 0 : 1);
            byte phaseC = (byte) ((s.animStep / 2 + 0) % 6 > 2 ? 0 : 1);
            g.setClip(clipX, clipY, frameWidth, frameHeight);
            g.drawImage(GameAssets.images[s.animFrame + phaseB], drawX - frameOffsetXLocal, drawY - frameOffsetYLocal, Graphics.LEFT | Graphics.TOP);
            int secondWidth = TileSprite.frameTable[s.type][s.frame][2];
            int secondHeight = TileSprite.frameTable[s.type][s.frame][3];
            int secondX = s.tileX - cameraX - shiftX;
            int secondY = s.tileY - cameraY - shiftY;
            if (secondX < 0) {
                secondWidth += secondX;
                secondX = 0;
            }
            if (secondY < 0) {
                secondHeight += secondY;
                secondY = 0;
            }
            g.setClip(secondX, secondY, secondWidth, secondHeight);
            g.drawImage(GameAssets.images[s.animFrame + phaseA], drawX - shiftX - frameOffsetXLocal, drawY - shiftY - frameOffsetYLocal, Graphics.LEFT | Graphics.TOP);
            short thirdWidth = TileSprite.frameTable[s.type][s.frame][2];
            short thirdHeight = TileSprite.frameTable[s.type][s.frame][3];
            g.setClip(s.tileX - cameraX + shiftX, s.tileY - cameraY + shiftY, thirdWidth, thirdHeight);
            g.drawImage(GameAssets.images[s.animFrame + phaseC], drawX + shiftX - frameOffsetXLocal, drawY + shiftY - frameOffsetYLocal, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Places the camera so the followed car sits half a screen from the edges, led ahead along the
     * camera angle by marginX or marginY plus currentScroll. With a 176-px width, marginX 22 and a
     * cosine equal to trigScale, a car at x 500 gives cameraX 500 - 88 - 22 = 390.
     */
    private final void updateCamera(int camAngleIdx) {
        if (targetScroll > currentScroll) {
            ++currentScroll;
        } else if (targetScroll < currentScroll) {
            --currentScroll;
        }
        int camTargetX = Level.entities[playerIndex].tileX;
        int camTargetY = Level.entities[playerIndex].tileY;
        cameraX = camTargetX - cameraOffsetX - (marginX + currentScroll) * Car.cosTable[camAngleIdx] / Car.trigScale;
        // The left and top edges are clamped to 0. The right and bottom clamps move the camera
        // back so that the view stays a full screen wide inside the map.
        if (cameraX < 0) {
            cameraX = 0;
        }
        // A heavily stunned car shakes the view by one pixel on odd stun ticks.
        if (playerCar != null && playerCar.stunTimer > 15) {
            cameraX += playerCar.stunTimer % 2;
        }
        cameraRight = cameraX + screenWidth;
        if (cameraRight > Level.mapPixelWidth) {
            cameraRight = Level.mapPixelWidth;
            cameraX = cameraRight - screenWidth;
        }
        cameraY = camTargetY - cameraOffsetY - (marginY + currentScroll) * Car.sinTable[camAngleIdx] / Car.trigScale;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (playerCar != null && playerCar.stunTimer > 15) {
            cameraY += playerCar.stunTimer % 2;
        }
        cameraBottom = cameraY + screenHeight;
        if (cameraBottom > Level.mapPixelHeight) {
            cameraBottom = Level.mapPixelHeight;
            cameraY = cameraBottom - screenHeight;
        }
    }

    /**
     * Held keys are cleared because their releases were missed while hidden. After layout is done,
     * returning to a race opens the pause menu through [6][0].
     */
    public final void showNotify() {
        Car.heldKeys = 0;
        if (hasBeenShown) {
            if (gameMode == 1) {
                handleAction(0);
            }
            repaintPending = false;
        }
    }

    public final void hideNotify() {
        GameAssets.stopAllTracks();
    }

    /**
     * One tick of the game loop; paint queues the next one. Exceptions end the tick quietly.
     */
    public final void run() {
        try {
            if (RaceCanvas.running) {
                repaint();
                nowMillis = System.currentTimeMillis();
                // secondTicks restarts at 0 once a second.
                if (lastSecondMark + 1000L < nowMillis) {
                    lastSecondMark = nowMillis;
                    secondTicks = 0;
                }
                if (gameMode == 1) {
                    // When the countdown reaches 0 the race runs. Before that, the clock and every
                    // car's totalTime are held at the current time so the race starts at zero.
                    if (countdown == 0) {
                        if (pauseStart > 0L) {
                            // shift all timers by the time spent paused
                            long pauseDelta = nowMillis - pauseStart;
                            raceStartTime += pauseDelta;
                            if (lapTimer > 0L) {
                                lapTimer += pauseDelta;
                            }
                            for (byte carIdx = 0; carIdx < Level.entityCount; ++carIdx) {
                                Level.entities[carIdx].totalTime += pauseDelta;
                            }
                            pauseStart = 0L;
                        }
                        // The HUD last-lap display and banner end 5 seconds after lapTimer's
                        // value.
                        if (nowMillis - lapTimer > 5000L) {
                            lapTimer = 0L;
                        }
                        // Every car's state is saved before AI, input and physics move the cars
                        // this tick.
                        for (byte carIdx = 0; carIdx < Level.entityCount; ++carIdx) {
                            Car.saveState(Level.entities[carIdx]);
                        }
                        Car.updateAiCars();
                        if (playerCar != null) {
                            Car.isSpeeding(playerCar, Car.heldKeys);
                        }
                        Car.updateRaceState();
                        Car.updateAllCars();
                        if (multiplayer && !raceFinished) {
                            netLink.requestSync();
                        }
                        updateCamera(Car.cameraAngle);
                        Level.tickSpawn();
                        for (byte slotIdx = 0; slotIdx < Level.entityCount; ++slotIdx) {
                            if (Level.entities[slotIdx].visible) {
                                Car.emitSmoke(Level.entities[slotIdx]);
                            }
                        }
                    } else {
                        updateCamera(Car.cameraAngle);
                        raceStartTime = nowMillis;
                        pauseStart = 0L;
                        for (byte carIdx = 0; carIdx < Level.entityCount; ++carIdx) {
                            Level.entities[carIdx].totalTime = nowMillis;
                        }
                        if (multiplayer) {
                            // In two-phone play only the host counts down and sends each value,
                            // after sending the level sprites once.
                            if (netSession.serverMode) {
                                if (!Level.spritesSent) {
                                    System.out.println("      \t\t\t\tPRSU JE NOT");
                                    Level.sendSprites();
                                }
                                --countdown;
                                netLink.sendCountdown(countdown);
                            }
                        } else {
                            --countdown;
                        }
                    }
                    for (short sprIdx = 0; sprIdx < Level.spriteCount; sprIdx++) {
                        updateVisibility((TileSprite) Level.sprites.elementAt(sprIdx));
                    }
                    for (short sprIdx = 0; sprIdx < Level.entityCount; sprIdx++) {
                        updateVisibility(Level.entities[sprIdx]);
                    }
                    // With finishDelay at 50, finishRace runs 50 ticks after the finish and
                    // pendingAction becomes 10 for the next race start.
                    if (raceFinished) {
                        --finishDelay;
                        if (finishDelay == 0) {
                            finishRace();
                            pendingAction = 10;
                        }
                    }
                } else if (gameMode == 2) {
                    try {
                        // Loading work happens at fixed step counts and the steps in between only
                        // count, which keeps each screen up for a while. Steps 201 to 206 load
                        // settings, sounds, images, frame data, trig tables and layout, raising
                        // the bar to 100, and step 300 opens the main menu. An exception skips the
                        // increment, so the same step runs again on the next tick.
                        if (splashStep == 0) {
                            GameAssets.backgroundImage = Image.createImage("/lo.png");
                            GameAssets.loadStrings();
                        } else if (splashStep == 151) {
                            Object obj = new Object();
                            // The logo image is shown only if the resource exists.
                            InputStream inputStream = obj.getClass().getResourceAsStream("/logo.png");
                            if (inputStream != null) {
                                inputStream.close();
                                GameAssets.backgroundImage = Image.createImage("/logo.png");
                                System.out.println("logo obstaja");
                            }
                            try {
                                Thread.sleep(500L);
                            } catch (Exception e) {
                            }
                        } else if (splashStep == 199) {
                            GameAssets.backgroundImage = Image.createImage("/int.png");
                            splashProgress = 5;
                        } else if (splashStep == 201) {
                            GameAssets.loadSettings();
                            splashProgress = 10;
                            System.out.println("score");
                        } else if (splashStep == 202) {
                            GameAssets.loadSounds(this);
                            splashProgress = 50;
                            System.out.println("sound");
                        } else if (splashStep == 203) {
                            GameAssets.loadImages(this);
                            splashProgress = 80;
                        } else if (splashStep == 204) {
                            Level.loadFrameData();
                            splashProgress = 92;
                        } else if (splashStep == 205) {
                            Car.scaleTables();
                            splashProgress = 94;
                        } else if (splashStep == 206) {
                            initLayout();
                            splashProgress = 100;
                        } else if (splashStep == 300) {
                            GameAssets.backgroundImage = null;
                            loadMainMenu();
                            setMode((byte) 3);
                        }
                        ++splashStep;
                    } catch (Exception e) {
                    }
                } else if (gameMode == 3) {
                    // Set from restartOnTrack; handling it here runs the transition on the tick
                    // loop.
                    if (restartPendingFlag) {
                        restartPendingFlag = false;
                        handleAction(0);
                    }
                    // A key held on a text screen keeps scrolling it one line per tick after 500
                    // ms.
                    if (containsType4(activeScript) && System.currentTimeMillis() - lastKeyTime > 500L) {
                        // a held key keeps scrolling the text
                        repaintPending = false;
                        switch (lastKeyCode) {
                            case 1:
                            case 50:
                                scrollRowsUp();
                                break;
                            case 6:
                            case 56:
                                scrollRowsDown();
                                break;
                            default:
                                break;
                        }
                    }
                    try {
                        Thread.sleep(25L);
                    } catch (Exception ex) {
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the left and right soft-key labels listed for the current action and a rule above
     * them; an action with an empty entry gets no bar.
     */
    public final void drawSoftKeys(Graphics g) {
        g.setFont(bodyFont);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (menuLabels[currentAction].length > 0) {
            int labelY = footerTop + (lineGap >> 1);
            int labelX = headerTop + 2;
            drawLabel(g, GameAssets.getText((short) menuLabels[currentAction][0]), labelX, labelY + 1, Graphics.TOP
                    | Graphics.LEFT, textColor);
            drawLabel(g, GameAssets.getText((short) menuLabels[currentAction][1]), screenRight - 2, labelY + 1, Graphics.TOP
                    | Graphics.RIGHT, textColor);
            g.setColor(textColor);
            g.fillRect(0, labelY - 2, canvasWidth, 2);
        }
    }

    /**
     * Draws a scrolling text box. The text is built once, while textCache is null (loadScript
     * clears it), and its full wrapped height goes into pendingScroll. visibleLines is the number
     * of whole lines that fit, for example (100 - 1) / 15 = 6.
     */
    private final void drawMenuItem(Graphics g, int x, int y, int width, int boxHeight, byte textId) {
        visibleLines = (boxHeight - 1) / bodyFont.getHeight();
        g.setColor(shadowColor);
        g.setClip(x, y, width + padding * 2, boxHeight);
        drawRowBackground(g, x, y, width + padding * 2, false);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (textCache == null) {
            switch (textId) {
                case -114:
                    textCache = formatString(GameAssets.getText((short) textId), directionKeys);
                    break;
                case -87:
                    // Track intro: the track name (-97 plus levelIndex) centered, its description
                    // (-87 plus levelIndex), and a note when auto-accelerate is on.
                    textCache = "\\c" + GameAssets.getText((short) (byte) (-97 + Level.levelIndex)) + "\n\\l" + GameAssets.getText((short) (byte) (-87 + Level.levelIndex));
                    if (Car.autoAccelerate) {
                        textCache = textCache + "\n\\c- - -\n" + GameAssets.getText((short) -100) + ' ' + GameAssets.getText((short) -50);
                    }
                    textScroll = 0;
                    break;
                case -76:
                    textCache = GameAssets.getText((short) textId);
                    textCache = formatString(textCache, new String[]{GameAssets.getText((short) (-58 + Level.playerPlace))});
                    textScroll = 0;
                    break;
                case -73:
                    textCache = scoreText;
                    textScroll = 0;
                    break;
                default:
                    // The hiscore text box shows table textId + 97, for example id -95 gives table
                    // 2.
                    if (activeScript == hiscoreScript && textId >= -97 && textId <= -88) {
                        textCache = GameAssets.getHiscoreText(textId - -97);
                        System.out.println("hiscore text> " + textCache);
                    } else {
                        textCache = GameAssets.getText((short) textId);
                    }
                    textScroll = 0;
                    break;
            }
            pendingScroll = measureTextHeight(textCache, width - padding * 2);
        }
        // The text block is centered vertically in the box. The scrollbar gets the shown height,
        // the full height and the bottom of the visible text.
        int textY = y + (boxHeight - visibleLines * bodyFont.getHeight() >> 1);
        int textHeight = visibleLines * bodyFont.getHeight();
        drawWrappedText(g, textCache, x + padding * 2, textY, width - padding * 2, textHeight, visibleLines * bodyFont.getHeight(), textScroll, textColor);
        drawScrollbar(g, scrollBarX, y, scrollBarWidth, boxHeight, textHeight, pendingScroll, textScroll + textHeight);
    }

    /**
     * Sizes the character grid to the box. For example, a 150-px box with 10-px characters and
     * 2-px padding gives 150 / 14 = 10 columns, and the 28 characters need (93 - 65 - 1) / 10 + 1
     * = 3 rows.
     */
    private final void drawList(Graphics g, int x, int y, int width, int height, int selected) {
        cellWidth = width / (maxCharWidth + (cellPadX << 1));
        viewRows = height / (charHeight + (cellPadY << 1));
        totalRows = (maxChar - minChar - 1) / cellWidth + 1;
        g.setColor(shadowColor);
        g.setClip(x, y, width, height);
        drawRowBackground(g, x, y, width, false);
        g.setColor(textColor);
        drawGrid(g, x, y, width, height, selected);
        drawScrollbar(g, scrollBarX, y, scrollBarWidth, height, viewRows, totalRows, topIndex + viewRows);
    }

    /**
     * Thumb size and position are percentages of total. For example, visible 90, total 300 and
     * position 90 on a 100-px bar with thumbSize 6 give an 88-px track, thumb top y + 7 and thumb
     * length 24. A total of 0 fills the whole track.
     */
    private final void drawScrollbar(Graphics g, int x, int y, int width, int height, int visible, int total, int position) {
        g.setClip(x, y, width, height);
        int clampedPosition = Math.min(Math.max(position, visible), total);
        int shown = Math.min(visible, total);
        int positionPercent = total > 0 ? clampedPosition * 100 / total : 100;
        int shownPercent = total > 0 ? shown * 100 / total : 100;
        int trackLength = height - thumbSize * 2;
        thumbLength = shownPercent * trackLength / 100;
        thumbY = y + positionPercent * trackLength / 100 - thumbLength + 1 + thumbSize;
        thumbLength = Math.max(thumbLength - 2, 2);
        g.setColor(textColor);
        g.fillRect(this.scrollThumbX + 1, thumbY, thumbSize - 1, thumbLength + 1);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        int arrowX = this.scrollThumbX;
        int topArrowY = y - 2 + thumbSize;
        int bottomArrowY = y + trackLength + 2 + thumbSize;
        // Draws the arrow triangles at both ends, each (thumbSize / 2) + 1 lines tall.
        for (int i = 0; i < (thumbSize >> 1) + 1; ++i) {
            g.drawLine(arrowX + i, topArrowY - i, arrowX - i + thumbSize, topArrowY - i);
            g.drawLine(arrowX + i, bottomArrowY + i, arrowX - i + thumbSize, bottomArrowY + i);
        }
    }

    /**
     * Besides drawing the white fill, stripes and title, this sets visibleRows and listTop for
     * drawMenuScreen. Rows are summed by height: a text box or grid (type 4 or 7) fills the rest
     * of the list, a gauge row (type 5) takes its image height, and other rows take one line. The
     * list is then centered in the space below the title.
     */
    private final void drawScriptRows(Graphics g) throws IOException {
        int lineCount = 0;
        if (activeScript != null) {
            for (int idx = 0; idx < activeScript.length >> 2; ++idx) {
                switch (activeScript[(idx << 2) + 1]) {
                    case 4:
                    case 7:
                        lineCount += listHeight - lineCount + padding;
                        break;
                    case 5: {
                        byte imageIdx = activeScript[(idx << 2) + 2];
                        lineCount += GameAssets.images[imageIdx].getHeight() + (iconPadding << 1) + padding;
                        break;
                    }
                    default:
                        lineCount += lineHeight + padding;
                        break;
                }
            }
            lineCount = (lineCount - padding) / lineHeight;
        }
        visibleRows = Math.min(listHeight / (lineHeight + padding), lineCount);
        listTop = footerHeight + padding + (listHeight - (visibleRows * (lineHeight + padding) - padding) >> 1);
        g.setColor(16777215);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        if (titleImage == null) {
            titleImage = Image.createImage("/title.png");
        }
        titleHeight = titleImage.getHeight();
        drawBackground(g, (byte) 0);
        drawTitleFrame(g);
        g.drawImage(titleImage, canvasWidth / 2, titleHeight / 2 + 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws up to visibleRows + 1 rows from scrollOffset and dispatches on each row's type byte.
     * Text boxes and grids take the height of the rows still left; they subtract lineHeight
     * because the common step at the end of the loop adds it back.
     */
    private final void drawMenuScreen(Graphics g) {
        drawCounter = scrollOffset;
        g.setColor(shadowColor);
        g.setClip(listLeft, listTop, listWidth, listHeight);
        int targetTop = listTop;
        for (int i = 0; i <= visibleRows && i < activeScript.length >> 2; ++i) {
            int targetRow = scrollOffset + i;
            int rowX = listLeft;
            byte rowType = activeScript[(targetRow << 2) + 1];
            byte rowValue = activeScript[targetRow << 2];
            if (rowType == 1) {
                drawRow(g, rowValue, targetTop, targetRow == activeRow, (short) targetRow);
            } else if (rowType == 2) {
                drawToggleRow(g, (byte) (rowValue + activeScript[(targetRow << 2) + 3]), targetTop, targetRow == activeRow, (short) targetRow);
            } else if (rowType == 3) {
                drawRowStatic(g, rowValue, rowX, targetTop, (short) targetRow);
            } else if (rowType == 4) {
                if (activeScript == hiscoreScript) {
                    rowValue = activeScript[(targetRow << 2) + 3];
                }
                int boxSpan = (visibleRows - i) * (bodyFont.getHeight() + (padding << 1)) - padding;
                int boxHeight = boxSpan - (bodyFont.getHeight() >> 1);
                drawMenuItem(g, rowX, targetTop, textWidth, boxHeight, rowValue);
                targetTop = targetTop + boxHeight - lineHeight;
            } else if (rowType == 5) {
                targetTop += drawGauges(g, activeScript[(targetRow << 2) + 2], activeScript[(targetRow << 2) + 3], rowX, targetTop) - lineHeight + (iconPadding << 1);
            } else if (rowType == 8) {
                drawRowStatic(g, rowValue, rowX, targetTop, (short) targetRow);
            } else if (rowType == 7) {
                int boxSpan = (visibleRows - i) * (bodyFont.getHeight() + (padding << 1)) - padding;
                int boxHeight = boxSpan - (bodyFont.getHeight() >> 1);
                drawList(g, rowX + padding, targetTop, textWidth, boxHeight, charCursor);
                targetTop = targetTop + boxHeight - lineHeight;
            }
            targetTop = targetTop + lineHeight + padding;
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Every grid cell is as wide as the widest character from minChar to maxChar - 1.
     */
    private final int measureMaxCharWidth() {
        int widest = 0;
        for (int ch = minChar; ch < maxChar; ch++) {
            int charWidth;
            if ((charWidth = bodyFont.charWidth((char) ch)) > widest) {
                widest = charWidth;
            }
        }
        return widest;
    }

    /**
     * Centers the grid with the spare pixels and draws one character per cell from row topIndex.
     * It moves to a new row when the next cell would pass the right edge and stops when a row
     * would pass the bottom.
     */
    private final int drawGrid(Graphics g, int x, int y, int width, int height, int selected) {
        g.setClip(x, y, width, height);
        int spareX = width - cellWidth * (maxCharWidth + (cellPadX << 1));
        int spareY = height - Math.min(totalRows, viewRows) * (charHeight + (cellPadY << 1));
        int cellX = x + cellPadX + (spareX >> 1);
        int cellY = y + cellPadY + (spareY >> 1);
        g.setFont(bodyFont);
        for (int ch = minChar + topIndex * cellWidth; ch < maxChar && cellY + charHeight + (cellPadY << 1) < y + height; ch++) {
            if (ch == selected) {
                g.setColor(selectColor);
                drawRowBackground(g, cellX - (cellPadX >> 1), cellY - (cellPadY >> 1), maxCharWidth + cellPadX, true);
                g.setColor(highlightColor);
            } else {
                g.setColor(textColor);
            }
            int shownChar = ch;
            if (ch == 91) {
                shownChar = 32;
            } else if (ch == 92) {
                shownChar = 60;
            }
            g.drawChar((char) shownChar, cellX + (maxCharWidth >> 1), cellY + bodyFont.getBaselinePosition(), Graphics.BASELINE | Graphics.HCENTER);
            if ((cellX += maxCharWidth + (cellPadX << 1)) + (spareX >> 1) > x + width) {
                cellY += charHeight + (cellPadY << 1);
                cellX = x + cellPadX + (spareX >> 1);
            }
        }
        return topIndex + cellWidth * viewRows;
    }

    private static final void drawLabel(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the lines that wrapText produces, moving down one font height per line, and only draws
     * those overlapping the window from scroll to scroll + viewHeight. \r right-aligns, \c centers
     * until a later \l line, and a line with both \l and \r is split to both edges. Past the end
     * of the text wrapText returns empty lines, so the loop still ends when the window is filled.
     */
    private static final void drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int viewHeight, int scroll, int color) {
        int lineTop = 0;
        int offset = 0;
        int lineY = y - scroll;
        g.setClip(x - 2, y - 2, width + 4, height + 4);
        short centerIndex = -1;
        while (lineTop < scroll + viewHeight) {
            String line = wrapText(text, offset, width);
            int rowHeight = lineLen();
            short rightIndex = (short) line.indexOf("\\r");
            if (centerIndex == -1) {
                centerIndex = (short) line.indexOf("\\c");
            }
            short leftIndex;
            if ((leftIndex = (short) line.indexOf("\\l")) != -1) {
                centerIndex = -1;
            }
            if (lineTop >= scroll && lineTop < scroll + viewHeight
                    || lineTop + rowHeight > scroll && lineTop + rowHeight < scroll + viewHeight
                    || lineTop <= scroll && lineTop + rowHeight >= scroll + viewHeight) {
                if (rightIndex != -1 && leftIndex != -1) {
                    drawLabel(g, stripMarkup(line.substring(leftIndex, rightIndex), true), x, lineY + 1, Graphics.TOP
                            | Graphics.LEFT, color);
                    drawLabel(g, stripMarkup(line.substring(rightIndex, line.length()), true), x
                            + width, lineY + 1, Graphics.TOP | Graphics.RIGHT, color);
                } else {
                    int anchor;
                    int labelX;
                    if (rightIndex != -1 && rightIndex < offset + line.length()) {
                        anchor = Graphics.RIGHT;
                        labelX = x + width;
                    } else if (centerIndex != -1 && centerIndex < offset + line.length()) {
                        anchor = Graphics.HCENTER;
                        labelX = x + (width >> 1);
                    } else {
                        labelX = x;
                        anchor = Graphics.LEFT;
                    }
                    drawLabel(g, stripMarkup(line, true), labelX, lineY + 1, Graphics.TOP | anchor, color);
                }
            }
            offset += line.length();
            lineTop += rowHeight;
            lineY += rowHeight;
        }
    }

    /**
     * Only image 4 is drawn: three gauges cut from thirds of the image, side by side. The first
     * bar is 24 * health / maxHealth + 1 px, for example 20/40 gives 13. Each upgrade level adds a
     * 4-px block, 9 px apart on gauge 1 and 7 px apart on gauge 2. The highlighted gauge is
     * framed. Returns the height used; small screens report 10 px less.
     */
    private final int drawGauges(Graphics g, byte imageIdx, byte selected, int x, int y) {
        int gaugeHeight = 0;
        int top = y + iconPadding;
        switch (imageIdx) {
            case 4: {
                if (canvasHeight < 120) {
                    top -= 5;
                }
                Image image = GameAssets.images[imageIdx];
                int gaugeWidth = image.getWidth() / 3;
                gaugeHeight = image.getHeight();
                short step = (short) (gaugeWidth + (iconPadding << 2) - iconPadding);
                int gaugeX = x + (listWidth >> 1) - gaugeWidth - (iconPadding << 2) - (gaugeWidth >> 1) + iconPadding;
                int barY = top + 28;
                int barX = gaugeX + 2;
                int color = g.getColor();
                valueWidth = (short) (gaugeWidth + (iconPadding << 1));
                for (int i = 0; i < 3; i++) {
                    columnX[i] = (short) (gaugeX - iconPadding);
                    g.setClip(gaugeX, top, gaugeWidth, gaugeHeight);
                    g.drawImage(image, gaugeX - gaugeWidth * i, top, Graphics.TOP | Graphics.LEFT);
                    g.setColor(gaugeColor);
                    if (i == 0) {
                        // The first gauge is a bar of up to 25 px scaled by slotHealth over
                        // slotMaxHealth; the others show one block per level.
                        g.fillRect(barX, barY, 24 * Car.slotHealth[selectedSlot] / Car.slotMaxHealth[selectedSlot] + 1, 2);
                    } else {
                        byte level = Car.slotUpgrades[selectedSlot][i - 1];
                        for (int j = 0; j < level; j++) {
                            if (i == 1) {
                                g.fillRect(barX + 6 + 9 * j, barY, 4, 2);
                            } else {
                                g.fillRect(barX + 7 * j, barY, 4, 2);
                            }
                        }
                    }
                    if (selected == -67 + i) {
                        g.setClip(gaugeX - iconPadding, top - iconPadding, gaugeWidth + (iconPadding << 1) + 1, gaugeHeight + (iconPadding << 1) + 1);
                        g.setColor(textColor);
                        g.drawRect(gaugeX - iconPadding, top - iconPadding, gaugeWidth + (iconPadding << 1) - 1, gaugeHeight + (iconPadding << 1) - 2);
                    }
                    g.setColor(color);
                    gaugeX += step;
                    barX += step;
                }
                if (canvasHeight < 120) {
                    gaugeHeight -= 10;
                }
                break;
            }
            default:
                break;
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
        return gaugeHeight;
    }

    /**
     * Fills a lineHeight-tall bar inset 2 px on each side for a selected row, or only sets the
     * shadow color otherwise; the clip is reset either way.
     */
    private final void drawRowBackground(Graphics g, int x, int y, int width, boolean selected) {
        if (selected) {
            g.setColor(selectColor);
            g.fillRect(x + 2, y, width - 4, lineHeight);
        } else {
            g.setColor(shadowColor);
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    private final void drawRow(Graphics g, byte textId, int y, boolean selected, short row) {
        drawRowBackground(g, listLeft, y, listWidth, selected);
        drawRowValue(g, textId, y, selected, row);
    }

    /**
     * Keeps the caller's clip, because drawRowValue resets it to the full canvas.
     */
    private final void drawRowStatic(Graphics g, byte textId, int x, int y, short row) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setColor(shadowColor);
        drawRowBackground(g, x, y, listWidth, false);
        g.setColor(textColor);
        drawRowValue(g, textId, y, false, row);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Builds the label for a text id. Toggle rows append text -99 when on and -98 when off.
     * Credits fill %0. The name row shows inputChars centered. A slot row shows its name and
     * track, for example "ABCD (3)", or the placeholder for a new slot.
     */
    private final void drawRowValue(Graphics g, byte index, int y, boolean flagSelected, short cursorPos) {
        String rowLabel;
        switch (index) {
            case -102:
                rowLabel = GameAssets.soundEnabled ? new StringBuffer().append(GameAssets.getText((short) index)).append(GameAssets.getText((short) -99)).toString() : new StringBuffer().append(GameAssets.getText((short) index)).append(GameAssets.getText((short) -98)).toString();
                break;
            case -101:
                rowLabel = GameAssets.musicEnabled ? new StringBuffer().append(GameAssets.getText((short) index)).append(GameAssets.getText((short) -99)).toString() : new StringBuffer().append(GameAssets.getText((short) index)).append(GameAssets.getText((short) -98)).toString();
                break;
            case -100:
                rowLabel = Car.autoAccelerate ? new StringBuffer().append(GameAssets.getText((short) index)).append(GameAssets.getText((short) -99)).toString() : new StringBuffer().append(GameAssets.getText((short) index)).append(GameAssets.getText((short) -98)).toString();
                break;
            case -64:
                rowLabel = formatString(GameAssets.getText((short) index), new String[]{
                    Integer.toString(Car.credits[selectedSlot])
                });
                break;
            case -61:
                rowLabel = "\\c" + new String(inputChars);
                break;
            case -43:
                if (Car.slotTracks[cursorPos] == 1) {
                    rowLabel = GameAssets.getText((short) index);
                } else {
                    rowLabel = Car.slotNames[cursorPos] + " (" + Car.slotTracks[cursorPos] + ")";
                }
                break;
            default:
                if (activeScript == trackIntroScript && index == -97) {
                    rowLabel = GameAssets.getText((short) (index + Level.levelIndex));
                } else {
                    rowLabel = GameAssets.getText((short) index);
                }
                break;
        }
        int labelColor = textColor;
        if (flagSelected) {
            labelColor = highlightColor;
        }
        boolean alignLeft = rowLabel.indexOf("\\l") > -1;
        boolean alignRight = rowLabel.indexOf("\\r") > -1;
        int anchor = Graphics.HCENTER;
        int labelX = listLeft + (listWidth >> 1);
        if (alignLeft) {
            anchor = Graphics.LEFT;
            labelX = listLeft + 16;
        } else if (alignRight) {
            anchor = Graphics.RIGHT;
            labelX = listLeft + listWidth - 16;
        }
        g.setFont(bodyFont);
        if (index != -63) {
            int baseY = y + lineGap + bodyFont.getBaselinePosition() + 1;
            String plainLabel = stripMarkup(rowLabel, false);
            int pageOffset = 0;
            int labelWidth;
            // labels wider than the list scroll sideways while selected
            if (anchor == Graphics.HCENTER && (labelWidth = bodyFont.stringWidth(plainLabel)) > listWidth) {
                labelX = labelX - (listWidth >> 1) + (labelWidth >> 1) + 2;
                if (flagSelected) {
                    pageOffset = textScrollOffset;
                    ++textScrollOffset;
                    if (textScrollOffset > labelWidth + 2 - listWidth) {
                        --textScrollOffset;
                        ++scrollPage;
                        if (scrollPage > 10) {
                            scrollPage = 0;
                            textScrollOffset = -10;
                        }
                    }
                }
            }
            drawLabel(g, plainLabel, labelX - pageOffset, baseY, Graphics.BASELINE | anchor, labelColor);
            g.setClip(0, 0, canvasWidth, canvasHeight);
            return;
        }
        // Price row: under each gauge it shows the price of the next level, or " / " once that
        // gauge is at its cap.
        for (byte gaugeColIdx = 0; gaugeColIdx < columnX.length; gaugeColIdx++) {
            short gaugeValue = gaugeColIdx == 0 ? Car.slotHealth[selectedSlot] : (short) Car.slotUpgrades[selectedSlot][gaugeColIdx - 1];
            drawLabel(g,
                    capOf(gaugeColIdx) != gaugeValue ? rowLabel + Integer.toString(priceOf(gaugeColIdx, gaugeValue)) : " / ",
                    columnX[gaugeColIdx] + (valueWidth >> 1), y + lineGap + bodyFont.getBaselinePosition() + 1, Graphics.BASELINE | Graphics.HCENTER, labelColor);
        }
    }

    /**
     * Draws a cycling row: a left triangle growing to half the row height, an outline (or a
     * highlight when selected), a right triangle shrinking back, then the label. drawCursor holds
     * the half-height between the two loops.
     */
    private final void drawToggleRow(Graphics gfx, byte textId, int y, boolean selectedFlag, short rowIndex) {
        drawCounter += 1L;
        int arrowColor = textColor;
        drawCursor = 0;
        int labelCenter = y + (lineHeight >> 1);
        gfx.setColor(arrowColor);
        int arrowX = listLeft;
        // left arrow
        for (int i = 0; drawCursor < lineHeight >> 1 && i < lineHeight; i++) {
            gfx.drawLine(arrowX, labelCenter - drawCursor, arrowX, labelCenter + drawCursor);
            drawCursor++;
            arrowX++;
        }
        drawCursor--;
        if (!selectedFlag) {
            gfx.setColor(textColor);
            gfx.drawRect(arrowX + 2, y, listWidth - lineHeight - 4 - 1, lineHeight - 1);
        } else {
            drawRowBackground(gfx, arrowX, y, listWidth - lineHeight, selectedFlag);
        }
        int rightX = arrowX + (listWidth - lineHeight);
        gfx.setColor(arrowColor);
        // right arrow
        for (int i = 0; drawCursor >= 0 && i < lineHeight; i++) {
            gfx.drawLine(rightX, labelCenter - drawCursor, rightX, labelCenter + drawCursor);
            drawCursor--;
            rightX++;
        }
        drawRowValue(gfx, textId, y, selectedFlag, rowIndex);
    }

    private final void scrollRowsUp() {
        if (textScroll > 0) {
            textScroll -= bodyFont.getHeight();
        }
    }

    private final void scrollRowsDown() {
        // Scrolls down only while the line after the visible ones still lies within the full text
        // height.
        if (textScroll + (visibleLines + 1) * bodyFont.getHeight() <= pendingScroll) {
            textScroll += bodyFont.getHeight();
        }
    }

    /**
     * Any text-box row (type 4) makes up and down scroll text instead of moving the selection, and
     * enables the held-key scroll.
     */
    private final boolean containsType4(byte[] row) {
        int rows = row.length >> 2;
        for (int i = 0; i < rows; ++i) {
            if (row[(i << 2) + 1] == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one font height per wrapped line, for example 5 lines of a 15-px font give 75.
     */
    protected final int measureTextHeight(String text, int maxWidth) {
        int totalHeight = 0;
        int length = text.length();
        String line;
        for (int y = 0; y < length; y += line.length()) {
            line = wrapText(text, y, maxWidth);
            totalHeight += lineLen();
        }
        return totalHeight;
    }

    /**
     * Returns one line starting at start. Words end at the next newline, space, or a '.' that
     * comes before the space and is not the last character. Word widths plus one space each are
     * added until the width is passed, and the line then ends at the previous break. A single word
     * wider than the line is cut by characters, and a newline always ends the line. Separators
     * stay inside the returned lines, so callers can step through the text by line length.
     */
    public static final String wrapText(String text, int start, int maxWidth) {
        int lineWidth = 0;
        int pos = start;
        int breakIndex = start;
        boolean lineBreak = false;
        int textLen = text.length();
        int lineStart = pos;
        int charW = RaceCanvas.bodyFont.charWidth(' ');
        while (true) {
            int previousBreak = breakIndex;
            int newline = text.indexOf(10, pos);
            int space = text.indexOf(32, pos);
            int dot;
            if ((dot = text.indexOf(46, pos)) < text.length() - 1 && (space < 0 || dot >= 0 && dot < space - 1)) {
                space = dot;
            }
            if (newline > 0 && space > 0) {
                if (space < newline) {
                    breakIndex = space;
                } else {
                    breakIndex = newline;
                    lineBreak = true;
                }
            } else if (newline > 0) {
                breakIndex = newline;
                lineBreak = true;
            } else if (space > 0) {
                breakIndex = space;
            } else {
                breakIndex = text.length();
            }
            int wordWidth = RaceCanvas.bodyFont.stringWidth(text.substring(pos, breakIndex));
            if (activeScript == outroScript) {
                wordWidth = RaceCanvas.monoFont.stringWidth(text.substring(pos, breakIndex));
            }
            lineWidth += wordWidth + charW;
            pos = breakIndex + 1;
            if (lineWidth > maxWidth) {
                if (previousBreak > start) {
                    pos = previousBreak;
                } else {
                    // a single word wider than the line is cut by characters
                    int charsWidth = 0;
                    int i = start;
                    char ch;
                    while (i < textLen && (ch = text.charAt(i++)) != '\n' && (charsWidth += RaceCanvas.bodyFont.charWidth(ch)) < maxWidth) {
                    }
                    pos = i;
                }
            } else if (breakIndex >= 0 && breakIndex < textLen) {
                if (!lineBreak) {
                    continue;
                }
            } else {
                pos = breakIndex;
            }
            return text.substring(lineStart, pos);
        }
    }

    private static final int lineLen() {
        return RaceCanvas.bodyFont.getHeight();
    }

    /**
     * Each marker is found in text and cut out of result in the order \r, \c, \l; the result is
     * trimmed if trim is set.
     */
    private static final String stripMarkup(String text, boolean trim) {
        String result = text;
        int rightIndex = text.indexOf("\\r");
        if (rightIndex > -1) {
            result = result.substring(0, rightIndex) + result.substring(rightIndex
                    + 2, result.length());
        }
        int centerIndex = text.indexOf("\\c");
        if (centerIndex > -1) {
            result = result.substring(0, centerIndex) + result.substring(centerIndex
                    + 2, result.length());
        }
        int leftIndex = text.indexOf("\\l");
        if (leftIndex > -1) {
            result = result.substring(0, leftIndex) + result.substring(leftIndex
                    + 2, result.length());
        }
        if (trim) {
            result = result.trim();
        }
        return result;
    }

    /**
     * Searches from row for a selectable row (type 1 or 2), wrapping past the end to row 0, and
     * stops at startRow. In the multiplayer menu, going down from row 2 wraps to row 0, skips it
     * as static text and returns row 1.
     */
    private final byte nextSelectableForward(byte startRow, byte row, byte[] script) {
        if (row != startRow && script != null) {
            if (row >= script.length >> 2) {
                return nextSelectableForward(startRow, (byte) 0, script);
            }
            byte rowType;
            if ((rowType = script[(row << 2) + 1]) != 1 && rowType != 2) {
                return nextSelectableForward(startRow, (byte) (row + 1), script);
            }
            return row;
        }
        return row;
    }

    /**
     * The same search as nextSelectableForward, going backward and wrapping from row 0 to the last
     * row.
     */
    private final byte nextSelectableBack(byte startRow, byte row, byte[] script) {
        if (row != startRow && script != null) {
            if (row < 0) {
                return nextSelectableBack(startRow, (byte) ((script.length >> 2) - 1), script);
            }
            byte rowType;
            if ((rowType = script[(row << 2) + 1]) != 1 && rowType != 2) {
                return nextSelectableBack(startRow, (byte) (row - 1), script);
            }
            return row;
        }
        return row;
    }

    // replaces %0, %1, ... with the given values
    public final String formatString(String text, String[] values) {
        // Each search starts where the previous placeholder was found, so the placeholders must
        // appear in order; only the first match of each is replaced.
        String result = text;
        int index = 0;
        for (int i = 0; i < values.length; i++) {
            String placeholder = "%" + i;
            if ((index = result.indexOf(placeholder, index)) > -1) {
                result = result.substring(0, index) + values[i] + result.substring(index
                        + placeholder.length(), result.length());
            }
        }
        return result;
    }

    /**
     * Draws the end caps and five lights, each lit while countdown / 8 is above 4 - i, so they go
     * dark from the left. From 54, light 0 goes dark at 39 and all are dark from 7. At countdowns
     * 40, 32, 24 and 16 sound 10 plays, and at 8 sound 11 plays.
     */
    public final void drawStartLights(Graphics g) {
        short capWidth = TileSprite.frameTable[7][0][2];
        short lightWidth = TileSprite.frameTable[7][1][2];
        short lightHeight = TileSprite.frameTable[7][1][3];
        int totalWidth = 2 * capWidth + 5 * lightWidth;
        int bulbSize = lightWidth - 2;
        int startX = centerX - totalWidth / 2;
        drawSprite(g, startX, 32, 7, 6, 0);
        int lightX = startX + capWidth;
        for (byte i = 0; i < 5; i++) {
            boolean lit = true;
            if (countdown > 0 && countdown / 8 <= 4 - i) {
                lit = false;
            }
            if (countdown == 8 * (5 - i)) {
                if (i < 4) {
                    GameAssets.playTrack(null, (byte) 10);
                    System.out.println("bleep!");
                } else {
                    GameAssets.playTrack(null, (byte) 11);
                    System.out.println("bleeeeeeeeep!");
                }
            }
            drawSprite(g, lightX, 32, 7, 6, 1);
            if (lit) {
                g.setColor(16711680);
                int bulbX = lightX + (lightWidth - bulbSize) / 2;
                int bulbY = 32 + (lightHeight - bulbSize) / 2;
                g.setColor(16711680);
                g.fillArc(bulbX, bulbY, bulbSize, bulbSize, 0, 360);
            }
            lightX += lightWidth;
        }
        drawSprite(g, lightX, 32, 7, 6, 2);
    }

    /**
     * Switches the mode and runs its entry steps. Opening a menu restarts music track 0 after the
     * first menu paint and sets pauseStart so run can shift the race timers. In two-phone play,
     * leaving the race for the pause menu sends message 13 to the peer.
     */
    public static final void setMode(byte mode) {
        gameMode = mode;
        System.out.println("               mode" + gameMode + " " + verbose);
        if (gameMode == 3) {
            if (!firstPaintPending) {
                GameAssets.stopAllTracks();
                GameAssets.playTrack(null, (byte) 0);
            }
            if (multiplayer && currentAction == 7 && resumeFlag == 0) {
                resumeFlag = 1;
                netLink.sendMessage((byte) 13, (byte) -1, resumeFlag);
            }
            pauseStart = nowMillis;
            resumeFlag = 0;
            return;
        }
        if (gameMode == 1) {
            System.out.println("               IZPIS VSEGA SRANJA" + activeRow + " " + currentAction + " " + resumeFlag + " " + lastAction + " " + multiplayer);
            // Entering the race sends message 14 with row 0 when resuming. Coming from action 5
            // does not count, but the back choice from the pause menu does. A host entering from
            // the pause menu's restart row sends message 14 with row 1 and clears pendingAction.
            if (activeRow == 0 && multiplayer && currentAction == 6 && resumeFlag == 0 && lastAction != 5 || multiplayer && currentAction == 6 && lastMenuIndex == 1) {
                activeRow = 0;
                resumeFlag = 1;
                System.out.println("      poslal RESUME" + netSession.serverMode);
                netLink.sendMessage((byte) 14, activeRow, resumeFlag);
            } else if (activeRow == 1 && multiplayer && currentAction == 6 && resumeFlag == 0 && netSession.serverMode) {
                resumeFlag = 1;
                System.out.println("      poslal RESTART1" + netSession.serverMode);
                netLink.sendMessage((byte) 14, activeRow, resumeFlag);
                pendingAction = 0;
                System.out.println("      poslal RESTART2" + netSession.serverMode);
            }
            if (GameAssets.soundEnabled) {
                GameAssets.stopAllTracks();
            }
            resumeFlag = 0;
        }
    }

    /**
     * Health costs the same amount each time; an upgrade costs by its current level, so Car.prices
     * must have an entry for each level below capOf.
     */
    public static final int priceOf(byte gaugeIndex, int level) {
        if (gaugeIndex == 0) {
            return Car.prices[gaugeIndex][0];
        }
        return Car.prices[gaugeIndex][level];
    }

    /**
     * Health is capped at the slot's maximum health, gauge 1 at 2 levels and gauge 2 at 4.
     */
    public static final int capOf(byte gaugeIndex) {
        if (gaugeIndex == 0) {
            return Car.slotMaxHealth[selectedSlot];
        }
        if (gaugeIndex == 1) {
            return 2;
        }
        return 4;
    }

    public final void playerUpdate(Player player, String event, Object data) {
        if (event.equals("endOfMedia")) {
            GameAssets.playTrack(null, (byte) 0);
        }
    }

    /**
     * Fills twelve horizontal stripes, each height / 12 + 1 px, for example 18 px on a 208-px
     * screen. Mode 0 and mode 1 give two color sets.
     */
    private final void drawBackground(Graphics g, byte mode) {
        stripeCount = 12;
        stripeHeight = canvasHeight / stripeCount + 1;
        for (int stripe = 0; stripe < stripeCount; ++stripe) {
            if (mode == 0) {
                switch (stripe) {
                    case 0:
                        g.setColor(26367);
                        break;
                    case 1:
                        g.setColor(21998);
                        break;
                    case 2:
                        g.setColor(21981);
                        break;
                    case 3:
                        g.setColor(21964);
                        break;
                    case 4:
                        g.setColor(17595);
                        break;
                    case 5:
                        g.setColor(13226);
                        break;
                    case 6:
                        g.setColor(13209);
                        break;
                    case 7:
                        g.setColor(13192);
                        break;
                    case 8:
                        g.setColor(8823);
                        break;
                    case 9:
                        g.setColor(8806);
                        break;
                    case 10:
                        g.setColor(4437);
                        break;
                    case 11:
                        g.setColor(4420);
                        break;
                    default:
                        break;
                }
            } else if (mode == 1) {
                switch (stripe) {
                    case 0:
                        g.setColor(15605021);
                        break;
                    case 1:
                        g.setColor(15604507);
                        break;
                    case 2:
                        g.setColor(13375769);
                        break;
                    case 3:
                        g.setColor(12261400);
                        break;
                    case 4:
                        g.setColor(11147031);
                        break;
                    case 5:
                        g.setColor(10032662);
                        break;
                    case 6:
                        g.setColor(8918036);
                        break;
                    case 7:
                        g.setColor(7803410);
                        break;
                    case 8:
                        g.setColor(6689041);
                        break;
                    case 9:
                        g.setColor(5574672);
                        break;
                    case 10:
                        g.setColor(2231308);
                        break;
                    case 11:
                        g.setColor(0);
                        break;
                    default:
                        break;
                }
            }
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.fillRect(0, stripe * stripeHeight, canvasWidth, stripeHeight);
        }
    }

    /**
     * Draws a white band with a frame of lines around the titleHeight area that the title image is
     * centered in.
     */
    private final void drawTitleFrame(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(16777215);
        g.fillRect(2, 2, canvasWidth - 4, titleHeight - 6);
        g.setColor(5609983);
        g.drawLine(0, 0, 0, titleHeight - 5);
        g.drawLine(0, 0, canvasWidth, 0);
        g.drawLine(canvasWidth - 1, 0, canvasWidth - 1, titleHeight - 5);
        g.drawLine(0, titleHeight - 4, canvasWidth, titleHeight - 4);
        g.drawLine(2, titleHeight - 1, canvasWidth - 3, titleHeight - 1);
    }

    /**
     * The link thread gets 500 ms to start. Two-phone play then uses 2 cars, and a failure falls
     * back to single player with 4. The confirm transition follows: the host screen (26) moves to
     * track choice (28) and the join screen (27) to the wait screen (29).
     */
    public final void setLink(L2capLinkThread link) {
        netLink = link;
        try {
            netLink.start();
            Thread.sleep(500L);
            multiplayer = true;
            Level.carCount = 2;
        } catch (Exception e) {
            multiplayer = false;
            Level.carCount = 4;
        }
        repaintPending = false;
        handleAction(0);
        netLink.sendHandshake();
    }

    // Called by the search thread once gameNames holds the games found, or by startClient when the
    // search cannot start: joins the first, or goes back as the back key does when none was found;
    // nothing once the join screen was left.
    public final void discoveryFinished() {
        if (currentAction != 27) {
            return;
        }
        if (gamesFound > 0) {
            startSession();
        } else {
            handleAction(1);
        }
    }

    /**
     * Connection index 0 selects the first game found before the session starts.
     */
    public final void startSession() {
        BluetoothLink.connectionIndex = 0;
        System.out.println("connected to :");
        netSession.start();
    }

    /**
     * Records the peer's track and leaves the transition to run. On the wait screen, [29][0] leads
     * to action 5, which starts that track: track 4 is stored as 3 and read back as 4.
     */
    public final void restartOnTrack(byte track) {
        remoteTrack = track;
        // The track row stores the track minus 1, matching the +1 in action 5.
        trackChoiceScript[7] = (byte) (remoteTrack - 1);
        restartPendingFlag = true;
    }
}
