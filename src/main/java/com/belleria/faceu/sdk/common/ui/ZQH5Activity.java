package com.belleria.faceu.sdk.common.ui;

import android.app.Activity;

// SKELETON: to be written
public class ZQH5Activity extends Activity {
}
