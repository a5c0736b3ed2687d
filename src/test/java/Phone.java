import java.lang.reflect.Method;

/**
 * Starts the game as the phone does (creates Game and calls startApp) and plays it by keys, one
 * game tick (RaceCanvas.run) at a time.
 */
public class Phone {
    /**
     * MIDP number-key codes for 2, 8, 4 and 6; -6 and -7 serve as OK and BACK.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, OK = -6, BACK = -7;
    static Game game;
    static RaceCanvas canvas;

    static RaceCanvas start() throws Exception {
        if (game == null) {
            game = new Game();
            // startApp is protected in MIDlet, hence reflection.
            Method startApp = Game.class.getDeclaredMethod("startApp");
            startApp.setAccessible(true);
            startApp.invoke(game);
            canvas = game.gameCore;
            // At most 400 ticks to reach mode 3; no error if it never does.
            for (int i = 0; i < 400 && RaceCanvas.gameMode != 3; i++) {
                canvas.run();
            }
        }
        return canvas;
    }

    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    static void paint() {
        canvas.paint(javax.microedition.lcdui.Image.createImage(RaceCanvas.canvasWidth, RaceCanvas.canvasHeight).getGraphics());
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            canvas.run();
        }
    }
}
