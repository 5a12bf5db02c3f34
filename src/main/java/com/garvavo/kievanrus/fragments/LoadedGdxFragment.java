/*
 * Hosts the GdxLoaded libGDX listener in a fragment, building every backend (graphics, input,
 * audio, files, net, clipboard) from a chosen Context instead of only the fragment's own. A
 * context passed to the constructor takes priority; otherwise onCreateView falls back to the host
 * context, and getContext reports the same choice. initializeForView publishes this fragment as
 * the global Gdx application and returns the graphics view. getGdxLoaded exposes the listener, and
 * resetGdxLoaded disposes it and drops the reference.
 */
package com.garvavo.kievanrus.fragments;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidApplicationLogger;
import com.badlogic.gdx.backends.android.AndroidClipboard;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.AndroidNet;
import com.badlogic.gdx.backends.android.DefaultAndroidFiles;
import com.badlogic.gdx.backends.android.surfaceview.FillResolutionStrategy;
import com.badlogic.gdx.backends.android.surfaceview.ResolutionStrategy;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.garvavo.kievanrus.libgdx.core.GdxLoaded;

import java.lang.reflect.Method;

public class LoadedGdxFragment extends AndroidFragmentApplication {
    /**
     * Created anew in each onCreateView; null before the first view and after resetGdxLoaded.
     */
    private GdxLoaded gdxLoaded;
    /**
     * Context used by the backends; once set it is kept across view recreations.
     */
    private Context mContext;

    /**
     * With this constructor mContext is taken from the host when the view is created, and
     * GdxLoaded and every backend in initializeForView receive it.
     */
    public LoadedGdxFragment() {
    }

    /**
     * Lets the caller supply a context that replaces the host's for all backends.
     */
    public LoadedGdxFragment(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        // Runs before GdxLoaded is created, so the listener and initializeForView both see a
        // non-null context whenever the fragment is attached.
        if (mContext == null) {
            mContext = super.getContext();
        }
        // A new listener replaces any earlier one without disposing it; call resetGdxLoaded first
        // if the old one must be released.
        gdxLoaded = new GdxLoaded(mContext);
        return initializeForView(gdxLoaded, config);
    }

    public GdxLoaded getGdxLoaded() {
        return gdxLoaded;
    }

    /**
     * Requires a prior onCreateView; the second of two calls in a row dereferences null.
     */
    public void resetGdxLoaded() {
        gdxLoaded.dispose();
        gdxLoaded = null;
    }

    @Override
    public Context getContext() {
        return mContext != null ? mContext : super.getContext();
    }

    @Override
    public View initializeForView(ApplicationListener listener, AndroidApplicationConfiguration config) {
        // Graphics backends need API level 9, so older devices stop here with an exception.
        if (this.getVersion() < 9) {
            throw new GdxRuntimeException("LibGDX requires Android API Level 9 or later.");
        } else {
            setApplicationLogger(new AndroidApplicationLogger());
            // A configuration without a strategy gets FillResolutionStrategy.
            ResolutionStrategy resolutionStrategy = config.resolutionStrategy == null ? new FillResolutionStrategy() : config.resolutionStrategy;
            this.graphics = new AndroidGraphics(this, config, resolutionStrategy);
            // Input is given a fresh View built on mContext rather than the graphics view.
            this.input = createInput(this, mContext, new View(mContext), config);
            this.audio = createAudio(mContext, config);
            this.files = new DefaultAndroidFiles(this.getResources().getAssets(), new ContextWrapper(mContext), true);
            this.net = new AndroidNet(this, config);
            this.listener = listener;
            // The no-argument Handler binds to the looper of the thread running initializeForView.
            this.handler = new Handler();
            this.clipboard = new AndroidClipboard(mContext);
            // Only dispose does work, releasing the audio backend when the app is disposed.
            this.addLifecycleListener(new LifecycleListener() {
                public void resume() {
                }

                public void pause() {
                }
                public void dispose() {
                    LoadedGdxFragment.this.audio.dispose();
                }
            });

            // These are static globals, so the most recent fragment to initialize becomes the one
            // all Gdx calls reach.
            Gdx.app = this;
            Gdx.input = this.getInput();
            Gdx.audio = this.getAudio();
            Gdx.files = this.getFiles();
            Gdx.graphics = this.getGraphics();
            Gdx.net = this.getNet();
            this.createWakeLock(config.useWakelock);
            this.useImmersiveMode(config.useImmersiveMode);
            if (config.useImmersiveMode && this.getVersion() >= 19) {
                try {
                    // Loaded by reflection; if creation fails it is only logged and the view is
                    // still returned.
                    Class<?> clazz = Class.forName("com.badlogic.gdx.backends.android.AndroidVisibilityListener");
                    Object v = clazz.newInstance();
                    Method m = clazz.getDeclaredMethod("createListener", AndroidApplicationBase.class);
                    m.invoke(v, this);
                } catch (Exception e) {
                    this.log("AndroidApplication", "Failed to create AndroidVisibilityListener", e);
                }
            }

            return this.graphics.getView();
        }
    }

}
