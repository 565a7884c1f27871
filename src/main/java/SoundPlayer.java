import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class SoundPlayer {

//sound volume
    public int volume = 6;

//sound enable
    public boolean enabled = true;

    InputStream stream;
    Player player = null;

    /**
     * The argument is not used; every instance loads /get.wav.
     */
    SoundPlayer(int sound_number) {
        load();
    }

    public void load() {
        try {
            stream = getClass().getResourceAsStream("/get.wav");
            player = Manager.createPlayer(stream, "audio/x-wav");
            player.realize();
            // Realized and prefetched up front so start has less to do at play time. On failure
            // the trace is printed and player may stay null.
            player.prefetch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

//play the selected sound once
    public void play() {

//stop previous sound
        stop();

//make sure sound is enabled
        if (enabled) {
            try {
                // A stopped MMAPI Player resumes from its current media time, so rewind it first.
                player.setMediaTime(0);
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

//stop the selected sound
    public void stop() {

//make sure the player is still alive
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

//set the enable value for sound
    public void setEnabled(boolean flag) {

        enabled = flag;

    }

//returns whether sound is enabled
    public boolean isEnabled() {
        return enabled;
    }
}
