/*
 * Holds the 3D battle's save state in public fields: saved and map-open flags, invasion id,
 * detachment counts at start, and tree effect positions. It forwards each piece to the user
 * settings controller on request. The controller is a lazily created singleton. dispose clears the
 * persisted save and resets this object's fields.
 */
package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.libgdx.model3DBattle.EffectsData;

import java.util.ArrayList;
import java.util.EnumMap;

public class Save3DGameController implements Disposable {

    private static Save3DGameController save3DGameController;
    public boolean isGameSaved = false;
    public boolean isMapOpen = false;
    /**
     * -1 means no invasion is set; dispose restores it.
     */
    public int invasionId = -1;
    public EnumMap<TypeObjects, Integer[]> countDetachmentsOnStart = new EnumMap<>(TypeObjects.class);
    public ArrayList<EffectsData> cellsForTreeEffectPosition = new ArrayList<>();

    public static Save3DGameController ourInstance() {
        if (save3DGameController == null) {
            save3DGameController = new Save3DGameController();
        }
        return save3DGameController;
    }

    private Save3DGameController() {
    }

    public void saveIdInvasion() {
        UserSettingsController.getInstance().saveInvasionId(invasionId);
    }

    public void saveTreeMassive() {
        UserSettingsController.getInstance().saveMassiveTree(cellsForTreeEffectPosition);
    }

    public void saveCountDetachmentsOnStart() {
        UserSettingsController.getInstance().saveCountDetachmentsOnStart(countDetachmentsOnStart);
    }

    @Override
    public void dispose() {
        // The persisted save is cleared before the in-memory fields are reset, and the static
        // reference is dropped, so the next ourInstance call creates a fresh controller.
        UserSettingsController.getInstance().clearSave();
        save3DGameController = null;
        isGameSaved = false;
        isMapOpen = false;
        invasionId = -1;
        if (cellsForTreeEffectPosition != null) {
            cellsForTreeEffectPosition.clear();
        }
    }
}
