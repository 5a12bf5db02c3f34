/*
 * Singleton that holds battle state to persist: an invasion id, detachment counts per type at
 * battle start, and EffectsData lists of tree cells. Each save method forwards one of these to
 * UserSettingsController. Cells in the stored tree lists can be flagged checked by column and row
 * and all unflagged again, and dispose clears the stored save and resets the instance.
 */
package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.EffectsData;

import java.util.ArrayList;
import java.util.EnumMap;

public class Save3DGameController implements Disposable {

    private static Save3DGameController save3DGameController;

    /**
     * -1 stands for no invasion; dispose resets it to this value.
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

    /**
     * Matches by column and row, not by reference, and flags only the first match. stop ends the
     * outer loop as well, so a duplicate cell in a later EffectsData stays unchecked.
     */
    public void setCheckedCellOnSaved(Cell current) {
        boolean stop = false;
        for (EffectsData data : cellsForTreeEffectPosition) {
            for (Cell cell : data.getMassiveTree()) {
                if (cell.getColumn() == current.getColumn() && cell.getRow() == current.getRow()) {
                    cell.setChecked(true);
                    stop = true;
                    break;
                }
            }
            if (stop) {
                break;
            }
        }
    }

    public void setUnCheckedCellOnSaved() {
        for (EffectsData data : cellsForTreeEffectPosition) {
            for (Cell cell : data.getMassiveTree()) {
                cell.setChecked(false);
            }
        }
    }

    public void saveCountDetachmentsOnStart() {
        UserSettingsController.getInstance().saveCountDetachmentsOnStart(countDetachmentsOnStart);
    }


    @Override
    public void dispose() {
        // The persisted save is cleared before the instance is dropped, so the next ourInstance
        // starts from the defaults.
        UserSettingsController.getInstance().clearSave();
        save3DGameController = null;
        invasionId = -1;
        if (cellsForTreeEffectPosition != null) {
            cellsForTreeEffectPosition.clear();
        }
    }

}
