/*
 * Plays one raw video resource at a time in a VideoView and remembers its id, so restoreVideo and
 * resume can tell what has been started. Call prepare before playVideo so the looping and muting
 * listener is in place when the view finishes preparing.
 */
package radar.accurate.weather.forecast.video;

import android.net.Uri;
import android.widget.VideoView;

/**
 * Plays the home screen's live background: a raw video resource of this package, looped and muted, in the
 * given VideoView.
 */
public class VideoController {
    private final VideoView videoView;
    private final String packageName;
    private int videoRes;

    public VideoController(VideoView videoView, String packageName) {
        this.videoView = videoView;
        this.packageName = packageName;
    }

    public void prepare() {
        videoView.setOnPreparedListener(player -> {
            player.setLooping(true);
            player.setVolume(0f, 0f);
        });
    }

    public void playVideo(int rawRes) {
        videoRes = rawRes;
        videoView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + rawRes));
        videoView.start();
    }

    /**
     * Starts the given video again unless it is the one already playing.
     */
    public void restoreVideo(int rawRes) {
        // Restarts when a different video is asked for or when the view is not playing; the same
        // video that is still playing is left alone.
        if (rawRes != videoRes || !videoView.isPlaying()) {
            playVideo(rawRes);
        }
    }

    public void pause() {
        videoView.pause();
    }

    public void resume() {
        // videoRes stays 0 until playVideo runs, so resume does nothing before a first video has
        // been set.
        if (videoRes != 0) {
            videoView.start();
        }
    }
}
