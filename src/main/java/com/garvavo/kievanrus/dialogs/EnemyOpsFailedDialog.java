/*
 * Shows a medium-size dialog built by the base class from the dialog_enemy_ops_failed layout, with
 * no further setup of its own.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;

public class EnemyOpsFailedDialog extends BaseDialog {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, "medium", R.layout.dialog_enemy_ops_failed, true);
    }
}
