package com.lorredex.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class AndroidUtils {

    /**
     * A bitmap drawable gives its own bitmap; any other drawable is drawn at its intrinsic size
     * (1 pixel when it has none).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable whose bitmap is null falls through and is drawn like any other
        // drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        // Drawables without a size report -1, and createBitmap refuses sizes below 1, so both
        // sides are raised to at least 1.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Color.parseColor, which knows "#RRGGBB" but not "#RGB": that form is widened first.
     */
    public static int parseHexColor(String color) {
        // Only the length is checked, so "#abc" becomes "#aabbcc". Any 4-character text is
        // widened, even one without '#'.
        if (color.length() == 4)
            color = new String(new char[]{'#', color.charAt(1), color.charAt(1), color.charAt(2), color.charAt(2), color.charAt(3), color.charAt(3)});
        return Color.parseColor(color);
    }

    /**
     * Whether the app package has a resource of that name and type, for example a "raw" sound.
     */
    public static boolean isResourceFileExists(String name, String type, Context context) {
        // getIdentifier returns 0 when nothing matches.
        return context.getResources().getIdentifier(name, type, context.getPackageName()) != 0;
    }
}
