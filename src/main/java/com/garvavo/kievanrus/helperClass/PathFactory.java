package com.garvavo.kievanrus.helperClass;

import com.garvavo.kievanrus.enums.MapType;
import com.garvavo.kievanrus.enums.TypeObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Asset paths of the 3D battle. getPath() lists the model files, one array per object type: a
 * unit's first file is the static mesh drawn instanced, its second the rigged model with its
 * animations; the sword has a second mesh for the swordsman. Textures that change with the
 * landscape lie in one folder per map type.
 */
public class PathFactory {

    private static final String MODELS = "3dMap/";
    private static final String TEXTURES = "3dTextures/";

    private static PathFactory pathFactory;

    private ArrayList<String[]> paths = new ArrayList<>();
    private HashMap<String, TypeObjects> types = new HashMap<>();

    public static PathFactory ourInstance() {
        if (pathFactory == null) {
            pathFactory = new PathFactory();
        }
        return pathFactory;
    }

    private PathFactory() {
        add(TypeObjects.Swordsman, "swordsman.g3dj", "swordsman_rig.g3dj");
        add(TypeObjects.Spearmen, "spearmen.g3dj", "spearmen_rig.g3dj");
        add(TypeObjects.Archer, "archer.g3dj", "archer_rig.g3dj");
        add(TypeObjects.Rider, "rider.g3dj", "rider_rig.g3dj");
        add(TypeObjects.Siege_Weapon, "siege_weapon.g3dj", "siege_weapon_rig.g3dj");
        add(TypeObjects.Boat, "boat.g3dj", "boat_rig.g3dj");
        add(TypeObjects.Sword, "sword.g3dj", "sword_swordsman.g3dj");
        add(TypeObjects.Spear, "spear.g3dj");
        add(TypeObjects.Bow, "bow.g3dj");
        add(TypeObjects.Arrow, "arrow.g3dj");
        add(TypeObjects.Core, "core.g3dj");
        add(TypeObjects.Torch, "torch.g3dj");
        add(TypeObjects.Tree, "tree.g3dj");
        add(TypeObjects.Hill, "hill.g3dj");
        add(TypeObjects.Lake, "lake.g3dj");
    }

    private void add(TypeObjects type, String... files) {
        String[] typePaths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            typePaths[i] = MODELS + files[i];
            types.put(typePaths[i], type);
        }
        paths.add(typePaths);
    }

    public ArrayList<String[]> getPath() {
        return paths;
    }

    /**
     * The object type a model path of getPath() belongs to, or null for any other path.
     */
    public TypeObjects getTypeByPath(String path) {
        return types.get(path);
    }

    /**
     * Texture of a landscape type on the given map: Sea, Tree, Hill, Lake, or Nothing for the bare
     * ground of the plateau. For example EUROPE and Sea give "3dTextures/europe/sea.png".
     */
    public String getPathByType(MapType mapType, TypeObjects type) {
        return TEXTURES + mapType.name().toLowerCase(Locale.US) + "/"
                + (type == TypeObjects.Nothing ? "ground" : type.name().toLowerCase(Locale.US)) + ".png";
    }

    public void dispose() {
        pathFactory = null;
    }
}
