/*
 * Declares the operations for trimming an effect's time range, given as start and end values, plus
 * separate onTrimStart and onTrimEnd notifications. DefaultImpls holds a static helper that
 * rejects a non-null marker and otherwise forwards to trimEffectInSelf.
 */
package com.pribelio.function.editor;

import com.pribelio.function.editor.track.EditBean;

/**
 * Effect trimming interface
 */
public interface EffectTrimmer {
    void setTrimTarget(EditBean target);

    void trimEffectInSelfBoxed(EditBean box, long start, Long end, boolean dontSeek);

    void trimEffectInSelf(EditBean box, long start, long end, boolean dontSeek /* = true*/);

    void onTrimStart();

    void onTrimEnd();

    /**
     * Fills in omitted arguments; bit 8 of the mask marks dontSeek as omitted.
     */
    final class DefaultImpls {
        public static void trimEffectInSelf$default(EffectTrimmer trimmer, EditBean box, long start, long end, boolean dontSeek, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: trimEffectInSelf");
            }
            // Example: mask 8 passes true whatever dontSeek holds, while mask 0 passes the
            // caller's dontSeek unchanged.
            trimmer.trimEffectInSelf(box, start, end, (mask & 8) != 0 ? true : dontSeek);
        }
    }
}
