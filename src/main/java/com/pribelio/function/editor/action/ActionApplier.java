package com.pribelio.function.editor.action;

public interface ActionApplier {

    void applyAction(Action action, boolean sync /* = false*/, boolean force /*= false*/);

    /**
     * Fills in omitted arguments; bits 2 and 4 of the mask mark sync and force as omitted.
     */
    final class DefaultImpls {
        public static void applyAction$default(ActionApplier applier, Action action, boolean sync, boolean force, int mask, Object marker) {
            // A non-null marker means a super call, which cannot take defaults here.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: applyAction");
            }
            // Each omitted flag falls back to false; a passed flag is used as is.
            applier.applyAction(action, (mask & 2) != 0 ? false : sync, (mask & 4) != 0 ? false : force);
        }
    }
}
