package com.google.android.gms.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.HardwareRenderer;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;

import com.google.android.libraries.geo.navcore.turncard.views.TurnCardStepInstructionContainerLayout;

import dalvik.system.DelegateLastClassLoader;

// Static helpers that wrap calls to newer platform APIs.
public final class zzc$$ExternalSyntheticApiModelOutline0 {
    public static HardwareRenderer m() {
        return new HardwareRenderer();
    }

    /**
     * The name only labels the node for debugging.
     */
    public static RenderNode m(String name) {
        return new RenderNode(name);
    }

    /**
     * The shader source is compiled here; source that fails to compile throws rather than
     * returning a shader.
     */
    public static RuntimeShader m_3(String source) {
        return new RuntimeShader(source);
    }

    /**
     * Classes are looked up in dexPath before classLoader, so same-named classes in dexPath
     * shadow the parent's.
     */
    public static DelegateLastClassLoader m(String dexPath, ClassLoader classLoader) {
        return new DelegateLastClassLoader(dexPath, classLoader);
    }

    public static void m_4() {
    }

    /**
     * A later decode with these options overwrites this field.
     */
    public static void m(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    public static void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }

    public static void m(TurnCardStepInstructionContainerLayout turnCardStepInstructionContainerLayout, boolean focusedByDefault) {
        turnCardStepInstructionContainerLayout.setFocusedByDefault(focusedByDefault);
    }
}
