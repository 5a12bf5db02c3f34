package com.garvavo.kievanrus.helperClass;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

/**
 * Battle sounds from assets/sounds/. The melee clash loops while a fight lasts and stopAttack()
 * ends it; the bow, bang and catapult sounds play once per shot.
 */
public class SoundManager {

    private static SoundManager soundManager;

    private Sound melee;
    private Sound archery;
    private Sound bang;
    private Sound catapult;
    /**
     * Id of the looping melee sound, -1 while none plays.
     */
    private long meleeId = -1;

    public static SoundManager ourInstance() {
        if (soundManager == null) {
            soundManager = new SoundManager();
        }
        return soundManager;
    }

    public void init() {
        melee = Gdx.audio.newSound(Gdx.files.internal("sounds/melee.wav"));
        archery = Gdx.audio.newSound(Gdx.files.internal("sounds/archery.wav"));
        bang = Gdx.audio.newSound(Gdx.files.internal("sounds/bang.wav"));
        catapult = Gdx.audio.newSound(Gdx.files.internal("sounds/catapult.wav"));
    }

    /**
     * Starts the clash loop unless it is already playing.
     */
    public void playMelee() {
        if (meleeId == -1) {
            meleeId = melee.loop();
        }
    }

    public void stopAttack() {
        if (meleeId != -1) {
            melee.stop(meleeId);
            meleeId = -1;
        }
    }

    public void playArchery() {
        archery.play();
    }

    public void playBang() {
        bang.play();
    }

    public void playCatapult() {
        catapult.play();
    }

    public void dispose() {
        soundManager = null;
        for (Sound sound : new Sound[]{melee, archery, bang, catapult}) {
            if (sound != null) {
                sound.dispose();
            }
        }
    }
}
