/*
 * A ProgressBar that is always set to indeterminate, so it spins with no progress value when
 * inflated from a layout.
 */
package com.synolix.ereader.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The round loading indicator shown while books load.
 */
public class CircularProgressView extends ProgressBar {

	public CircularProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndeterminate(true);
	}
}
