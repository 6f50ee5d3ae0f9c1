/*
 * Plays short camera effect sounds from a SoundPool shared through a lazily created singleton. The
 * constructor loads five raw samples and fixes the playback volume as the music stream's current
 * level over its maximum at that moment. Every play method does nothing until a sample has loaded,
 * while the flash is marked playing, or while sound is disabled, which is the default until
 * setSoundEnabled(true).
 */
package com.solnedex.gudakpro.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.solnedex.gudakpro.R;

public class SoundPlayer {

    private final int windReadySoundId;
    private SoundPool soundPool;
    private int loadFilmStreamId;
    private int flashSoundId;
    private int shutterSoundId;
    private final int loadFilmSoundId;
    private final int windSoundId;

    private int windStreamId;
    private int windReadyStreamId;
    private int shutterStreamId;
    private int flashStreamId;
    /**
     * Computed once in the constructor, so later changes to the music volume do not reach sounds
     * played by this instance.
     */
    private float volumeRatio;
    private float currentVolume;
    private float maxVolume;
    private boolean soundEnabled;


    private static SoundPlayer instance;

    /**
     * Only playFlash sets this and only stopFlash clears it, so after a flash every other sound
     * stays silent until stopFlash is called.
     */
    private boolean playing = false;
    private boolean loaded = false;
    private AudioManager audioManager;


    private SoundPlayer(Context context) {

        audioManager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeRatio = currentVolume / maxVolume;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // At most two streams play at once; beyond that SoundPool stops the lowest-priority
            // stream, and the shutter and wind sounds use priority 2 against 1 for flash and load
            // film.
            soundPool = new SoundPool.Builder().setMaxStreams(2).build();
        } else {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Set on the first completion callback without checking sampleId or status, so
                // playback is allowed as soon as any one of the five samples has finished loading.
                loaded = true;
            }
        });

        flashSoundId = soundPool.load(context, R.raw.flash_sound, 1);
        shutterSoundId = soundPool.load(context, R.raw.shutter_sound, 1);
        loadFilmSoundId = soundPool.load(context, R.raw.load_film, 1);
        windSoundId = soundPool.load(context, R.raw.wind, 1);
        windReadySoundId = soundPool.load(context, R.raw.wind_ready, 1);
    }


    /**
     * Builds the instance from the first caller's context only; contexts passed later are ignored.
     */
    public static SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context);
        }

        return instance;
    }

    public void playFlash() {

        if (!loaded || playing) {
            return;
        }

        if (soundEnabled) {

            // Is the sound loaded already?
            if (loaded && !playing) {

                // Arguments: equal left and right volume, priority 1, no loop and normal rate; the
                // stream id is kept so stopFlash can stop it.
                flashStreamId = soundPool.play(flashSoundId, volumeRatio, volumeRatio, 1, 0, 1.0f);
                playing = true;


            }
        }
    }

    public void stopFlash() {
        if (playing) {
            soundPool.stop(flashStreamId);
            playing = false;
        }

    }



    public void playShutter() {

        if (!loaded || playing) {
            return;
        }

        if (soundEnabled) {
            // Is the sound loaded already?
            if (loaded && !playing) {

                shutterStreamId = soundPool.play(shutterSoundId, volumeRatio, volumeRatio, 2, 0, 1.0f);
                playing = false;
            }
        }
    }


    public void playWind() {

        if (!loaded || playing) {
            return;
        }

        if (soundEnabled) {

            // Is the sound loaded already?
            if (loaded && !playing) {
                windStreamId = soundPool.play(windSoundId, volumeRatio, volumeRatio, 2, 0, 1.0f);
                playing = false;
            }
        }
    }

    public void playWindReady() {

        if (!loaded || playing) {
            return;
        }

        if (soundEnabled) {

            // Is the sound loaded already?
            if (loaded && !playing) {
                windReadyStreamId = soundPool.play(windReadySoundId, volumeRatio, volumeRatio, 2, 0, 1.0f);
                playing = false;
            }
        }
    }


    public void playLoadFilm() {

        if (!loaded || playing) {
            return;
        }
        if (soundEnabled) {

            // Is the sound loaded already?
            if (loaded && !playing) {

                loadFilmStreamId = soundPool.play(loadFilmSoundId, volumeRatio, volumeRatio, 1, 0, 1.0f);
                playing = false;
            }
        }
    }


    /**
     * Stops the last load-film stream; the flash's playing flag is left alone.
     */
    public void stopLoadFilm() {
        // Zero is what SoundPool.play returns on failure, so it doubles as the no-stream marker
        // that is restored after stopping.
        if (loadFilmStreamId != 0) {
            soundPool.stop(loadFilmStreamId);
            loadFilmStreamId = 0;
        }
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }
}
