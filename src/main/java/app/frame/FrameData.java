/*
 * Plain mutable holder whose public fields are also read back through getters.
 */
package app.frame;

public class FrameData {
    public int[] values;
    public int count;
    public String title;
    public int kind;

    public int[] getValues() {
        return values;
    }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Reads the kind field under the name type.
     */
    public int getType() {
        return kind;
    }
}
