import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class OceanSprite extends MIDlet {

// The display for this MIDlet
    protected Display display;

// game screen
    private GameCanvas gameScreen = null;

//game loop screen
    GameLoop gameLoop = null;

//sound
    SoundPlayer sound = new SoundPlayer(1);

//instance
    private static OceanSprite instance = null;

//initialize the game display and loop objects
    public OceanSprite() {

//get the display
        display = Display.getDisplay(this);

//set up the game screen and thread
        gameScreen = new GameCanvas(display,this, sound);

        // Set in the constructor, so getInstance returns null until the AMS has constructed the
        // MIDlet.
        instance = this;

        gameLoop = new GameLoop(display, gameScreen, this, sound);

    }

//the startApp method is provided by MIDlet
//this code will only start the game loops running
//if the game screen is not paused.
    public void startApp() {

        // pauseApp sets paused, so on resume the loop and canvas are not started a second time;
        // only the canvas is made current again.
        if (!gameScreen.paused) {

//start the game screen and loop rolling
            gameLoop.start();
            gameScreen.show();

        }

//set the displayable to the game canvas
        display.setCurrent(gameScreen);

    }

    public static OceanSprite getInstance() {
        return instance;
    }

    public void exit() {

//notify the ams of exit
        destroyApp(true);
        notifyDestroyed();
    }

//when the pauseApp method is called, we stop any audio,
//mark the game as paused and notify the ams.
    public void pauseApp() {

//stop the sound
        sound.stop();

//mark audio and game as paused
        gameScreen.audioPaused = true;
        // Read by startApp on resume to skip restarting the game loop.
        gameScreen.paused = true;

//notify the ams your application is paused
        notifyPaused();

    }

//the destroyApp method is called by the ams to signal
//that the MIDlet is being destroyed.
    public void destroyApp(boolean unconditional) {

        gameLoop = null;
        gameScreen = null;
        display.setCurrent(null);

//release the sound player, and with it its stream
        if (sound.player != null) {
            sound.player.close();
        }

        notifyDestroyed();
    }

}
