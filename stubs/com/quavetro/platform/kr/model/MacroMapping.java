// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.model;

/** One key remap: original key code to mapped key code. */
public class MacroMapping {
    private final int original;
    private final int mapping;

    public MacroMapping(int original, int mapping) {
        this.original = original;
        this.mapping = mapping;
    }

    public int getOriginal() { return original; }
    public int getMapping() { return mapping; }

    @Override
    public String toString() { return "MacroMapping(" + original + "->" + mapping + ")"; }
}
