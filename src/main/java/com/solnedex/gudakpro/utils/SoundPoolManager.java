/*
 * Process-wide holder of one SoundPool that preloads five camera sounds and plays them at the
 * music volume read when the manager is created. getInstance builds the manager on first use;
 * release frees the pool and drops the instance so the next getInstance rebuilds it. Playback
 * depends on three flags: loaded, set by the load listener; soundEnabled, false until
 * setSoundEnabled(true); and playing, which playFlashSound sets and stopFlashSound clears, and
 * which blocks every play method while set.
 */
package com.solnedex.gudakpro.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.solnedex.gudakpro.R;

public class SoundPoolManager {

    private static SoundPoolManager instance;

    private boolean playing = false;
    private boolean loaded = false;
    private float actualVolume, maxVolume, volume;
    private AudioManager audioManager;
    private final int scrollWheelSoundId;
    private final int readyWheelSoundId;
    private final int loadSoundId;
    private SoundPool soundPool;
    private int flashStreamId;
    private int flashSoundId;
    private int photoSoundId;
    private int photoShotStreanId;
    private int wheelScroolStreamId;
    private int wheelStopStreamId;
    private int loadFilmStreamId;
    private boolean soundEnabled;

    private SoundPoolManager(Context context) {
        // AudioManager audio settings for adjusting the volume
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume is a 0 to 1 ratio fixed at construction, e.g. stream volume 7 of maximum 15 gives
        // about 0.47; later volume changes are not picked up.
        volume = actualVolume / maxVolume;

        // Load the sound
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // At most two streams play at once, and SoundPool stops a lower-priority stream to
            // start a third; the Builder exists only from API 21, so older devices use the
            // constructor bound to STREAM_MUSIC.
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(2)
                    .build();
        } else {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }
        // The listener fires per sample and ignores status, so loaded becomes true once any sample
        // completes.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loaded = true;
            }
        });
        flashSoundId = soundPool.load(context, R.raw.flash_sound, 1);
        photoSoundId = soundPool.load(context, R.raw.shutter_sound, 1);
        loadSoundId = soundPool.load(context, R.raw.load_film, 1);
        scrollWheelSoundId = soundPool.load(context, R.raw.wind, 1);
        readyWheelSoundId = soundPool.load(context, R.raw.wind_ready, 1);
    }

    public static SoundPoolManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPoolManager(context);
        }
        return instance;
    }

    public void playFlashSound() {
        if (loaded && !playing && soundEnabled) {
            // Arguments are left and right volume, priority 1, no loop (0) and normal rate 1f; the
            // stream id is kept for stopFlashSound, and until that call playing stays true and
            // blocks the other sounds.
            flashStreamId = soundPool.play(flashSoundId, volume, volume, 1, 0, 1f);
            playing = true;
        }
    }

    public void stopFlashSound() {
        if (playing) {
            soundPool.stop(flashStreamId);
            playing = false;
        }
    }

    public void playPhotoShot() {
        if (loaded && !playing && soundEnabled) {
            // Priority 2 outranks the flash and load sounds when both streams are busy.
            photoShotStreanId = soundPool.play(photoSoundId, volume, volume, 2, 0, 1f);
            playing = false;
        }
    }

    public void playWheelScroll() {
        if (loaded && !playing && soundEnabled) {
            wheelScroolStreamId = soundPool.play(scrollWheelSoundId, volume, volume, 2, 0, 1f);
            playing = false;
        }
    }

    public void playWheelStop() {
        if (loaded && !playing && soundEnabled) {
            wheelStopStreamId = soundPool.play(readyWheelSoundId, volume, volume, 2, 0, 1f);
            playing = false;
        }
    }

    public void playLoadFilm() {
        if (loaded && !playing && soundEnabled) {
            loadFilmStreamId = soundPool.play(loadSoundId, volume, volume, 1, 0, 1f);
            playing = false;
        }
    }


    public void playScrollSheel() {
        if (loaded && !playing && soundEnabled) {
            loadFilmStreamId = soundPool.play(loadSoundId, volume, volume, 1, 0, 1f);
            playing = false;
        }
    }

    public void stopLoadFilm() {
        // Stops the last load-film stream; the flash's playing flag is left alone.
        if (loadFilmStreamId != 0) {
            soundPool.stop(loadFilmStreamId);
            loadFilmStreamId = 0;
        }
    }

    /**
     * soundPool.release frees the pool with all its samples; nulling both soundPool and instance
     * lets getInstance build a fresh manager with a new pool.
     */
    public void release() {
        if (soundPool != null) {
            soundPool.unload(flashSoundId);
            soundPool.unload(photoSoundId);
            soundPool.release();
            soundPool = null;
        }
        instance = null;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }
}
