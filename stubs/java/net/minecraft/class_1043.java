package net.minecraft;

/**
 * Stand-in for the game's texture made from an image.
 */
public class class_1043 {
    final class_1011 image;

    /**
     * Only the image is kept; unlike the game, nothing is uploaded.
     */
    public class_1043(class_1011 image) {
        this.image = image;
    }
}
