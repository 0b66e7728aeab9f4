import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One sound playing in a slot of SoundManager.
 */
public final class SoundInstance {
    public boolean muted;
    public Player player;
    public int slot;

    public SoundInstance(Player player, int slot) {
        this.player = player;
        this.slot = slot;
    }

    /** Sets the volume 0-100 and plays again if the sound was muted or paused. */
    public void setVolume(int volume) {
        muted = false;
        // A player without a VolumeControl still plays, only at its own level.
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc != null) {
            vc.setMute(false);
            vc.setLevel(volume);
        }
        try {
            if (player.getState() != Player.STARTED) {
                player.start();
            }
        } catch (Exception e) {
            Log.error("sound start", e);
        }
    }

    public void mute() {
        // The player keeps running, so a looping track keeps its place; pause stops it instead.
        muted = true;
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc != null) {
            vc.setMute(true);
        }
    }

    public void pause() {
        try {
            player.stop();
        } catch (Exception e) {
            Log.error("sound pause", e);
        }
    }

    /** Ends the sound and frees its slot. */
    public void stop() {
        player.close();
        SoundManager.slots[slot] = null;
        // soundEnabled follows slot 0 only, so stopping any other slot leaves it true while the
        // menu track remains.
        App.soundEnabled = SoundManager.slots[0] != null;
    }
}
