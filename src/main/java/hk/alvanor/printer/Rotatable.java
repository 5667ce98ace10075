package hk.alvanor.printer;

/**
 * Interface for an item that is rotatable.
 */
interface Rotatable {
    int ROTATION_90 = 90;
    int ROTATION_180 = 180;
    int ROTATION_270 = 270;

    int getRotation();
}
