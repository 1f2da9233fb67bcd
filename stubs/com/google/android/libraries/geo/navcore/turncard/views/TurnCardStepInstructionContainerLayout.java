// Stand-in for the navigation SDK's turn card layout, which is not served.
package com.google.android.libraries.geo.navcore.turncard.views;

import android.content.Context;
import android.widget.LinearLayout;

public class TurnCardStepInstructionContainerLayout extends LinearLayout {
    public TurnCardStepInstructionContainerLayout(Context context) { super(context); }
}
