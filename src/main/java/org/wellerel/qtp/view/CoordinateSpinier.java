/*
 * Spinner that adds no behavior beyond AppCompatSpinner.
 */
package org.wellerel.qtp.view;

import android.content.Context;

import androidx.appcompat.widget.AppCompatSpinner;

public class CoordinateSpinier extends AppCompatSpinner {
    public CoordinateSpinier(Context context) {
        super(context);
    }
}
