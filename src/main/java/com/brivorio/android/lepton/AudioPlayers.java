package com.brivorio.android.lepton;

import android.media.MediaPlayer;

import java.util.Vector;

/**
 * The sounds the page plays. They are paused when the app goes to the background and resumed when
 * it comes back; timer(), called every frame, releases the ones that have finished.
 */
public class AudioPlayers {

    static Vector<MediaPlayer> players = new Vector<MediaPlayer>();
    private static Vector<MediaPlayer> pausedPlayers = new Vector<MediaPlayer>();

    public static synchronized void pauseAll() {
        for (MediaPlayer player : players)
            if (player.isPlaying()) {
                player.pause();
                pausedPlayers.add(player);
            }
    }

    public static synchronized void resumeAll() {
        for (MediaPlayer player : pausedPlayers)
            player.start();
        pausedPlayers.clear();
    }

    public static synchronized void timer() {
        for (int i = players.size() - 1; i >= 0; i--) {
            MediaPlayer player = players.elementAt(i);
            if (!player.isPlaying() && !pausedPlayers.contains(player)) {
                players.removeElementAt(i);
                player.release();
            }
        }
    }
}
