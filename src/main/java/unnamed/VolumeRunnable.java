/*
 * Runnable with three actions, each using the target as a different type. Action 0 applies a mute
 * state to a VideoController and its MediaPlayer, and action 1 sets looping on the controller's
 * player. Action 2 is set up by the AspectRatioFrameLayout constructor; it clears the enabled flag
 * and reads the layout's resize mode.
 */
package unnamed;

import android.media.MediaPlayer;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

public final class VolumeRunnable implements Runnable {
    public final int action;
    /**
     * Means muted for action 0 and looping for action 1. It is not final because action 2 resets
     * it.
     */
    public boolean enabled;
    public final Object target;

    public VolumeRunnable(VideoController controller, boolean enabled, int action) {
        this.action = action;
        this.target = controller;
        this.enabled = enabled;
    }


    @Override
    public final void run() {
        switch (action) {
            case 0:
                boolean muted = this.enabled;
                VideoController controller = (VideoController) this.target;
                // Skipped after release or when there is no player. Any failure inside is
                // swallowed.
                if (!controller.isReleased() && VideoController.getPlayer(controller) != null) {
                    try {
                        // The controller's mute flag is set before the volume, so it changes even
                        // when the MediaPlayer is null.
                        VideoController.setMuted(controller, muted);
                        MediaPlayer mediaPlayer = VideoController.getPlayer(controller).mediaPlayer;
                        if (mediaPlayer != null) {
                            if (muted) {
                                // Volume 0 on both channels mutes; unmuting sets 1.0, full scale,
                                // not any earlier level.
                                mediaPlayer.setVolume(0.0f, 0.0f);
                            } else {
                                mediaPlayer.setVolume(1.0f, 1.0f);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
                return;
            case 1:
                VideoController controller2 = (VideoController) this.target;
                // Without a player nothing is stored, so the looping choice is lost rather than
                // applied later.
                if (VideoController.getPlayer(controller2) != null) {
                    VideoController.getPlayer(controller2).looping = this.enabled;
                    return;
                }
                return;
            default:
                this.enabled = false;
                ((AspectRatioFrameLayout) this.target).getResizeMode();
                return;
        }
    }

    /**
     * Always uses action 2; enabled keeps its default false until run clears it again.
     */
    public VolumeRunnable(AspectRatioFrameLayout layout) {
        this.action = 2;
        this.target = layout;
    }
}
