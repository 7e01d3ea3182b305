package storage;

import android.app.Activity;
import android.widget.VideoView;

/**
 * Plays one video file in a VideoView. The controls (the screen's play button) show while the
 * video is paused or done and hide while it plays.
 */
public class VideoPlayer {
    public interface Listener {
        void onControlsShown();

        void onControlsHidden();
    }

    private final Activity activity;
    private final VideoView videoView;
    private final Listener listener;

    public VideoPlayer(Activity activity, VideoView videoView, Listener listener) {
        this.activity = activity;
        this.videoView = videoView;
        this.listener = listener;
        videoView.setOnPreparedListener(mp -> videoView.seekTo(1));
        videoView.setOnCompletionListener(mp -> showControls());
        videoView.setOnErrorListener((mp, what, extra) -> {
            showControls();
            return true;
        });
    }

    public void loadVideo(String path) {
        if (path == null) {
            return;
        }
        videoView.setVideoPath(path);
        showControls();
    }

    /**
     * Pauses a playing video and shows the controls. A paused video starts again, except on a tap
     * on the video itself, which only pauses.
     */
    public void togglePlayback(boolean fromVideoTap) {
        if (videoView.isPlaying()) {
            videoView.pause();
            showControls();
        } else if (!fromVideoTap) {
            videoView.start();
            listener.onControlsHidden();
        }
    }

    public void release(VideoView view) {
        view.stopPlayback();
        view.setOnPreparedListener(null);
        view.setOnCompletionListener(null);
        view.setOnErrorListener(null);
    }

    private void showControls() {
        if (!activity.isFinishing()) {
            listener.onControlsShown();
        }
    }
}
