/*
 * Forces the PlatoController singleton to be created on a background thread; the task returns
 * nothing.
 */
package com.garvavo.kievanrus.helperClass;

import android.os.AsyncTask;

import com.garvavo.kievanrus.controllers.PlatoController;

public class AsyncInitPlato extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... voids) {
        PlatoController.ourInstance();
        return null;
    }
}
