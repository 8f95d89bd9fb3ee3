/*
 * Static helpers for animation curves and clothing advice. Each curve clamps progress to 0..1 and
 * returns a vertical offset scaled by amplitude, where negative values mean upward. The clothing
 * advice picks a sentence by temperature band and appends notes for rain and wind.
 */
package cn.zaltavik.doraemon;

/** Pure motion curves and clothing advice helpers. */
public final class PetMotion {
    private PetMotion() {}

    public static float clamp(float value, float min, float max) {
        // If max is below min, max is treated as min, so clamp(5, 0, −3) returns 0.
        return Math.max(min, Math.min(value, Math.max(min, max)));
    }

    /** Returns the vertical jump offset; negative is upward. */
    public static float jump(float progress, float amplitude) {
        // Progress is stretched to a 0..2.5 timeline: stand until 0.35, rise until 0.9, hang until
        // 1.35, fall until 2.0, then a small rebound of 12% of the peak. The peak is 45% of
        // amplitude. For example, progress 0.26 gives m = 0.65 and rising = 0.455, so the offset
        // is −0.79 × height.
        float m = clamp(progress, 0, 1) * 2.5f;
        float height = amplitude * 0.45f;
        if (m < 0.35f) return 0;
        if (m < 0.9f) {
            float rising = 1 - (m - 0.35f) / 0.55f;
            return -height * (1 - rising * rising);
        }
        if (m < 1.35f) return -height;
        if (m < 2.0f) {
            float falling = (m - 1.35f) / 0.65f;
            return -height * (1 - falling * falling);
        }
        return -height * 0.12f * (float) Math.sin((m - 2) * Math.PI / 0.5);
    }

    /** Maps jump progress to one of five frame indices. */
    public static int jumpFrame(float progress) {
        // Uses the same phase thresholds as jump, so each frame matches its motion phase.
        float m = clamp(progress, 0, 1) * 2.5f;
        if (m < 0.35f) return 0;
        if (m < 0.9f) return 1;
        if (m < 1.35f) return 2;
        if (m < 2.0f) return 3;
        return 4;
    }

    public static float flight(float progress, float amplitude) {
        // A half-sine arc that peaks at 80% of amplitude at progress 0.5.
        return -(float) Math.sin(clamp(progress, 0, 1) * Math.PI) * amplitude * 0.80f;
    }

    public static float recoil(float progress, float amplitude) {
        return -(float) Math.sin(clamp(progress, 0, 1) * Math.PI) * amplitude * 0.20f;
    }

    public static float rewind(float progress, float amplitude) {
        double angle = clamp(progress, 0, 1) * Math.PI;
        // Two full oscillations under a sine envelope that is zero at both ends, at most 18% of
        // amplitude.
        return (float) (Math.sin(angle * 4) * Math.sin(angle)) * amplitude * 0.18f;
    }

    public static String clothing(float temperature, int rainChance, float wind) {
        String base;
        if (temperature < 10) base = "建议厚外套，注意保暖。";
        else if (temperature < 20) base = "建议薄外套或长袖。";
        else if (temperature < 27) base = "建议轻薄长袖或短袖。";
        else base = "建议透气短袖，注意防晒补水。";
        // The rain and wind notes are independent, so both can be appended after the temperature
        // advice.
        if (rainChance >= 40) base += " 带上雨伞。";
        if (wind >= 30) base += " 风较大，注意防风。";
        return base;
    }
}
