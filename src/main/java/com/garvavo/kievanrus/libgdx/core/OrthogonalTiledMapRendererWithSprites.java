/*
 * Draws the strategy map in a fixed layer order: the base tile layer, then sprite lists and keyed
 * sprite maps, bandit markers and movement arrows, then the overlays chosen by currentFilter. The
 * static pixmapMapList and tiledMapTileLayer are not set here and must be filled before use.
 * initMapRender builds the arrows, font and animations and sets loadInit, and render skips bandits
 * and routes until it has run. getTexturePix turns named pixmaps into cached textures, and dispose
 * releases them together with the font and the tile textures made by reloadTexture.
 */
package com.garvavo.kievanrus.libgdx.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.maps.tiled.tiles.StaticTiledMapTile;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.MapFilterType;
import com.garvavo.kievanrus.libgdx.model.BanditsOnMap;
import com.garvavo.kievanrus.libgdx.model.MovementLineOnMap;
import com.garvavo.kievanrus.libgdx.model.RelationOnMap;
import com.garvavo.kievanrus.libgdx.model.SpriteIsRender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrthogonalTiledMapRendererWithSprites extends OrthogonalTiledMapRenderer {

    /**
     * Nine-patch arrows built in initMapRender: gray marks the part of a route still ahead, red or
     * blue the part already covered.
     */
    private NinePatchDrawable arrowGray, arrowBlue, arrowRed;

    /**
     * Textures created from pixmapMapList by getTexturePix, keyed by the same names; dispose frees
     * each entry.
     */
    private HashMap<String, Texture> textureList = new HashMap<>();
    /**
     * Source pixmaps by name; this class never assigns it, so it must be filled before
     * getTexturePix runs.
     */
    public static HashMap<String, Pixmap> pixmapMapList;
    /**
     * Both come from the gray arrow's height: segmentHeight is the drawn arrow thickness and
     * originY is half of it, the pivot for rotating arrows around their centre line.
     */
    private float segmentHeight, originY;
    /**
     * Set at the end of initMapRender; until then render skips bandits and movement lines, whose
     * drawables are still null.
     */
    private boolean loadInit;
    public BitmapFont font;
    private Sprite destroyedPiratesSprite;
    /**
     * stateTime adds up frame deltas in render and picks animation frames; the two durations are
     * seconds per frame for the small and large sheets.
     */
    private float stateTime, frameDuration = 0.025f, frameDuration_2 = 0.05f;
    private TextureRegion currentFrame;
    /**
     * Static, so the latest initMapRender call on any instance sets the animations that every
     * instance uses.
     */
    private static Animation<TextureRegion> piratesAnimation;
    private static Animation<TextureRegion> piratesFraternityAnimation;
    private static Animation<TextureRegion> robbersAnimation;

    /**
     * Static layer that render draws as the map background and that reloadTexture and dispose fill
     * and free cell by cell.
     */
    public static TiledMapTileLayer tiledMapTileLayer;

    /**
     * Cuts a sheet into a grid and returns the cells row by row as one animation. With min true
     * the grid is 6 by 8 at 0.025 s per frame, giving 48 frames and a 1.2 s loop; with min false
     * it is 10 by 12 at 0.05 s, giving 120 frames and 6 s. Cell size is the sheet size divided by
     * the grid using integer division, so leftover pixels are dropped.
     */
    public Animation<TextureRegion> getWalkFrames(Texture walkSheet, boolean min) {
        TextureRegion[][] tmp = TextureRegion.split(walkSheet,
                walkSheet.getWidth() / (min ? FRAME_COLS : FRAME_COLS_2),
                walkSheet.getHeight() / (min ? FRAME_ROWS : FRAME_ROWS_2));
        int index = 0;
        TextureRegion[] textureRegions = new TextureRegion[(min ? FRAME_ROWS : FRAME_ROWS_2) * (min ? FRAME_COLS : FRAME_COLS_2)];
        for (int i = 0; i < (min ? FRAME_ROWS : FRAME_ROWS_2); i++) {
            for (int j = 0; j < (min ? FRAME_COLS : FRAME_COLS_2); j++) {
                // If split returns fewer cells than the grid expects, the exception is printed,
                // the index has still advanced, and that slot stays null.
                try {
                    textureRegions[index++] = tmp[i][j];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return new Animation<>(min ? frameDuration : frameDuration_2, textureRegions);
    }

    private static final int FRAME_COLS = 6, FRAME_ROWS = 8, FRAME_COLS_2 = 10, FRAME_ROWS_2 = 12;

    /**
     * Decides which overlay render adds last: resource sprites for RESOURCES, and shields plus
     * relation text for RELATIONS.
     */
    public MapFilterType currentFilter = MapFilterType.LANDSCAPE;

    private List<SpriteIsRender> spearSprites = new ArrayList<>();
    private List<SpriteIsRender> countryFlagSprites = new ArrayList<>();
    private List<SpriteIsRender> flagPoleSprites = new ArrayList<>();
    private List<SpriteIsRender> textSprites = new ArrayList<>();
    /**
     * In these keyed maps, drawing order within each map follows HashMap iteration, not insertion.
     */
    public HashMap<String, SpriteIsRender> colonyS = new HashMap<>();
    public HashMap<String, SpriteIsRender> borderS = new HashMap<>();
    public HashMap<String, SpriteIsRender> shieldsS = new HashMap<>();
    public HashMap<String, SpriteIsRender> resource = new HashMap<>();
    public ArrayList<SpriteIsRender> seaNameS = new ArrayList<>();

    public HashMap<String, RelationOnMap> relations = new HashMap<>();

    private List<MovementLineOnMap> movementLinesOnMap = new ArrayList<>();

    private List<BanditsOnMap> banditsOnMapList = new ArrayList<>();

    protected ShaderProgram fontShaderNoOutline;

    public OrthogonalTiledMapRendererWithSprites(TiledMap map) {
        super(map);
        fontShaderNoOutline = GdxBase.getShader("font-no-outline.frag");
    }

    public void addSpearSprite(SpriteIsRender sprite) {
        spearSprites.add(sprite);
    }

    public void addFlagPoleSprites(SpriteIsRender sprite) {
        flagPoleSprites.add(sprite);
    }

    public void addCountryFlagSprites(SpriteIsRender sprite) {
        countryFlagSprites.add(sprite);
    }

    public void addTextSprites(SpriteIsRender sprite) {
        textSprites.add(sprite);
    }

    public void addMovementLine(MovementLineOnMap line) {
        movementLinesOnMap.add(line);
    }

    public void addBanditsOnMap(BanditsOnMap banditsOnMap) {
        banditsOnMapList.add(banditsOnMap);
    }

    public void deleteBanditsOnMap(BanditsOnMap banditsOnMap) {
        banditsOnMapList.remove(banditsOnMap);
    }

    /**
     * Every entry with a matching id is updated, so duplicates all change. Status 1 draws an
     * animation, status 2 a defeated icon, and any other value draws nothing.
     */
    public void changeBanditsStatus(int banditsId, int newStatus) {
        for (BanditsOnMap banditsOnMap : banditsOnMapList) {
            if (banditsOnMap.getBanditsId() == banditsId) {
                banditsOnMap.setStatus(newStatus);
            }
        }
    }

    public void addAllBanditsOnMap(List<BanditsOnMap> banditsOnMapList) {
        this.banditsOnMapList.addAll(banditsOnMapList);
    }

    /**
     * Loads map-1.jpg through map-54.jpg into a 9 by 6 block of cells, filling each row left to
     * right from the top row down. For example map-1 goes to cell (0,5), map-9 to (8,5), map-10 to
     * (0,4) and map-54 to (8,0). Does nothing while tiledMapTileLayer is null; each call creates
     * 54 new textures.
     */
    public void reloadTexture() {
        if (tiledMapTileLayer != null) {
            int i = 1;
            for (int y = 1; y < 7; y++) {
                for (int x = 1; x < 10; x++) {
                    TextureRegion textureRegion = new TextureRegion(new Texture(Gdx.files.internal("map/tiles/map-" + (i++) + ".jpg")));
                    tiledMapTileLayer.getCell(x - 1, 6 - y).setTile(new StaticTiledMapTile(textureRegion));
                }
            }
        }
    }

    /**
     * Needs pixmapMapList to hold the arrow and animation keys; render shows bandits and routes
     * only after this has run.
     */
    public void initMapRender() {
        reloadTexture();
        Texture regularFontTexture = new Texture(Gdx.files.internal("map/fonts/roboto_32.png"));
        regularFontTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        font = new BitmapFont(Gdx.files.internal("map/fonts/roboto_32.fnt"), new TextureRegion(regularFontTexture), false);
        font.setColor(Color.WHITE);

        // Narrows every glyph's advance to 90 percent, truncated, so text sits tighter; an advance
        // of 21 becomes 18.
        for (BitmapFont.Glyph[] page : font.getData().glyphs) {
            if (page != null) {
                for (BitmapFont.Glyph glyph : page) {
                    if (glyph != null) {
                        glyph.xadvance = (int) (0.90f * glyph.xadvance);
                    }
                }
            }
        }

        // Split values 5, 5, 0, 0 keep 5-pixel caps at both ends and stretch only the middle, so
        // arrows lengthen without distorting their tips.
        arrowGray = new NinePatchDrawable(new NinePatch(getTexturePix("arrow_gray"), 5, 5, 0, 0));
        arrowBlue = new NinePatchDrawable(new NinePatch(getTexturePix("arrow_blue"), 5, 5, 0, 0));
        arrowRed = new NinePatchDrawable(new NinePatch(getTexturePix("arrow_red"), 5, 5, 0, 0));

        originY = getTexturePix("arrow_gray").getHeight() / 2f;
        segmentHeight = getTexturePix("arrow_gray").getHeight();

        Texture piratesImage = getTexturePix("pirates-animation");
        piratesAnimation = getWalkFrames(piratesImage, true);
        Texture piratesFraternityImage = getTexturePix("pirates-fraternity-animation");
        piratesFraternityAnimation = getWalkFrames(piratesFraternityImage, true);
        Texture robbersImage = getTexturePix("robbers-animation");
        robbersAnimation = getWalkFrames(robbersImage, false);
        stateTime = 0f;

        loadInit = true;
    }

    @Override
    public void render() {
        // The order of the calls below is the draw order, so later layers paint over earlier ones.
        beginRender();

        renderTileLayer(tiledMapTileLayer);

        renderSprites(seaNameS);
        renderSprites(colonyS);
        renderSprites(borderS);

        // status 2 (defeated) is drawn below the movement lines, status 1 (active) above them
        for (int i = banditsOnMapList.size() - 1; i >= 0; i--) {
            if (!loadInit) {
                break;
            }
            if (banditsOnMapList.get(i).getStatus() == 2) {
                drawBandits(banditsOnMapList.get(i));
            }
        }

        for (int i = movementLinesOnMap.size() - 1; i >= 0; i--) {
            if (!loadInit) {
                break;
            }
            drawMovementLine(movementLinesOnMap.get(i));
        }

        renderSprites(spearSprites);

        // Advanced after defeated bandits are drawn and before active ones, so animations follow
        // real elapsed time.
        stateTime += Gdx.graphics.getDeltaTime();

        for (int i = banditsOnMapList.size() - 1; i >= 0; i--) {
            if (!loadInit) {
                break;
            }
            if (banditsOnMapList.get(i).getStatus() == 1) {
                drawBandits(banditsOnMapList.get(i));
            }
        }

        renderSprites(countryFlagSprites);
        renderSprites(textSprites);
        renderSprites(flagPoleSprites);

        if (currentFilter == MapFilterType.RESOURCES) {
            renderSprites(resource);
        }
        if (currentFilter == MapFilterType.RELATIONS) {
            renderSprites(shieldsS);
            // Labels of three characters are drawn at scale 0.6 and all others at 0.7, using the
            // no-outline font shader. The shader is reset to the default afterwards, but the scale
            // change stays on the shared font.
            if (relations.size() > 0) {
                getBatch().setShader(fontShaderNoOutline);
                for (Map.Entry<String, RelationOnMap> entry : relations.entrySet()) {
                    RelationOnMap relationCell = entry.getValue();
                    if (relationCell.isNoRender) {
                        continue;
                    }
                    if (relationCell.relationLevel.length() == 3) {
                        font.getData().setScale(0.6f);
                        font.draw(getBatch(), relationCell.relationLevel, relationCell.x, relationCell.y);
                    } else {
                        font.getData().setScale(0.7f);
                        font.draw(getBatch(), relationCell.relationLevel, relationCell.x, relationCell.y);
                    }
                }
                getBatch().setShader(null);
            }
        }

        endRender();
    }

    /**
     * Nothing is drawn when the bandit is outside the view. Active bandits (status 1) show the
     * current looping animation frame: PIRATES_NEAR and PIRATES_FAR share the pirates animation,
     * PIRATE_FRATERNITY has its own, and any other type uses robbers. Defeated bandits (status 2)
     * get a static icon, split by type the same way; a new Sprite is made on each call, while its
     * texture comes from the getTexturePix cache.
     */
    private void drawBandits(BanditsOnMap banditsOnMap) {
        if (viewBounds.overlaps(banditsOnMap.viewBounds)) {
            if (banditsOnMap.getStatus() == 1) {
                if (banditsOnMap.getType().equals(BanditType.PIRATES_NEAR) || banditsOnMap.getType().equals(BanditType.PIRATES_FAR)) {
                    currentFrame = piratesAnimation.getKeyFrame(stateTime, true);
                    getBatch().draw(currentFrame, banditsOnMap.getPoint().x, banditsOnMap.getPoint().y);
                } else if (banditsOnMap.getType().equals(BanditType.PIRATE_FRATERNITY)) {
                    TextureRegion currentFrame = piratesFraternityAnimation.getKeyFrame(stateTime, true);
                    getBatch().draw(currentFrame, banditsOnMap.getPoint().x, banditsOnMap.getPoint().y);
                } else {
                    currentFrame = robbersAnimation.getKeyFrame(stateTime, true);
                    getBatch().draw(currentFrame, banditsOnMap.getPoint().x, banditsOnMap.getPoint().y);
                }
            } else if (banditsOnMap.getStatus() == 2) {
                if (banditsOnMap.getType().equals(BanditType.PIRATES_NEAR) || banditsOnMap.getType().equals(BanditType.PIRATES_FAR)) {
                    destroyedPiratesSprite = new Sprite(getTexturePix("ic_pirates_defeated"));
                } else if (banditsOnMap.getType().equals(BanditType.PIRATE_FRATERNITY)) {
                    destroyedPiratesSprite = new Sprite(getTexturePix("ic_pirates_fraternity_defeated"));
                } else {
                    destroyedPiratesSprite = new Sprite(getTexturePix("ic_robbers_defeated"));
                }
                destroyedPiratesSprite.setPosition(banditsOnMap.getPoint().x, banditsOnMap.getPoint().y);
                destroyedPiratesSprite.draw(getBatch());
            }
        }
    }

    /**
     * Walks the list from the end, so earlier-added sprites are drawn last and end up on top;
     * hidden or off-screen sprites are skipped.
     */
    private void renderSprites(List<SpriteIsRender> sprites) {
        if (sprites.size() > 0) {
            for (int i = sprites.size() - 1; i >= 0; i--) {
                if (!sprites.get(i).isNoRender() && viewBounds.overlaps(sprites.get(i).getBoundingRectangle())) {
                    sprites.get(i).draw(getBatch());
                }
            }
        }
    }

    private void renderSprites(HashMap<String, SpriteIsRender> sprites) {
        for (Map.Entry<String, SpriteIsRender> entry : sprites.entrySet()) {
            if (!entry.getValue().isNoRender() && viewBounds.overlaps(entry.getValue().getBoundingRectangle())) {
                (entry.getValue()).draw(getBatch());
            }
        }
    }

    /**
     * Draws a route as two arrows with the same rotation. The covered part, allDays - daysLeft
     * days, is red for DEFENCE and INVASION_BOT and blue otherwise. The gray remainder starts
     * where the covered part ends. Each day adds lengthOfSegment - 5, plus one 5-unit cap. With
     * allDays 5, daysLeft 2 and lengthOfSegment 20, the coloured arrow is 3 * 15 + 5 = 50 long,
     * and the gray one starts 3 offset steps on and is 2 * 15 + 5 = 35 long. Before any day has
     * passed, only gray is drawn.
     */
    private void drawMovementLine(MovementLineOnMap movementLineOnMap) {
        if (movementLineOnMap.isNoRender) {
            return;
        }
        if (viewBounds.overlaps(movementLineOnMap.viewBounds)) {
            if (movementLineOnMap.allDays != movementLineOnMap.daysLeft) {
                NinePatchDrawable currentSegment;
                switch (movementLineOnMap.movementType) {
                    case DEFENCE:
                    case INVASION_BOT:
                        currentSegment = arrowRed;
                        break;
                    default:
                        currentSegment = arrowBlue;
                        break;
                }
                currentSegment.draw(getBatch(), movementLineOnMap.startX, movementLineOnMap.startY, 0, originY,
                        (movementLineOnMap.allDays - movementLineOnMap.daysLeft) * (movementLineOnMap.lengthOfSegment - 5f) + 5f,
                        segmentHeight, 1f, 1f, movementLineOnMap.rotation);
            }

            arrowGray.draw(getBatch(), movementLineOnMap.startX + movementLineOnMap.xOffsetCoeff * (movementLineOnMap.allDays - movementLineOnMap.daysLeft),
                    movementLineOnMap.startY + movementLineOnMap.yOffsetCoeff * (movementLineOnMap.allDays - movementLineOnMap.daysLeft), 0, originY,
                    movementLineOnMap.daysLeft * (movementLineOnMap.lengthOfSegment - 5f) + 5f, segmentHeight, 1f, 1f, movementLineOnMap.rotation);
        }
    }

    /**
     * Returns the cached texture for key, creating it from pixmapMapList on first request; the
     * linear filter is set again on every call.
     */
    public Texture getTexturePix(String key) {
        Texture tex = textureList.get(key);
        if (tex == null) {
            tex = new Texture(pixmapMapList.get(key));
            textureList.put(key, tex);
        }
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return tex;
    }

    /**
     * Frees the cached textures, the font and the 54 tile textures now in the layer cells, so
     * initMapRender and reloadTexture must have run first.
     */
    @Override
    public void dispose() {
        super.dispose();
        for (Map.Entry<String, Texture> entry : textureList.entrySet()) {
            entry.getValue().dispose();
        }
        font.dispose();
        for (int y = 1; y < 7; y++) {
            for (int x = 1; x < 10; x++) {
                tiledMapTileLayer.getCell(x - 1, 6 - y).getTile().getTextureRegion().getTexture().dispose();
            }
        }
    }
}
