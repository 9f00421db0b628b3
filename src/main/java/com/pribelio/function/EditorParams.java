/*
 * Carries editor option data on top of LabelPair: names, tags, frame indices, a selected index, a
 * label and an enabled flag. Setters are protected, so only subclasses or classes in this package
 * can fill them in.
 */
package com.pribelio.function;

public class EditorParams extends LabelPair {
    private boolean enabled;
    private String[] names;
    private String[] tags;
    private int[] frameIndices;
    /**
     * Stays 0 until it is set, and setSelectedIndex stores any value as given.
     */
    private int selectedIndex;
    private String label;

    protected final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    protected final void setNames(String[] names) {
        this.names = names;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it show up here.
     */
    public final String[] getNames() {
        return this.names;
    }

    public final String[] getTags() {
        return this.tags;
    }

    protected final void setTags(String[] tags) {
        this.tags = tags;
    }

    protected final void setFrameIndices(int[] frameIndices) {
        this.frameIndices = frameIndices;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    protected final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    protected final void setLabel(String label) {
        this.label = label;
    }
}
