package com.melrevel.Util;

import android.content.Context;
import android.media.AudioManager;

/** Holds the app's audio focus request for the video screen and gives the focus back. */
public class AudioFocusManager {

    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> { };

    public AudioFocusManager(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void abandonAudioFocus() {
        audioManager.abandonAudioFocus(focusChangeListener);
    }
}
