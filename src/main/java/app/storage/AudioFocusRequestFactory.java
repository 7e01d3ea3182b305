/*
 * Returns a new AudioFocusRequest.Builder for the requested focus-gain type.
 */
package app.storage;

import android.media.AudioFocusRequest;

public abstract class AudioFocusRequestFactory {

    public static AudioFocusRequest.Builder createBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
