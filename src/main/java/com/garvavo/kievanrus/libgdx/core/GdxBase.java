package com.garvavo.kievanrus.libgdx.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.maps.MapLayers;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapObjects;
import com.badlogic.gdx.maps.objects.PolygonMapObject;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.badlogic.gdx.utils.async.AsyncResult;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.libgdx.model.Point;
import com.garvavo.kievanrus.libgdx.model.ResourceOnMap;
import com.garvavo.kievanrus.libgdx.model.SeaOnMap;
import com.garvavo.kievanrus.libgdx.model.SpriteIsRender;
import com.garvavo.kievanrus.utils.ResByName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared base of the libGDX screens: the map data and pixmaps loaded once for all instances, the
 * camera with pan and pinch zoom, the load tasks, and text drawn into pixmaps through a frame
 * buffer.
 */
public abstract class GdxBase extends ApplicationAdapter implements GestureDetector.GestureListener {

    private static final String MAP_DATA = "map/map.tmx";
    private static final String MAP_PIXMAPS = "map/pixmaps";
    private static final String MAP_SEAS = "map/seas/";
    private static final String MAP_SPRITES = "map/sprites/map.atlas";
    private static final String MAP_FONT = "map/fonts/roboto_32";
    // The map picture is 9 by 6 tiles of 519 by 500 pixels.
    private static final int TILE_COLUMNS = 9, TILE_ROWS = 6, TILE_WIDTH = 519, TILE_HEIGHT = 500;
    private static final float MIN_ZOOM = 0.5f;

    /**
     * The splash screen counts its stops here: the first only sets alreadyStop, a later one clears
     * isLoadAllPixmap so the next map loads everything again.
     */
    public static boolean alreadyStop;
    public static volatile boolean isLoadAllPixmap;
    /**
     * Set by the first tap a screen handles; TimerController clears it a second later.
     */
    public static boolean clicked;

    protected static HashMap<String, Pixmap> pixmapList;
    private static final AsyncExecutor pixmapExecutor = new AsyncExecutor(1);
    private static AsyncResult<Void> pixmapTask;

    protected Bundle params;
    protected OrthographicCamera camera;
    protected int mapPixelWidth, mapPixelHeight;
    protected Point mapTargetCenter, mapPlayerCenter;
    protected AsyncExecutor asyncExecutor;
    protected AsyncResult<Void> loadTask1, loadTask2, loadTask3, loadTask4, loadTask5;
    protected BitmapFont font;
    protected FrameBuffer frameBuffer;
    protected Map<String, TextureRegion> textureRegionList = new ConcurrentHashMap<>();

    private volatile boolean loading;
    private float zoomAtTouch = 1f;
    private ShaderProgram fontShader;
    private SpriteBatch textBatch;
    private TextureAtlas spriteAtlas;

    /**
     * Starts loading the map data and pixmaps unless they are loaded or loading already; they are
     * shared by every instance. isAsyncFinished tells when they are ready. The context is not
     * needed: libGDX's internal files read the same assets.
     */
    protected void loadAllPixmap(Context context) {
        synchronized (GdxBase.class) {
            if (!isLoadAllPixmap && (pixmapTask == null || pixmapTask.isDone())) {
                pixmapTask = pixmapExecutor.submit(() -> {
                    loadMapData();
                    isLoadAllPixmap = true;
                    return null;
                });
            }
        }
    }

    private static void loadMapData() {
        HashMap<String, Pixmap> pixmaps = new HashMap<>();
        for (FileHandle file : Gdx.files.internal(MAP_PIXMAPS).list(".png")) {
            pixmaps.put(file.nameWithoutExtension(), new Pixmap(file));
        }

        MapLayers layers = new TmxMapLoader().load(MAP_DATA).getLayers();
        GdxMap.centerObjects = layers.get("centers").getObjects();
        GdxMap.bordersObjects = layers.get("borders").getObjects();
        GdxMap.colonyStubsObjects = layers.get("colony_stubs").getObjects();
        GdxMap.countryCapitalPointOnMap = readPoints(layers.get("capitals").getObjects());
        GdxMap.countryPointOnMap = readPoints(layers.get("name_points").getObjects());

        HashMap<String, Polygon> polygons = new HashMap<>();
        for (MapObject object : layers.get("polygons").getObjects()) {
            polygons.put(object.getName(), ((PolygonMapObject) object).getPolygon());
        }
        GdxMap.polygons = polygons;

        ArrayList<ResourceOnMap> resources = new ArrayList<>();
        for (MapObject object : layers.get("resources").getObjects()) {
            resources.add(new ResourceOnMap(object.getName(), getFloat(object, "x"), getFloat(object, "y")));
        }
        GdxMap.resourcesOnMap = resources;

        ArrayList<SeaOnMap> seas = new ArrayList<>();
        HashMap<String, Pixmap> seaNames = new HashMap<>();
        for (MapObject object : layers.get("seas").getObjects()) {
            seas.add(new SeaOnMap(object.getName(), getFloat(object, "x"), getFloat(object, "y"), getFloat(object, "rotation")));
            seaNames.put(object.getName(), new Pixmap(Gdx.files.internal(MAP_SEAS + object.getName() + ".png")));
        }
        GdxMap.seasOnMap = seas;
        HashMap<String, Pixmap> oldSeaNames = GdxMap.pixmapSeaNames;
        GdxMap.pixmapSeaNames = seaNames;
        if (GdxMap.pixmapCountryList == null) {
            GdxMap.pixmapCountryList = new HashMap<>();
        }

        // The tiles themselves are set by the renderer's reloadTexture.
        TiledMapTileLayer tileLayer = new TiledMapTileLayer(TILE_COLUMNS, TILE_ROWS, TILE_WIDTH, TILE_HEIGHT);
        for (int x = 0; x < TILE_COLUMNS; x++) {
            for (int y = 0; y < TILE_ROWS; y++) {
                tileLayer.setCell(x, y, new TiledMapTileLayer.Cell());
            }
        }
        OrthogonalTiledMapRendererWithSprites.tiledMapTileLayer = tileLayer;

        HashMap<String, Pixmap> oldPixmaps = pixmapList;
        pixmapList = pixmaps;
        OrthogonalTiledMapRendererWithSprites.pixmapMapList = pixmaps;
        // A reload replaces the previous load's pixmaps; their native memory is freed here.
        for (HashMap<String, Pixmap> old : Arrays.asList(oldPixmaps, oldSeaNames)) {
            if (old != null) {
                for (Pixmap pixmap : old.values()) {
                    pixmap.dispose();
                }
            }
        }
    }

    private static Map<String, Vector2> readPoints(MapObjects objects) {
        Map<String, Vector2> points = new HashMap<>();
        for (MapObject object : objects) {
            points.put(object.getName(), new Vector2(getFloat(object, "x"), getFloat(object, "y")));
        }
        return points;
    }

    private static float getFloat(MapObject object, String key) {
        return object.getProperties().get(key, 0f, Float.class);
    }

    /**
     * True once the map data and pixmaps are loaded. A failure of the loading is thrown here.
     */
    protected boolean isAsyncFinished() {
        return isDone(pixmapTask);
    }

    protected boolean isAsyncFinishedNotPixmap() {
        return isDone(loadTask1) && isDone(loadTask2) && isDone(loadTask3) && isDone(loadTask4);
    }

    protected boolean isAsyncFinishedNotFour() {
        return isDone(loadTask1) && isDone(loadTask2) && isDone(loadTask3) && isDone(loadTask5);
    }

    private boolean isDone(AsyncResult<Void> task) {
        if (task == null) {
            return true;
        }
        if (!task.isDone()) {
            return false;
        }
        task.get();
        return true;
    }

    protected void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected void setLoading(boolean loading) {
        this.loading = loading;
    }

    protected boolean isLoading() {
        return loading;
    }

    /**
     * Centres the camera on the target if one was chosen, else on the player's country, else on
     * the middle of the map, at the zoom passed in params.
     */
    protected void setUpCamera() {
        if (camera == null) {
            camera = new OrthographicCamera();
        }
        camera.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.zoom = params != null ? params.getFloat("Zoom", 1f) : 1f;
        Point center = mapTargetCenter != null ? mapTargetCenter : mapPlayerCenter;
        if (center != null) {
            camera.position.set(center.x, center.y, 0);
        } else {
            camera.position.set(mapPixelWidth / 2f, mapPixelHeight / 2f, 0);
        }
        keepCameraOnMap();
    }

    /**
     * Limits the zoom so the view never shows more than the map, and the position so the view
     * stays on it.
     */
    private void keepCameraOnMap() {
        float maxZoom = Math.max(MIN_ZOOM, Math.min(mapPixelWidth / camera.viewportWidth, mapPixelHeight / camera.viewportHeight));
        camera.zoom = MathUtils.clamp(camera.zoom, MIN_ZOOM, maxZoom);
        float halfWidth = camera.viewportWidth * camera.zoom / 2f;
        float halfHeight = camera.viewportHeight * camera.zoom / 2f;
        camera.position.x = MathUtils.clamp(camera.position.x, halfWidth, Math.max(halfWidth, mapPixelWidth - halfWidth));
        camera.position.y = MathUtils.clamp(camera.position.y, halfHeight, Math.max(halfHeight, mapPixelHeight - halfHeight));
        camera.update();
    }

    @Override
    public void resize(int width, int height) {
        if (camera != null) {
            camera.viewportWidth = width;
            camera.viewportHeight = height;
            keepCameraOnMap();
        }
    }

    /**
     * One map font serves every locale; size is the height in pixels it is scaled to.
     */
    protected BitmapFont initFont(String locale, int size) {
        Texture texture = new Texture(Gdx.files.internal(MAP_FONT + ".png"));
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        BitmapFont bitmapFont = new BitmapFont(Gdx.files.internal(MAP_FONT + ".fnt"), new TextureRegion(texture), false);
        bitmapFont.setOwnsTexture(true);
        bitmapFont.getData().setScale(size / bitmapFont.getLineHeight());
        return bitmapFont;
    }

    protected void initShaders() {
        fontShader = getShader("font-outline.frag");
    }

    /**
     * A text shader made of the shared vertex shader and the named fragment shader.
     */
    public static ShaderProgram getShader(String fragmentShader) {
        ShaderProgram shader = new ShaderProgram(Gdx.files.internal("shaders/font.vert"),
                Gdx.files.internal("shaders/" + fragmentShader));
        if (!shader.isCompiled()) {
            throw new GdxRuntimeException("Shader " + fragmentShader + ": " + shader.getLog());
        }
        return shader;
    }

    /**
     * The buffer names are drawn into; they are read back as pixmaps.
     */
    protected FrameBuffer getFrameBuffer() {
        return new FrameBuffer(Pixmap.Format.RGBA8888, 2048, 256, false);
    }

    /**
     * A sprite of the named region of the map sprites (borders, colony stubs and movement icons).
     * Runs on the rendering thread.
     */
    protected SpriteIsRender getSpriteTexture(String name) {
        if (spriteAtlas == null) {
            spriteAtlas = new TextureAtlas(Gdx.files.internal(MAP_SPRITES));
        }
        return new SpriteIsRender(spriteAtlas.findRegion(name));
    }

    /**
     * The two points a country's name is written between: the country's own "_0" and "_1" name
     * points, or the first and last of the given point ids. Copies, so callers may reorder them;
     * null when the map has no such points.
     */
    protected Vector2[] getBaseDrawingPoint(String mapId, String[] pointIds) {
        Vector2 first, last;
        if (pointIds != null) {
            first = GdxMap.countryPointOnMap.get(pointIds[0]);
            last = GdxMap.countryPointOnMap.get(pointIds[pointIds.length - 1]);
        } else {
            first = GdxMap.countryPointOnMap.get(mapId + "_0");
            last = GdxMap.countryPointOnMap.get(mapId + "_1");
        }
        if (first == null || last == null) {
            return null;
        }
        return new Vector2[]{new Vector2(first), new Vector2(last)};
    }

    /**
     * Direction from start to end in degrees, counterclockwise from the x axis.
     */
    protected float getAngle(Vector2 start, Vector2 end) {
        return MathUtils.atan2(end.y - start.y, end.x - start.x) * MathUtils.radiansToDegrees;
    }

    /**
     * The narrowest a letter may be drawn: the width of a space in the map font.
     */
    protected float getSmallestSymbolWidth(String locale) {
        return font.getSpaceXadvance();
    }

    /**
     * Draws the name with its letters spread evenly between the two points and keeps the picture
     * under annexedKey, or the map id when there is none. The frame buffer must be bound.
     */
    protected void createName(String countryName, String mapId, Vector2[] points, String annexedKey) {
        float length = Math.min(points[0].dst(points[1]), frameBuffer.getWidth());
        Pixmap old = GdxMap.pixmapCountryList.put(annexedKey != null ? annexedKey : mapId, drawText(countryName, length));
        if (old != null) {
            old.dispose();
        }
    }

    /**
     * Draws every sea's name in the current language, replacing the stored pictures. The frame
     * buffer must be bound.
     */
    protected void createSea() {
        for (SeaOnMap sea : GdxMap.seasOnMap) {
            String name = ResByName.stringByName(sea.getName()).toUpperCase();
            Pixmap old = GdxMap.pixmapSeaNames.put(sea.getName(), drawText(name, Math.min(new GlyphLayout(font, name).width, frameBuffer.getWidth())));
            if (old != null) {
                old.dispose();
            }
        }
    }

    /**
     * The text in the map font with its letters spread evenly over length pixels, read back upside
     * down as the frame buffer holds it. The frame buffer must be bound.
     */
    protected Pixmap drawText(String text, float length) {
        if (textBatch == null) {
            textBatch = new SpriteBatch();
        }
        int height = (int) Math.min(Math.ceil(font.getLineHeight()), frameBuffer.getHeight());
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        textBatch.getProjectionMatrix().setToOrtho2D(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
        textBatch.setShader(fontShader);
        textBatch.begin();
        float step = length / text.length();
        for (int i = 0; i < text.length(); i++) {
            font.draw(textBatch, text.substring(i, i + 1), i * step, height);
        }
        textBatch.end();
        return Pixmap.createFromFrameBuffer(0, 0, Math.max(1, (int) length), height);
    }

    @Override
    public boolean touchDown(float x, float y, int pointer, int button) {
        if (camera != null) {
            zoomAtTouch = camera.zoom;
        }
        return false;
    }

    @Override
    public boolean tap(float x, float y, int count, int button) {
        return false;
    }

    @Override
    public boolean longPress(float x, float y) {
        return false;
    }

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        return false;
    }

    @Override
    public boolean pan(float x, float y, float deltaX, float deltaY) {
        if (camera == null) {
            return false;
        }
        camera.translate(-deltaX * camera.zoom, deltaY * camera.zoom);
        keepCameraOnMap();
        return true;
    }

    @Override
    public boolean panStop(float x, float y, int pointer, int button) {
        return false;
    }

    @Override
    public boolean zoom(float initialDistance, float distance) {
        if (camera == null) {
            return false;
        }
        camera.zoom = zoomAtTouch * initialDistance / distance;
        keepCameraOnMap();
        return true;
    }

    @Override
    public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        return false;
    }

    /**
     * The zoom the player ends with is kept for the next time the map opens.
     */
    @Override
    public void pinchStop() {
        if (camera != null) {
            SharedPreferences preferences = GameEngineController.getContext().getApplicationContext()
                    .getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
            preferences.edit().putFloat("Zoom", camera.zoom).apply();
        }
    }

    /**
     * Releases what this instance made; the shared map data and pixmaps stay loaded. Safe to call
     * more than once.
     */
    @Override
    public void dispose() {
        if (asyncExecutor != null) {
            asyncExecutor.dispose();
            asyncExecutor = null;
        }
        for (TextureRegion region : textureRegionList.values()) {
            region.getTexture().dispose();
        }
        textureRegionList.clear();
        if (frameBuffer != null) {
            frameBuffer.dispose();
            frameBuffer = null;
        }
        if (fontShader != null) {
            fontShader.dispose();
            fontShader = null;
        }
        if (textBatch != null) {
            textBatch.dispose();
            textBatch = null;
        }
        if (spriteAtlas != null) {
            spriteAtlas.dispose();
            spriteAtlas = null;
        }
    }
}
