package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays sound N, the resource /sounds/N.wav, through the media API while sound is on. Each Player
 * is made once and reused, since making one is slow. Without an audio line the media calls throw
 * unchecked exceptions or print and carry on; either way the game goes on.
 */
public final class SoundPlayer implements PlayerListener {
    private GameScreen gameState;
    private Player[] players = new Player[22];
    private boolean[] playing = new boolean[22];
    // A Player that could not be made is not tried again on every frame.
    private boolean[] failed = new boolean[22];

    public SoundPlayer(GameScreen gameState) {
        this.gameState = gameState;
    }

    /** A call for the sound that is already playing does not restart it. */
    public void play(int id) {
        if (gameState.sfxEnabled != 1 || playing[id] || failed[id]) return;
        try {
            if (players[id] == null) {
                players[id] = Manager.createPlayer(getClass().getResourceAsStream("/sounds/" + id + ".wav"), "audio/x-wav");
                players[id].addPlayerListener(this);
            }
            playing[id] = true;
            players[id].start();
        } catch (Exception e) {
            playing[id] = false;
            failed[id] = players[id] == null;
        }
    }

    /** Stops every sound that plays. */
    public void stop() {
        for (int id = 0; id < players.length; id++) {
            if (playing[id]) {
                playing[id] = false;
                try {
                    players[id].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (event == END_OF_MEDIA || event == STOPPED || event == CLOSED) {
            for (int id = 0; id < players.length; id++) {
                if (players[id] == player) {
                    playing[id] = false;
                    // A closed Player cannot start again, so the next play makes a new one.
                    if (player.getState() == Player.CLOSED) players[id] = null;
                }
            }
        }
    }
}
