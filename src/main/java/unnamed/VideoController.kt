package unnamed

import android.media.MediaPlayer

/** Plays one file with android.media.MediaPlayer, starting it again at the end while looping is set. */
class SystemMediaPlayer(path: String) {
    @JvmField var looping = false

    @JvmField var mediaPlayer: MediaPlayer? = MediaPlayer().apply {
        setDataSource(path)
        setOnPreparedListener { it.start() }
        setOnCompletionListener { if (looping) it.start() }
        prepareAsync()
    }

    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
    }
}

/** Plays a video file through a SystemMediaPlayer until released. */
class VideoController(path: String) {
    private var player: SystemMediaPlayer? = SystemMediaPlayer(path)
    var muted = false
        private set

    fun isReleased(): Boolean = player == null

    fun release() {
        player?.release()
        player = null
    }

    companion object {
        @JvmStatic
        fun getPlayer(controller: VideoController): SystemMediaPlayer? = controller.player

        @JvmStatic
        fun setMuted(controller: VideoController, muted: Boolean) {
            controller.muted = muted
        }
    }
}
