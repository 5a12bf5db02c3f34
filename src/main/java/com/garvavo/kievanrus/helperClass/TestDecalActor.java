/*
 * Builds and maintains a floating status plate for one battle detachment: it draws a health-bar
 * frame, step segments, a count string, an optional effect icon and a side flag into an offscreen
 * frame buffer, and shows that buffer's texture on a 3D decal above the centre of the detachment's
 * cell. The constructor chooses the effect icon, initialises two shaders and then calls
 * createBaseTexture, which draws the image and creates the decal. Later changes to count, steps or
 * icon appear only after updateUI redraws into the same frame buffer. The sprite batch and frame
 * buffer are created on the first draw and released by dispose.
 */
package com.garvavo.kievanrus.helperClass;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.shaders.ColorStepsShader;
import com.garvavo.kievanrus.shaders.GlassShader;

import java.math.BigInteger;

import static com.badlogic.gdx.graphics.Texture.TextureFilter.Linear;
import static com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest;
import static com.garvavo.kievanrus.enums.TypeObjects.Archer;
import static com.garvavo.kievanrus.enums.TypeObjects.Boat;
import static com.garvavo.kievanrus.enums.TypeObjects.Hill;
import static com.garvavo.kievanrus.enums.TypeObjects.Nothing;
import static com.garvavo.kievanrus.enums.TypeObjects.Rider;
import static com.garvavo.kievanrus.enums.TypeObjects.Siege_Weapon;
import static com.garvavo.kievanrus.enums.TypeObjects.Spearmen;
import static com.garvavo.kievanrus.enums.TypeObjects.Swordsman;
import static com.garvavo.kievanrus.enums.TypeObjects.Tree;

public class TestDecalActor implements Disposable {

    private SpriteBatch batch;
    /**
     * Offscreen target of 1120 by 450 pixels; its colour texture is what the decal displays, so
     * each redraw replaces the image the decal already references.
     */
    private FrameBuffer fbo;
    /**
     * Null until createBaseTexture gets past its texture factory check, and again after dispose.
     */
    private Decal base;
    private BitmapFont font;
    private String count;
    /**
     * Icon region flipped vertically; null means no icon is drawn.
     */
    private TextureRegion effect;
    /**
     * Number of step segments drawn along the top band of the plate.
     */
    private int countSteps;
    private boolean isRender;
    private TextureFactory textureFactory;
    private Detachment detachment;
    private GlassShader glassShader;
    private ColorStepsShader colorStepsShader;

    public void setCount(String count) {
        this.count = count;
    }

    public boolean isRender() {
        return isRender;
    }

    public void setRender(boolean render) {
        // A true request is stored only when a detachment is set and its army potential is above
        // zero; every other case stores false.
        if (detachment == null || !render || detachment.getArmyPotential().compareTo(BigInteger.ZERO) <= 0) {
            isRender = false;
            return;
        }

        isRender = render;
    }

    public String getCount() {
        return count;
    }

    public TestDecalActor(final Detachment detachment, String count, int countSteps) {
        this.countSteps = countSteps;
        this.isRender = true;
        textureFactory = TextureFactory.ourInstance();
        font = FontFactory.ourInstance().getFont();
        font.getData().setScale(1.5f, 1.5f);

        // the effect icon is shown only when the unit type suits the ground it stands on
        if (detachment.getEffect() == Effect.NONE
                || detachment.getInfo().size() <= 0
                || (!(detachment.getInfo().get(0).getTypeObjects() == Archer && detachment.getCellDetachment().getGround() == Hill)
                && !(detachment.getInfo().get(0).getTypeObjects() == Rider && detachment.getCellDetachment().getGround() == Nothing))
                && !((detachment.getInfo().get(0).getTypeObjects() == Rider
                || detachment.getInfo().get(0).getTypeObjects() == Spearmen
                || detachment.getInfo().get(0).getTypeObjects() == Swordsman
                || detachment.getInfo().get(0).getTypeObjects() == Archer
                || detachment.getInfo().get(0).getTypeObjects() == Siege_Weapon)
                && detachment.getCellDetachment().getGround() == Tree)) {

            // No icon when the effect is NONE, the info list is empty, or the pairing fails: an
            // archer on a hill, a rider on open ground, or any of the five listed unit types in
            // trees. A boat in trees, for example, gets no icon.
            effect = null;
        } else {
            // Effects map to icon indices in the health textures: SPY to 3, POWER to 5, ATTACK to
            // 6.
            if (detachment.getEffect() == Effect.SPY) {
                effect = new TextureRegion(textureFactory.getHealths()[3]);
            } else if (detachment.getEffect() == Effect.POWER) {
                effect = new TextureRegion(textureFactory.getHealths()[5]);
            } else if (detachment.getEffect() == Effect.ATTACK) {
                effect = new TextureRegion(textureFactory.getHealths()[6]);
            }
            effect.flip(false, true);
        }
        // The shaders and the icon must exist before createBaseTexture, because createTexture uses
        // them while drawing.
        glassShader = new GlassShader();
        glassShader.init();
        colorStepsShader = new ColorStepsShader();
        colorStepsShader.init();
        createBaseTexture(detachment, count);
    }

    public Detachment getDetachment() {
        return detachment;
    }

    public boolean isTest() {
        return detachment.getAct() == Act.TEST;
    }

    public void setCountSteps(int countSteps) {
        this.countSteps = countSteps;
    }

    /**
     * When the decal has no position, it is placed at the cell centre: for x from 100 to 300 the
     * midpoint is 300 - 200 / 2 = 200. Height is 650 for boats and 400 otherwise. Without a decal
     * the shared Vector3.Zero constant is returned, so callers should only read the result.
     */
    public Vector3 getPositionBase() {
        if (base != null) {
            if (base.getPosition() == null) {
                base.setPosition(new Vector3(
                        detachment.getCellDetachment().getX2() - ((detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2f),
                        detachment.getInfo().get(0).getTypeObjects() == Boat? 650 : 400,
                        detachment.getCellDetachment().getZ2() - ((detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2f)));

            }
            return base.getPosition();
        } else {
            return Vector3.Zero;
        }
    }

    public boolean isSpy() {
        return detachment.getEffect() == Effect.SPY;
    }

    /**
     * Requires the decal to exist.
     */
    public float[] getVertices() {
        return base.getVertices();
    }

    public Decal getBase() {
        return base;
    }

    /**
     * The count and detachment are stored before the early return, so createTexture reads this
     * detachment even when no decal is built.
     */
    public void createBaseTexture(Detachment detachment, String count) {
        this.count = count;
        this.detachment = detachment;
        if (textureFactory == null || textureFactory.getHealths() == null) {
            return;
        }
        Texture texture = createTexture(textureFactory.getHealths(), detachment.getSide());
        // Linear minification with Nearest magnification; in low FPS mode both filters are
        // Nearest.
        if (!Map3DConstants.isLowFPS) {
            texture.setFilter(Linear, Nearest);
        } else {
            texture.setFilter(Nearest, Nearest);
        }
        // The decal is 400 by 150 world units with transparency enabled. It is pitched by the
        // camera angle to face the camera, and its boat height of 500 differs from the 650 used in
        // getPositionBase.
        base = Decal.newDecal(400, 150, new TextureRegion(texture), true);

        base.setRotation(0, Map3DConstants.CAMERA_ANGLE, 0);
        base.setPosition(detachment.getCellDetachment().getX2() - ((detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2f),
                detachment.getInfo().get(0).getTypeObjects() == Boat? 500 : 400,
                detachment.getCellDetachment().getZ2() - ((detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2f));
    }


    /**
     * Does nothing until a first draw has created the batch. The redraw reuses the frame buffer,
     * so only the wrapping region is new.
     */
    public void updateUI() {
        if (textureFactory == null || textureFactory.getHealths() == null || base == null || batch == null) {
            return;
        }
        Texture texture = createTexture(textureFactory.getHealths(), detachment.getSide());
        if (!Map3DConstants.isLowFPS) {
            texture.setFilter(Linear, Nearest);
        } else {
            texture.setFilter(Nearest, Nearest);
        }
        base.setTextureRegion(new TextureRegion(texture));
    }

    /**
     * Sets an absolute position, not an offset.
     */
    public void translate(Vector3 pos) {
        if (base != null) {
            base.setPosition(pos);
        }
    }



    /**
     * Everything is drawn in frame-buffer pixels after clearing to transparent, in this order: bar
     * background enlarged by 50, side frame, steps, count, icon, flag. The frame is chosen from
     * the side argument, while the step shader follows the detachment's own side.
     */
    public Texture createTexture(Texture[] healths, Side side) {
        try {
            if (fbo == null || batch == null) {
                batch = new SpriteBatch();
                fbo = new FrameBuffer(Pixmap.Format.RGBA4444, 1120, 450, false, false);
            }

            Matrix4 matrix4 = new Matrix4();
            matrix4.setToOrtho2D(0, 0, fbo.getWidth(), fbo.getHeight());
            batch.setProjectionMatrix(matrix4);

            fbo.begin();
            batch.begin();

            Gdx.gl.glClearColor(0, 0, 0, 0f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

            batch.draw(healths[1], 225, 160, healths[1].getWidth() + 50, healths[1].getHeight() + 50);
            batch.draw(side == Side.PLAYER ? healths[0] : healths[4], 0, 160);

            if (detachment.getSide() == Side.BOT) {
                batch.setShader(colorStepsShader.getProgram());
            } else {
                batch.setShader(null);
            }

            // Each segment is (barWidth - 180) / steps wide and advances by (barWidth - 100) /
            // steps + 7. With a bar width of 780 and 6 steps, segments are 100 wide and start
            // about 120.3 apart from x = 300. A boat instead gets one full bar if any step
            // remains.
            if (detachment.getTypeObjects() != Boat) {
                int width = 300;
                for (int j = 0; j < countSteps; j++) {
                    batch.draw(healths[2], width, 350,
                            ((healths[1].getWidth() - 180f) / Map3DConstants.getStepsByType(detachment.getInfo().get(0).getTypeObjects())), healths[2].getHeight());
                    width += ((healths[1].getWidth() - 100f) / Map3DConstants.getStepsByType(detachment.getInfo().get(0).getTypeObjects())) + 7;
                }
            } else if (countSteps > 0) {
                batch.draw(healths[2], 300, 350, healths[1].getWidth() - 150, healths[2].getHeight());
            }
            // The default shader is restored so bot colouring does not reach the count text.
            batch.setShader(null);
            font.draw(batch, count, 370, 220);

            // The branch follows the detachment's effect, not the icon region. SPY and archer
            // ATTACK icons are drawn through the glass shader with different radii and sizes.
            // Other icons are drawn only when they use texture 5 and the cell is not in trees, so
            // a non-archer ATTACK draws nothing.
            if (effect != null) {
                if (detachment.getEffect() == Effect.SPY) {
                    batch.setShader(glassShader.getProgram());
                    batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                    glassShader.getProgram().setUniformf("radius", 0.3f);
                    batch.draw(effect, fbo.getWidth() / 2f - effect.getRegionWidth() / 2f, -60, 300, 220);
                } else if (detachment.getEffect() == Effect.ATTACK && detachment.getInfo().get(0).getTypeObjects() == Archer) {
                    batch.setShader(glassShader.getProgram());
                    batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                    glassShader.getProgram().setUniformf("radius", 0.5f);
                    batch.draw(effect, fbo.getWidth() / 2f - effect.getRegionWidth() / 2f, -20, 140, 150);
                } else if (detachment.getCellDetachment().getGround() != Tree
                        && effect.getTexture().equals(textureFactory.getHealths()[5])) {
                    batch.draw(effect, fbo.getWidth() / 2f - effect.getRegionWidth() / 2f, 0, 150, 150);
                }
            }

            // Reset so the flag and any later batch use are drawn with the default shader.
            batch.setShader(null);

            // Flag 0 for the player and flag 1 otherwise, flipped like the icon, drawn as a 190
            // pixel square.
            TextureRegion textureRegion = new TextureRegion(side == Side.PLAYER ? textureFactory.getCountries()[0] : textureFactory.getCountries()[1]);
            textureRegion.flip(false, true);
            batch.draw(textureRegion, 63, 220, 190, 190);

            batch.end();
            fbo.end();
            // The same texture object is returned on every call.
            return fbo.getColorBufferTexture();
        } catch (Exception e) {
            // On failure the batch is ended, or begun and ended once if it was not drawing, and
            // the frame buffer is unbound so GL state is restored. The partly drawn texture is
            // then returned, with the decal's current texture as the last fallback.
            try {
                if (batch != null) {
                    if (batch.isDrawing()) {
                        batch.end();
                    } else {
                        batch.begin();
                        batch.end();
                    }
                }
                fbo.end();
                return fbo.getColorBufferTexture();
            } catch (Exception ex) {
                return base.getTextureRegion().getTexture();
            }
        }
    }

    public Cell getCell() {
        return detachment.getCellDetachment();
    }

    /**
     * Hill selects icon 6, trees icon 3, and a rider on open ground icon 5; any other case leaves
     * the icon unchanged. An existing region object is reused. Nothing is redrawn until updateUI
     * runs.
     */
    public void setIconEffect(TypeObjects groundType, Detachment detachment) {
       if (textureFactory == null || textureFactory.getHealths() == null) {
            return;
        }
        TextureRegion tFill = null;
        if (groundType == TypeObjects.Hill) {
            tFill = new TextureRegion(textureFactory.getHealths()[6]);
        } else if (groundType == TypeObjects.Tree) {
            tFill = new TextureRegion(textureFactory.getHealths()[3]);
        } else if (detachment.getTypeObjects() == Rider && groundType == TypeObjects.Nothing) {
            tFill = new TextureRegion(textureFactory.getHealths()[5]);
        }
        if (tFill != null) {
            tFill.flip(false, true);
            if (effect == null) {
                effect = new TextureRegion();
            }
            effect.setRegion(tFill);
        }
    }

    /**
     * Releases the frame buffer, the batch and both shader programs, and clears the references.
     * Afterwards updateUI and createBaseTexture return early because the texture factory is null.
     * The font and icon are left as they are.
     */
    @Override
    public void dispose() {
        if (fbo != null) {
            fbo.dispose();
        }
        fbo = null;
        if (batch != null) {
            batch.dispose();
        }
        batch = null;
        if (glassShader != null && glassShader.getProgram() != null) {
            glassShader.getProgram().dispose();
        }
        glassShader = null;
        if (colorStepsShader != null && colorStepsShader.getProgram() != null) {
            colorStepsShader.getProgram().dispose();
        }
        colorStepsShader = null;
        textureFactory = null;
        base = null;
    }

    /**
     * The icon disappears only on the next redraw.
     */
    public void setNoneEffect() {
        effect = null;
    }
}
