/*
 * Stand-in for the game itself, a whole game engine that is not rebuilt here. It only shows, as
 * text, the data folder that the game would load, so a launch from SetupActivity can be seen.
 */
package com.lanmeno.bmx3x;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Bmx3xActivity extends Activity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        TextView t = new TextView(this);
        t.setText("BMX XXX\n" + GameImporter.currentRoot(this).getAbsolutePath());
        setContentView(t);
    }
}
