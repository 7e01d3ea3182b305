/*
 * Requests and releases media audio focus through static state. The system's focus changes go to
 * whichever listener was set last. On API 26 and up, requestFocus builds an AudioFocusRequest and
 * keeps it so abandonFocus can release that same request. Older systems use the stream-based call
 * instead. Both paths register the one shared change listener. It maps gain, loss, transient loss
 * and duckable loss onto the Listener's four callbacks.
 */
package storage;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import app.storage.AudioFocusRequestFactory;

/** Audio focus for playback, with focus changes passed on to the one current listener. */
public abstract class AudioFocusManager {

    public interface Listener {
        void onFocusGained();

        void onFocusLost();

        void onFocusDucked();

        void onFocusLostTransient();
    }

    private static Listener listener;
    /**
     * Held between requestFocus and abandonFocus on API 26 and up, because abandoning needs the
     * same request object. It is null when none is held.
     */
    private static AudioFocusRequest request;

    private static final AudioManager.OnAudioFocusChangeListener CHANGE_LISTENER = focusChange -> {
        // Read once into a local so the null check and the call see the same listener.
        Listener current = listener;
        if (current == null) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                current.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                current.onFocusLost();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                current.onFocusLostTransient();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                current.onFocusDucked();
                break;
            // Other codes, such as transient gains, reach no callback.
            default:
                break;
        }
    };

    public static void setFocusListener(Listener focusListener) {
        listener = focusListener;
    }

    /** Asks for lasting media focus; true when it was granted. */
    public static boolean requestFocus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            request = AudioFocusRequestFactory.createBuilder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setOnAudioFocusChangeListener(CHANGE_LISTENER)
                    .build();
            result = audioManager.requestAudioFocus(request);
        } else {
            result = audioManager.requestAudioFocus(CHANGE_LISTENER, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        // Delayed and failed results both count as not granted.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public static void abandonFocus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Does nothing when no request is held, e.g. on a second abandonFocus or one before
            // any request.
            if (request != null) {
                audioManager.abandonAudioFocusRequest(request);
                request = null;
            }
        } else {
            audioManager.abandonAudioFocus(CHANGE_LISTENER);
        }
    }
}
