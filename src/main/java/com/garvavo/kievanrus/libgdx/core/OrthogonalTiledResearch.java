/*
 * Draws the research tree screen in layers: background tile sprites, background line patches and
 * titles first, then each research node in list order, then connection lines on top. A node's icon
 * is drawn through the blackWhite shader once days is zero or more. While days is above zero, a
 * blue region cut to its progress is drawn over the icon with the blackBlue shader. setBlueTexture
 * must be called before any node with positive days is rendered.
 */
package com.garvavo.kievanrus.libgdx.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.garvavo.kievanrus.libgdx.model.LineResearchOnMap;
import com.garvavo.kievanrus.libgdx.model.ResearchOnMap;
import com.garvavo.kievanrus.libgdx.model.SpriteIsRender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrthogonalTiledResearch extends OrthogonalTiledMapRenderer {

    private List<ResearchOnMap> researchSprites = new ArrayList<>();
    private List<LineResearchOnMap> lineSprites = new ArrayList<>();
    private List<LineResearchOnMap> backgroundSprites = new ArrayList<>();
    private List<SpriteIsRender> tileSprites = new ArrayList<>();
    private List<SpriteIsRender> titleTextSprites = new ArrayList<>();
    private TextureRegion blueTexture;
    /**
     * Static and created only when absent, so all instances share one map; this class never reads
     * or fills it.
     */
    private static HashMap<String, Pixmap> pixmapList;
    private ShaderProgram blackWhite, blackBlue;

    public OrthogonalTiledResearch(TiledMap map) {
        super(map);
        if (pixmapList == null) {
            pixmapList = new HashMap<>();
        }

        // Both shaders share one vertex program and differ only in the fragment program.
        blackWhite = new ShaderProgram(Gdx.files.internal("research/line_background/black_white.vert"),
                Gdx.files.internal("research/line_background/black_white.frag"));

        blackBlue = new ShaderProgram(Gdx.files.internal("research/line_background/black_white.vert"),
                Gdx.files.internal("research/line_background/black_blue.frag"));
    }

    public List<ResearchOnMap> getResearchSprites() {
        return researchSprites;
    }

    public void addResearchSprites(ResearchOnMap sprite) {
        researchSprites.add(sprite);
    }

    public void addLineSprites(LineResearchOnMap sprite) {
        lineSprites.add(sprite);
    }

    public void addBackgroundSprites(LineResearchOnMap sprite) {
        backgroundSprites.add(sprite);
    }

    public void addTileSprites(SpriteIsRender sprite) {
        tileSprites.add(sprite);
    }

    public void addTitleTextSpritesSprites(SpriteIsRender sprite) {
        titleTextSprites.add(sprite);
    }

    public TextureRegion getBlueTexture() {
        return blueTexture;
    }

    public void setBlueTexture(TextureRegion blueTexture) {
        this.blueTexture = blueTexture;
    }

    @Override
    public void render() {
        beginRender();

        renderSprites(tileSprites);

        // Background patches are drawn unrotated at their full width and heigth, with the origin
        // at their corner.
        for (LineResearchOnMap line : backgroundSprites) {
            line.patchDrawable.draw(getBatch(), line.x, line.y, 0, 0, line.width, line.heigth, 1f, 1f, 0);
        }

        renderSprites(titleTextSprites);

        if (researchSprites.size() > 0) {
            for (int i = 0; i < researchSprites.size(); i++) {
                ResearchOnMap re = researchSprites.get(i);
                renderSprites(re.background);
                // The shader set here applies to the icon and the progress overlay only; it is
                // reset to the default afterwards, so the status, ring and text draw normally.
                if (re.days >= 0) {
                    getBatch().setShader(blackWhite);
                }
                renderSprites(re.icon);

               if (re.days > 0) {
                    getBatch().setShader(blackBlue);
                    // The overlay height scales the 285-unit blue square by days / maxDays,
                    // truncated. With days 3 and maxDays 10 the height is 85, so the region covers
                    // rows 200 to 285, the bottom part. It is drawn at the icon's position, so it
                    // fills from the bottom up.
                    int height = (int) (re.days * 285.0 / re.maxDays);
                    blueTexture.setRegion(0, 285 - height, 285, height);
                    getBatch().draw(blueTexture, re.icon.getX(), re.icon.getY());
                }

                getBatch().setShader(null);

                renderSprites(re.iconStatus);
                renderSprites(re.ring);
                renderSprites(re.titleText);
                // timeText may be null, unlike the other node sprites, which are drawn without a
                // check.
                if (re.timeText != null) {
                    renderSprites(re.timeText);
                }
            }
        }

        // Drawn after all nodes so the lines lie over them.
        for (LineResearchOnMap line : lineSprites) {
            line.patchDrawable.draw(getBatch(), line.x, line.y, 0, 0, line.width, line.heigth, 1f, 1f, 0);
        }

        endRender();
    }

    private void renderSprites(SpriteIsRender sprites) {
        if (!sprites.isNoRender() && viewBounds.overlaps(sprites.getBoundingRectangle())) {
            sprites.draw(getBatch());
        }
    }

    /**
     * Draws in list order, so later entries cover earlier ones; each sprite is skipped when hidden
     * or outside viewBounds.
     */
    private void renderSprites(List<SpriteIsRender> sprites) {
        if (sprites.size() > 0) {
            for (int i = 0; i < sprites.size(); i++) {
                renderSprites(sprites.get(i));
            }
        }
    }
}
