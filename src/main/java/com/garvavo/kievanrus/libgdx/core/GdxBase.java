package com.garvavo.kievanrus.libgdx.core;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.input.GestureDetector;

public abstract class GdxBase extends ApplicationAdapter implements GestureDetector.GestureListener {
}
