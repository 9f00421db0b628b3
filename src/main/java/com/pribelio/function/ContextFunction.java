/*
 * Stores resources, a name and an enabled flag on top of LabelPair. The accessors are final, so
 * subclasses cannot change how these values are kept.
 */
package com.pribelio.function;

import android.content.res.Resources;

public abstract class ContextFunction extends LabelPair {
    private Resources resources;
    private String name;
    private boolean enabled;

    public final void setResources(Resources resources) {
        this.resources = resources;
    }

    public final Resources getResources() {
        return this.resources;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

}
