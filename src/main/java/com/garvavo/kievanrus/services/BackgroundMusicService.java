package com.garvavo.kievanrus.services;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.garvavo.kievanrus.utils.KievanLog;

import java.io.IOException;

/**
 * Plays the background music in a loop while it runs. UserSettingsController starts and stops it.
 */
public class BackgroundMusicService extends Service {

    /**
     * Asset played in a loop. Without it the service runs silently.
     */
    private static final String MUSIC_ASSET = "music/background.mp3";

    /**
     * True while no instance of the service exists, so the music has to be started again.
     */
    public static boolean destroyServise = true;

    private MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        destroyServise = false;
        try (AssetFileDescriptor descriptor = getAssets().openFd(MUSIC_ASSET)) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            KievanLog.error("BackgroundMusicService -> no music: " + e);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
        // Not restarted by the system; the game starts it again when a screen opens.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        destroyServise = true;
        super.onDestroy();
    }
}
