import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays MIDI files in numbered slots; slot 0 holds the menu track.
 */
public final class SoundManager {
    public static final SoundInstance[] slots = new SoundInstance[4];
    private static final SoundManager instance = new SoundManager();

    public static SoundManager create() {
        return instance;
    }

    public static SoundInstance get(int slot) {
        return slots[slot];
    }

    /** Starts the file in the slot, replacing what played there; a device that cannot play leaves the slot empty. */
    public void play(String path, boolean loop, int slot) {
        if (slots[slot] != null) {
            // stop closes the old player, frees the slot and updates soundEnabled before the new
            // player is made.
            slots[slot].stop();
        }
        try {
            Player p = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            p.realize();
            // -1 repeats without end; 1 plays once.
            p.setLoopCount(loop ? -1 : 1);
            p.start();
            // The slot is filled only after start succeeds, so any failure leaves it empty.
            slots[slot] = new SoundInstance(p, slot);
            App.soundEnabled = slots[0] != null;
        } catch (Exception e) {
            Log.error("play " + path, e);
        }
    }
}
