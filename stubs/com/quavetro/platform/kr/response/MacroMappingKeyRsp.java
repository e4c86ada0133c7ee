// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.response;

import com.quavetro.platform.kr.model.MacroMapping;
import java.util.List;

/** The key remaps in force (keys mapped to themselves are not listed). */
public class MacroMappingKeyRsp extends BaseRsp {
    private final List<MacroMapping> macroMappings;

    public MacroMappingKeyRsp(List<MacroMapping> macroMappings) { this.macroMappings = macroMappings; }

    public List<MacroMapping> getMacroMappings() { return macroMappings; }

    @Override
    public String toString() { return "MacroMappingKeyRsp(" + macroMappings + ")"; }
}
