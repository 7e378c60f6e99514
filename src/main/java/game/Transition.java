/*
 * Plays MIDI tracks from resources with one MMAPI Player at a time. initTracks builds the path
 * list and the params array, and it must run before any load. playOnce or playLoop then releases
 * the current player, loads the indexed track, sets its loop count and starts it. params[1] holds
 * the volume and params[2] a tracked state using Player's PREFETCHED (300) and STARTED (400)
 * values, which getState reports instead of querying the player. release tears the player down and
 * resets that state to 0.
 */
package game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import wrapper.WrapperMIDlet;

public final class Transition implements PlayerListener {
    private Player player;
    /**
     * Index 1 is the volume and index 2 the tracked state; index 0 is not written in this class.
     */
    public int[] params;
    private int currentTrack;
    private boolean playingOnce;
    private String[] trackPaths;
    private static int volume = 100;

    public Transition() {
        this.currentTrack = -1;
        this.playingOnce = true;
        this.trackPaths = null;
    }

    public Transition(int minTrack, int maxTrack) {
        this.currentTrack = -1;
        this.playingOnce = true;
        this.trackPaths = null;
        this.initTracks(minTrack, maxTrack);
    }

    public final synchronized boolean initTracks(int minTrack, int maxTrack) {
        try {
            // maxTrack is a count, not a bound: initTracks(1, 3) gives "/1.mid", "/2.mid",
            // "/3.mid". A negative count throws, and the method returns false.
            this.trackPaths = new String[maxTrack];
            for (int i = 0; i < maxTrack; ++i) {
                this.trackPaths[i] = new StringBuffer().append("/").append(minTrack + i).append(".mid").toString();
            }
            // Reallocating resets volume and state to zero; before initTracks, params is null and
            // loadTrack fails with false.
            this.params = new int[3];
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final synchronized boolean loadTrack(int track) {
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = this.openTrackStream(track);
            this.player = Manager.createPlayer(resourceAsStream, "audio/midi");
            // Each setup step is guarded on its own, so one failing call does not abandon the
            // player.
            try {
                this.player.realize();
            } catch (Exception ex) {
            }
            try {
                this.player.prefetch();
            } catch (Exception ex2) {
            }
            try {
                this.player.addPlayerListener(this);
            } catch (Exception ex3) {
            }
            // The static level is applied on every load, replacing any value setVolume stored
            // earlier; volume is private and never assigned in this class, so it stays 100.
            this.params[1] = Transition.volume;
            this.params[2] = Player.PREFETCHED;
            try {
                resourceAsStream.close();
            } catch (Exception ex4) {
            }
            this.setVolume(this.params[1]);
            Thread.yield();
            return true;
        } catch (Exception ex5) {
            try {
                resourceAsStream.close();
            } catch (Exception ex6) {
            }
            return false;
        }
    }

    private synchronized boolean startPlayback(final int track, final int loopCount) {
        try {
            this.release();
            // release() has just cleared any player in state 400 or 300, so this test holds and a
            // fresh player is loaded on each call, unless an exception cut release short.
            if ((null == this.player || (Player.STARTED != this.getState() && Player.PREFETCHED != this.getState())) && !this.loadTrack(track)) {
                return false;
            }
            // A loop count of -1 repeats indefinitely; playOnce passes 1 for a single pass.
            this.player.setLoopCount(loopCount);
            this.player.start();
            this.params[2] = Player.STARTED;
            return true;
        } catch (Exception ex) {
            this.release();
            return false;
        }
    }

    public final synchronized void stop() {
        this.release();
    }

    public final synchronized void release() {
        try {
            // Only a player marked loaded, started or finished is torn down; a player whose state
            // is still 0 is left in place.
            if (null == this.player || (Player.STARTED != this.getState() && Player.PREFETCHED != this.getState())) {
                return;
            }
            // Teardown goes stop, listener removal, deallocate, close, and each step is guarded so
            // a failure does not skip the later ones.
            if (Player.STARTED == this.getState()) {
                try {
                    this.player.stop();
                } catch (Exception ex) {
                }
            }
            try {
                this.player.removePlayerListener(this);
            } catch (Exception ex2) {
            }
            try {
                this.player.deallocate();
            } catch (Exception ex3) {
            }
            try {
                this.player.close();
            } catch (Exception ex4) {
            }
            this.player = null;
            this.params[2] = 0;
        } catch (Exception ex5) {
        }
    }

    public final int getState() {
        // Returns the tracked value, not Player.getState(); a null player always reads 0.
        return (null == this.player) ? 0 : this.params[2];
    }

    public final synchronized void setVolume(final int level) {
        try {
            // The level is stored before the control lookup, so it is kept even when no player
            // exists and the lookup throws.
            this.params[1] = level;
            ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(this.params[1]);
        } catch (Exception ex) {
        }
    }

    public final boolean playOnce(final int track) {
        this.playingOnce = true;
        return this.startPlayback(track, 1);
    }

    public final boolean playLoop(final int track) {
        this.currentTrack = track;
        // Setting playingOnce to false means end of media leaves the state unchanged for looped tracks.
        this.playingOnce = false;
        return this.startPlayback(this.currentTrack, -1);
    }

    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        try {
            // For a playOnce track, end of media marks the state 300, so a later release still
            // closes the finished player.
            if (event == END_OF_MEDIA && this.playingOnce) {
                this.params[2] = Player.PREFETCHED;
            }
            if (event == DEVICE_UNAVAILABLE) {
                try {
                    this.release();
                    Thread.yield();
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex2) {
        }
    }

    private InputStream openTrackStream(final int track) {
        final String path = this.trackPaths[track];
        // Paths from initTracks start with "/", so index 0 after initTracks(1, 3) opens
        // "/b/1.mid". An index outside the array throws, and loadTrack turns that into false.
        return WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString());
    }
}
