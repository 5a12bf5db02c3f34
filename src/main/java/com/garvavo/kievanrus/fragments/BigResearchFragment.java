/*
 * Shows one research branch in a libGDX view inside an Android fragment. onCreateView builds a
 * ResearchTree and passes it to initializeForView. The tree's create reads the branch map, builds
 * sprites into an OrthogonalTiledResearch renderer and aims the camera. Day changes and research
 * updates arrive through UpdatesListener while the fragment is started, and are posted to the
 * render thread as updateResearches, but only once create has set loaded. Textures are cached by
 * name in the tree, and text textures are tracked separately, so dispose can free both.
 */
package com.garvavo.kievanrus.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.BigResearchGdxType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.LineResearchGdxType;
import com.garvavo.kievanrus.factories.BigResearchFactory;
import com.garvavo.kievanrus.libgdx.core.GdxBase;
import com.garvavo.kievanrus.libgdx.core.OrthogonalTiledResearch;
import com.garvavo.kievanrus.libgdx.model.LineResearchOnMap;
import com.garvavo.kievanrus.libgdx.model.Point;
import com.garvavo.kievanrus.libgdx.model.ResearchOnMap;
import com.garvavo.kievanrus.libgdx.model.SpriteIsRender;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.updated.LoadingProgressUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hosts the research tree of one branch in libGDX. The tree's layout comes from
 * research/&lt;branch&gt;.tmx; a tap on a research opens its dialog. The tree is refreshed every
 * game day and whenever a research changes.
 */
public class BigResearchFragment extends AndroidFragmentApplication implements BigResearchUpdated {

    /**
     * Folder for every texture loaded by name through getTexture; the name and the .png suffix are
     * added on each call.
     */
    private static final String RESEARCH_IMAGES = "research/line_background/";

    /**
     * Must be set through setGdxType before onCreateView, which reads it for the frames, and
     * create reads it again for the map and the ring.
     */
    private BigResearchGdxType gdxType;
    private ResearchTree researchTree;

    public void setGdxType(BigResearchGdxType gdxType) {
        this.gdxType = gdxType;
    }

    /**
     * The frames of the branch go to BigResearchController too: the research dialog cuts its icon
     * from them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BigResearchController.getInstance().setBitmapFrame(BigResearchFactory.getFrame(gdxType));
        researchTree = new ResearchTree();
        return initializeForView(researchTree, new AndroidApplicationConfiguration());
    }

    /**
     * Called every game day; the tree is redrawn on the rendering thread once it is built.
     */
    public void researchDayChange() {
        // The loaded check drops calls that come before create has finished or after dispose, when
        // the renderer is still being filled or is null.
        if (researchTree != null && researchTree.loaded) {
            // postRunnable moves the work onto the libGDX thread, which must be the thread that
            // creates the textures made by createText.
            postRunnable(researchTree::updateResearches);
        }
    }

    @Override
    public void bigResearchUpdated(BigResearchType type) {
        // Any research change refreshes every research on the tree, whatever type is passed.
        researchDayChange();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers the same way BaseFragment does; this class extends AndroidFragmentApplication
        // instead, and Java allows only one superclass.
        UpdatesListener.add(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        UpdatesListener.remove(this);
    }

    private class ResearchTree extends GdxBase {

        /**
         * Written on the libGDX thread and read from the fragment's thread in researchDayChange,
         * so it is volatile.
         */
        private volatile boolean loaded;
        private TiledMap map;
        private OrthogonalTiledResearch renderer;
        /**
         * Textures keyed by file name, plus research icons keyed by research name; all are freed
         * in dispose.
         */
        private final HashMap<String, Texture> textures = new HashMap<>();
        /**
         * Kept apart because the time texts are replaced on each update, and each old texture must
         * be freed and removed on its own.
         */
        private final List<Texture> textTextures = new ArrayList<>();

        /**
         * Objects of the layer "tiles" are the background, of "lines" the connector lines and
         * section backgrounds (named by LineResearchGdxType), of "researches" the researches (named
         * by BigResearchType).
         */
        @Override
        public void create() {
            setLoading(true);
            // The map name is the branch's ring sprite name with every "ring_" removed.
            String branch = BigResearchFactory.getRingResearch(gdxType).replace("ring_", "");
            map = new TmxMapLoader().load("research/" + branch + ".tmx");
            MapProperties properties = map.getProperties();
            // The pixel size is the tile count times the tile size; for example, 40 tiles of 64
            // pixels give 2560.
            mapPixelWidth = properties.get("width", Integer.class) * properties.get("tilewidth", Integer.class);
            mapPixelHeight = properties.get("height", Integer.class) * properties.get("tileheight", Integer.class);

            renderer = new OrthogonalTiledResearch(map);
            // The font, shaders and frameBuffer must exist before the first createText call below.
            font = initFont(GameEngineController.getContext().getString(R.string.curent_locale), 40);
            initShaders();
            frameBuffer = getFrameBuffer();
            // GestureDetector passes gestures to this tree, which is how tap below is reached.
            Gdx.input.setInputProcessor(new GestureDetector(this));

            for (MapObject object : map.getLayers().get("tiles").getObjects()) {
                Rectangle bounds = ((RectangleMapObject) object).getRectangle();
                SpriteIsRender tile = new SpriteIsRender(getTexture("tile"));
                tile.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
                renderer.addTileSprites(tile);
            }

            for (MapObject object : map.getLayers().get("lines").getObjects()) {
                // valueOf throws on any object name that is not a LineResearchGdxType constant, so
                // the map's names must match the enum exactly.
                LineResearchGdxType lineType = LineResearchGdxType.valueOf(object.getName());
                Rectangle bounds = ((RectangleMapObject) object).getRectangle();
                String sprite = BigResearchFactory.getTypeLineSprite(lineType);
                // A nine-patch with 2-pixel borders keeps the edges intact while the sprite
                // stretches to any bounds.
                LineResearchOnMap line = new LineResearchOnMap(new NinePatchDrawable(new NinePatch(getTexture(sprite), 2, 2, 2, 2)),
                        bounds.x, bounds.y, bounds.width, bounds.height);
                // Section backgrounds are told apart by their sprite name. Other lines are drawn
                // unless the factory marks their type invisible.
                if (sprite.equals("rectangle_background")) {
                    renderer.addBackgroundSprites(line);
                    // The section title sits centred at the top of its background.
                    SpriteIsRender title = createText(BigResearchFactory.getTitleBackground(lineType));
                    title.setPosition(bounds.x + (bounds.width - title.getWidth()) / 2f, bounds.y + bounds.height - title.getHeight());
                    renderer.addTitleTextSpritesSprites(title);
                } else if (!BigResearchFactory.isLineInvisible(lineType)) {
                    renderer.addLineSprites(line);
                }
            }

            renderer.setBlueTexture(new TextureRegion(getTexture("blue")));
            for (MapObject object : map.getLayers().get("researches").getObjects()) {
                Rectangle bounds = ((RectangleMapObject) object).getRectangle();
                // As with lines, an object name that is not a BigResearchType constant makes
                // valueOf throw.
                ResearchOnMap research = createResearch(BigResearchType.valueOf(object.getName()), bounds);
                renderer.addResearchSprites(research);
                // The camera starts on the current research, else on the first one.
                if (mapTargetCenter == null || research.type == PlayerCountry.getInstance().getCurrentResearch()) {
                    // The centre is truncated to whole pixels; for example, x 100 with width 75
                    // gives 137.
                    mapTargetCenter = new Point((int) (bounds.x + bounds.width / 2), (int) (bounds.y + bounds.height / 2));
                }
            }
            // Sets the statuses and day texts before the first frame; later changes come through
            // researchDayChange.
            updateResearches();

            setUpCamera();
            // Set only after the sprites and the camera exist, so researchDayChange posts nothing
            // before this point.
            loaded = true;
            setLoading(false);
            UpdatesListener.update(LoadingProgressUpdated.class);
        }

        /**
         * Background and ring fill the object's bounds, the icon is centred in them, the status
         * icon sits in the top right corner and the title below.
         */
        private ResearchOnMap createResearch(BigResearchType type, Rectangle bounds) {
            ResearchOnMap research = new ResearchOnMap();
            research.type = type;
            research.maxDays = BigResearchFactory.getTotalDays(type);
            research.background = new SpriteIsRender(getTexture(BigResearchFactory.getIconBackground(type)));
            research.background.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
            research.ring = new SpriteIsRender(getTexture(BigResearchFactory.getRingResearch(gdxType)));
            research.ring.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
            research.icon = new SpriteIsRender(getIconTexture(type));
            // Centring subtracts the icon's own size; for example, a 100-wide slot with a 60-wide
            // icon puts the icon 20 in from the left.
            research.icon.setPosition(bounds.x + (bounds.width - research.icon.getWidth()) / 2f,
                    bounds.y + (bounds.height - research.icon.getHeight()) / 2f);
            research.iconStatus = new SpriteIsRender(getTexture("ic_research_available"));
            research.iconStatus.setPosition(bounds.x + bounds.width - research.iconStatus.getWidth(),
                    bounds.y + bounds.height - research.iconStatus.getHeight());
            research.titleText = createText(GameEngineController.getString(BigResearchFactory.getTitleText(type)));
            research.titleText.setPosition(bounds.x + (bounds.width - research.titleText.getWidth()) / 2f,
                    bounds.y - research.titleText.getHeight());
            return research;
        }

        /**
         * Brings every research up to date: its days, the status shown as in the research dialog
         * (none for the current research) and the days left for a research begun but not finished.
         */
        void updateResearches() {
            BigResearchController controller = BigResearchController.getInstance();
            for (ResearchOnMap research : renderer.getResearchSprites()) {
                research.days = controller.getDays(research.type);
                String status;
                // The order of checks matters. A finished research shows completed even if its
                // requirements are now disabled, and paused means days above 0 while the research
                // is neither finished nor blocked.
                if (controller.isFinish(research.type)) {
                    status = "ic_research_completed";
                } else if (BigResearchFactory.isRequirementsDisable(research.type)) {
                    status = "ic_research_unavailable";
                } else if (research.days == 0) {
                    status = "ic_research_available";
                } else {
                    status = "ic_research_paused";
                }
                research.iconStatus.setRegion(getTexture(status));
                // The current research keeps its status sprite but hides it, so a later update can
                // show it again.
                research.iconStatus.setNoRender(research.type == PlayerCountry.getInstance().getCurrentResearch());

                // The old time text is freed and removed from textTextures on every update, so the
                // text textures do not pile up day after day.
                if (research.timeText != null) {
                    textTextures.remove(research.timeText.getTexture());
                    research.timeText.getTexture().dispose();
                    research.timeText = null;
                }
                // Any research with days above 0 gets a time line centred under its title. For
                // example, a 200-wide title at x 50 and a 100-wide text place the text at x 100.
                if (research.days > 0) {
                    research.timeText = createText(GameEngineController.getContext().getString(R.string.production_info_title_days,
                            NumberHelp.get(controller.getLeftDays(research.type))));
                    research.timeText.setPosition(research.titleText.getX() + (research.titleText.getWidth() - research.timeText.getWidth()) / 2f,
                            research.titleText.getY() - research.timeText.getHeight());
                }
            }
        }

        private Texture getTexture(String name) {
            Texture texture = textures.get(name);
            // Each file is read once; later calls with the same name reuse the cached texture.
            if (texture == null) {
                texture = new Texture(Gdx.files.internal(RESEARCH_IMAGES + name + ".png"));
                texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                textures.put(name, texture);
            }
            return texture;
        }

        /**
         * The research's tile of the branch frames, as the research dialog shows it.
         */
        private Texture getIconTexture(BigResearchType type) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The Android Bitmap is encoded as PNG at full quality so libGDX can decode it into a
            // Pixmap. The Pixmap is freed once the Texture has taken its pixels.
            BigResearchFactory.getPartResearch(type).compress(Bitmap.CompressFormat.PNG, 100, png);
            byte[] bytes = png.toByteArray();
            Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);
            Texture texture = new Texture(pixmap);
            pixmap.dispose();
            // Stored under the research name so dispose frees the icon together with the file
            // textures.
            textures.put(type.name(), texture);
            return texture;
        }

        private SpriteIsRender createText(String text) {
            frameBuffer.begin();
            // The drawn width is the text's glyph width capped at the frame buffer's width.
            Pixmap pixmap = drawText(text, Math.min(new GlyphLayout(font, text).width, frameBuffer.getWidth()));
            frameBuffer.end();
            Texture texture = new Texture(pixmap);
            pixmap.dispose();
            textTextures.add(texture);
            SpriteIsRender sprite = new SpriteIsRender(texture);
            // The frame buffer holds the text upside down.
            sprite.flip(false, true);
            return sprite;
        }

        @Override
        public void render() {
            Gdx.gl.glClearColor(0, 0, 0, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            camera.update();
            renderer.setView(camera);
            renderer.render();
        }

        @Override
        public boolean tap(float x, float y, int count, int button) {
            // While clicked is set, taps are ignored, so a quick second tap cannot raise a second
            // dialog.
            if (clicked) {
                return false;
            }
            // Converts screen coordinates into map coordinates through the camera before the hit
            // test.
            Vector3 touch = camera.unproject(new Vector3(x, y, 0));
            for (ResearchOnMap research : renderer.getResearchSprites()) {
                // Only the icon's bounds count, not the whole background, and the first hit ends
                // the search.
                if (research.icon.getBoundingRectangle().contains(touch.x, touch.y)) {
                    clicked = true;
                    GameEngineController.onEvent(EventType.BIG_RESEARCH_DIALOG, new BundleUtil().type(research.type.name()).get());
                    TimerController.getInstance().startGdxClick();
                    break;
                }
            }
            // Returns false, so the tap is not reported as handled, even when it opened a dialog.
            return false;
        }

        @Override
        public void dispose() {
            super.dispose();
            // Cleared before anything is freed, so researchDayChange stops posting updates.
            loaded = false;
            if (renderer != null) {
                renderer.dispose();
                renderer = null;
            }
            // Frees both the file textures and the research icons, since they share the textures
            // map.
            for (Texture texture : textures.values()) {
                texture.dispose();
            }
            textures.clear();
            for (Texture texture : textTextures) {
                texture.dispose();
            }
            textTextures.clear();
            if (font != null) {
                font.dispose();
                font = null;
            }
            if (map != null) {
                map.dispose();
                map = null;
            }
        }
    }
}
