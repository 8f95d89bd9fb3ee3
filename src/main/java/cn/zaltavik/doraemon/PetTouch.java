package cn.zaltavik.doraemon;

final class PetTouch {
    private PetTouch() {}

    /** Whether the point lies in the pocket area of the pet's body. */
    static boolean isPocket(float x, float y, float width, float height) {
        // The pocket is the box from 22–78% of width and 58–92% of height. A zero size never
        // matches.
        return width > 0
                && height > 0
                && x >= width * 0.22f
                && x <= width * 0.78f
                && y >= height * 0.58f
                && y <= height * 0.92f;
    }
}
