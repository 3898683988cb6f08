/*
 * Mutable holder pairing a version number with a label, both publicly settable.
 */
package app.frame;

public class FrameTag {
    public int version;

    public String label;

    public int getVersion() {
        return version;
    }

    public String getLabel() {
        return label;
    }
}
