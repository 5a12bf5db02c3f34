package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.models.MilitaryAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton behind the campaigns list and the toolbar's campaigns button: it gathers the player's
 * current military actions from the controllers that own them.
 */
public class CampaignsViewController {

    private static CampaignsViewController ourInstance;

    private CampaignsViewController() {
    }

    public static CampaignsViewController getInstance() {
        if (ourInstance == null) {
            ourInstance = new CampaignsViewController();
        }
        return ourInstance;
    }

    /**
     * A fresh list on every call, in the order of MapController.getAllMilitaryActions but without
     * other countries' attacks on the player's allies (InvasionController.getBotActions), which
     * belong to the map only. The list is gathered here rather than through MapController, whose
     * gathering posts MilitaryActionsUpdated, and this is called from that update.
     */
    public List<MilitaryAction> getActionList() {
        List<MilitaryAction> actions = new ArrayList<>();
        GameEngineController engine = GameEngineController.getInstance();
        if (engine.getSpiesController() != null) {
            actions.addAll(engine.getSpiesController().getActions());
        }
        if (engine.getSaboteurController() != null) {
            actions.addAll(engine.getSaboteurController().getActions());
        }
        if (engine.getInvasionController() != null) {
            actions.addAll(engine.getInvasionController().getActions());
        }
        if (!InteractiveController.getInstance().isAdditionalTutorialStarted()) {
            actions.addAll(DiplomacyController.getInstance().getActions());
        }
        if (engine.getCaravanController() != null) {
            actions.addAll(engine.getCaravanController().getActions());
        }
        if (engine.getColoniesController() != null) {
            actions.addAll(engine.getColoniesController().getActions());
        }
        actions.addAll(MercenariesController.getInstance().getActions());
        actions.addAll(ReligionController.getInstance().getActions());
        actions.addAll(AlliedArmyController.getInstance().getActions());
        return actions;
    }
}
