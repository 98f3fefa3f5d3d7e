package com.syvovo.tpm2;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

// Keeps one Typeface per asset path, so the font file is read once and not for every button.
public class Typefaces {

    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    public static Typeface get(Context context, String assetPath) {

        synchronized (cache) {
            Typeface typeface = cache.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                cache.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
