/*
 * Sets to 0 in place each visible ARGB pixel whose green is at most 120 and not above red, and
 * whose blue is at least 70 and at least 15 above green.
 */
package cn.zaltavik.doraemon;

final class SpritePixels {
    private SpritePixels() { }

    static void removeFringe(int[] pixels) {
        for (int index = 0; index < pixels.length; index++) {
            int color = pixels[index];
            int red = color >>> 16 & 255, green = color >>> 8 & 255, blue = color & 255;
            if ((color >>> 24) > 0 && red >= 45 && green <= 120 && blue >= 70
                    && red >= green && blue >= green + 15) pixels[index] = 0;
        }
    }
}
