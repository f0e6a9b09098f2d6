package com.lorranix.android.results;

import com.lorranix.android.AppActivity;

/**
 * Common type of the screens that show a result set.
 */
public abstract class ResultsActivity extends AppActivity {
}
