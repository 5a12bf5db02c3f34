/*
 * Keeps one lazily created holder of battle textures. ourInstance hands out the shared object, and
 * load fills its fields from fixed asset paths, from PathFactory for the landscape and from
 * CountryConstants for the emblems. The getters and getTextureByType then read those fields back.
 * Calls must come in the order ourInstance, load, reads, then dispose; after dispose the next
 * ourInstance builds an empty object that needs load again.
 */
package com.garvavo.kievanrus.factories;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.garvavo.kievanrus.Constants;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.enums.MapType;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.PathFactory;

/**
 * Textures of the 3D battle: unit and weapon skins, the landscape of the current map type, the
 * effect and explosion images, the parts of the detachment plates (healths) and the two sides'
 * emblems (countries). Everything is null until load() has run on the render thread, and dispose()
 * frees it all and drops the shared instance.
 */
public class TextureFactory {

    /**
     * Root of every asset except the landscape images and the emblems, which come from PathFactory
     * and Constants.PATH_TO_EMBLEM.
     */
    private static final String PATH = "3dTextures/";

    /**
     * Shared instance, created by the first ourInstance call and set back to null by dispose.
     */
    private static TextureFactory textureFactory;

    private Texture archer;
    private Texture rider;
    private Texture spearman;
    private Texture swordsman;
    private Texture siege_weapon;
    private Texture boat;
    private Texture weapons;
    private Texture plato;
    private Texture hill;
    private Texture tree;
    private Texture lake;
    private Texture fire;
    private Texture wound;
    private Texture bang;
    private Texture groundExplosian;
    private Texture sword;
    private Texture effectSpy;
    private Texture effectAttack;
    /**
     * Plate parts: 0 player badge, 1 frame, 2 step bar, 3 spy icon, 4 enemy badge, 5 power icon,
     * 6 attack icon.
     */
    private Texture[] healths;
    /**
     * 0 the player's emblem, 1 the enemy's.
     */
    private Texture[] countries;

    /**
     * Creates the object on the first call, or the first call after dispose; a new object holds no
     * textures until load runs.
     */
    public static TextureFactory ourInstance() {
        if (textureFactory == null) {
            textureFactory = new TextureFactory();
        }
        return textureFactory;
    }

    /**
     * Creates every texture; must run on the render thread. The landscape follows mapType.
     */
    public void load(MapType mapType, int playerCountryId, int enemyCountryId) {
        PathFactory pathFactory = PathFactory.ourInstance();
        archer = create(PATH + "archer.png");
        rider = create(PATH + "rider.png");
        spearman = create(PATH + "spearman.png");
        swordsman = create(PATH + "swordsman.png");
        siege_weapon = create(PATH + "siege_weapon.png");
        boat = create(PATH + "boat.png");
        weapons = create(PATH + "weapons.png");
        // The plain ground uses the path for TypeObjects.Nothing, while hill, tree and lake use
        // their own types, all for the same mapType.
        plato = create(pathFactory.getPathByType(mapType, TypeObjects.Nothing));
        hill = create(pathFactory.getPathByType(mapType, TypeObjects.Hill));
        tree = create(pathFactory.getPathByType(mapType, TypeObjects.Tree));
        lake = create(pathFactory.getPathByType(mapType, TypeObjects.Lake));
        fire = create(PATH + "fire.png");
        wound = create(PATH + "wound.png");
        bang = create(PATH + "bang.png");
        groundExplosian = create(PATH + "ground_explosion.png");
        sword = create(PATH + "sword.png");
        effectSpy = create(PATH + "effect_spy.png");
        effectAttack = create(PATH + "effect_attack.png");
        // The array order is the index contract described on healths, so a new part must go after
        // the existing seven to keep their positions.
        healths = new Texture[]{create(PATH + "health_player.png"), create(PATH + "health_frame.png"),
                create(PATH + "health_step.png"), create(PATH + "health_spy.png"),
                create(PATH + "health_enemy.png"), create(PATH + "health_power.png"),
                create(PATH + "health_attack.png")};
        // The ids index CountryConstants.emblems directly; an id outside that array throws before
        // countries is set, while the fields above are already loaded.
        countries = new Texture[]{
                create(Constants.PATH_TO_EMBLEM + CountryConstants.emblems[playerCountryId] + ".png"),
                create(Constants.PATH_TO_EMBLEM + CountryConstants.emblems[enemyCountryId] + ".png")};
    }

    private Texture create(String path) {
        Texture texture = new Texture(Gdx.files.internal(path));
        // Linear filtering for both minifying and magnifying smooths the skins as the camera zooms
        // in and out.
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return texture;
    }

    /**
     * Skin of a unit, weapon or landscape type; null for other types.
     */
    public Texture getTextureByType(TypeObjects type) {
        // Spear, Sword, Bow, Arrow, Core and Torch all share the one weapons sheet. Sea, Locked
        // and Nothing fall to the default and give null, and every case also gives null before
        // load has run.
        switch (type) {
            case Swordsman:
                return swordsman;
            case Spearmen:
                return spearman;
            case Archer:
                return archer;
            case Rider:
                return rider;
            case Siege_Weapon:
                return siege_weapon;
            case Boat:
                return boat;
            case Spear:
            case Sword:
            case Bow:
            case Arrow:
            case Core:
            case Torch:
                return weapons;
            case Tree:
                return tree;
            case Hill:
                return hill;
            case Lake:
                return lake;
            default:
                return null;
        }
    }

    /**
     * The skin of the weapon when one is given, else of the type itself.
     */
    public Texture getTextureByType(TypeObjects type, TypeObjects gun) {
        // For example, a Rider with gun Spear gets the weapons sheet, while a Rider with gun null
        // gets the rider skin.
        return getTextureByType(gun != null ? gun : type);
    }

    public Texture getArcher() {
        return archer;
    }

    public Texture getRider() {
        return rider;
    }

    public Texture getSpearman() {
        return spearman;
    }

    public Texture getSwordsman() {
        return swordsman;
    }

    public Texture getSiege_weapon() {
        return siege_weapon;
    }

    public Texture getBoat() {
        return boat;
    }

    public Texture getPlato() {
        return plato;
    }

    public Texture getHill() {
        return hill;
    }

    public Texture getTree() {
        return tree;
    }

    public Texture getLake() {
        return lake;
    }

    public Texture getFire() {
        return fire;
    }

    public Texture getWound() {
        return wound;
    }

    public Texture getBang() {
        return bang;
    }

    public Texture getGroundExplosian() {
        return groundExplosian;
    }

    public Texture getSword() {
        return sword;
    }

    public Texture getEffectSpy() {
        return effectSpy;
    }

    public Texture getEffectAttack() {
        return effectAttack;
    }

    public Texture[] getHealths() {
        return healths;
    }

    public Texture[] getCountries() {
        return countries;
    }

    public void dispose() {
        // Cleared first, so any later ourInstance call gets a fresh object rather than this one
        // with its freed textures.
        textureFactory = null;
        Texture[] all = {archer, rider, spearman, swordsman, siege_weapon, boat, weapons, plato, hill,
                tree, lake, fire, wound, bang, groundExplosian, sword, effectSpy, effectAttack};
        for (Texture texture : all) {
            if (texture != null) {
                texture.dispose();
            }
        }
        // Only the arrays themselves are null-checked, not their entries, because load fills every
        // entry of each array in one step.
        for (Texture[] textures : new Texture[][]{healths, countries}) {
            if (textures != null) {
                for (Texture texture : textures) {
                    texture.dispose();
                }
            }
        }
    }
}
