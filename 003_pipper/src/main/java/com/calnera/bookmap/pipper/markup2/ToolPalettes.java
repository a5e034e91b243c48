package com.calnera.bookmap.pipper.markup2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Pure tool sets for markup element modes. */
public final class ToolPalettes {

    // The connectors mode also edits the connector color.
    private static final MarkupVisibility.Element2 CONNECTOR_MODE = MarkupVisibility.Element2.CONNECTORS;

    /** Per-element-mode tool sets, indexed by {@link MarkupVisibility.Element2#ordinal()}. Built once. */
    private static final List<List<MarkupPalette.Role>> MODE_TOOLS = buildModeTools();

    /** Union of every mode's tools. */
    private static final Set<MarkupPalette.Role> ALL_TOOLS = buildAllTools();

    private ToolPalettes() { }

    /**
     * The palette roles {@code element} should edit: the roles of the marker kinds that hiding this mode's
     * family hides, found through {@link MarkupStyle#colorForTheme(MarkupPalette, MarkupAnnotation.Kind)}.
     *
     * @param element the edited marker-family mode.
     * @return the mode's role set (empty for {@code null}).
     */
    public static List<MarkupPalette.Role> toolsFor(MarkupVisibility.Element2 element) {
        if (element == null) return Collections.emptyList();
        // The list has one entry per Element2 constant, in ordinal order.
        return MODE_TOOLS.get(element.ordinal());
    }

    /** @return the union of every mode's tools. */
    public static Set<MarkupPalette.Role> allTools() {
        return ALL_TOOLS;
    }

    // ── construction ───────────────────────────────────

    private static List<List<MarkupPalette.Role>> buildModeTools() {
        MarkupPalette.Role[] roles = MarkupPalette.Role.values();
        MarkupAnnotation.Kind[] kinds = MarkupAnnotation.Kind.values();
        // Give each role a unique color (red = ordinal, others 0), so the color a kind resolves to
        // identifies the role it uses.
        MarkupPalette p = MarkupPalette.DEFAULT;
        // Red only spans 0 to 255, so this encoding holds only while there are at most 256 roles.
        // A larger ordinal makes Color throw.
        for (MarkupPalette.Role r : roles) p = p.withColor(r, new Color(r.ordinal(), 0, 0));
        MarkupPalette.Role[] roleOfKind = new MarkupPalette.Role[kinds.length]; // null ⇒ kind has no palette pill
        for (MarkupAnnotation.Kind k : kinds) {
            Color c = MarkupStyle.colorForTheme(p, k);
            // A null color, or a red value past the last role, leaves the kind without a role.
            int idx = (c == null) ? -1 : c.getRed();
            if (idx >= 0 && idx < roles.length) roleOfKind[k.ordinal()] = roles[idx];
        }
        // Start with every family visible.
        MarkupVisibility all = MarkupVisibility.DEFAULT;
        // Every family is shown first, so each mask differs from the baseline in exactly one
        // family.
        for (MarkupVisibility.Element2 e : MarkupVisibility.Element2.values()) all = all.withVisible(e, true);
        List<List<MarkupPalette.Role>> out = new ArrayList<List<MarkupPalette.Role>>(MarkupVisibility.Element2.values().length);
        for (MarkupVisibility.Element2 e : MarkupVisibility.Element2.values()) {
            MarkupVisibility masked = all.withVisible(e, false); // hide ONLY this family
            Set<MarkupPalette.Role> set = new LinkedHashSet<MarkupPalette.Role>(); // dedupe, keep insertion
            for (MarkupAnnotation.Kind k : kinds) {
                // Include exactly the roles hidden by masking this family.
                if (all.isKindVisible(k) && !masked.isKindVisible(k)) {
                    MarkupPalette.Role r = roleOfKind[k.ordinal()];
                    if (r != null) set.add(r);
                }
            }
            // The connectors mode always gets the CONNECTOR role, even when no kind resolves to
            // it.
            if (e == CONNECTOR_MODE) set.add(MarkupPalette.Role.CONNECTOR); // user-colored connector fill
            List<MarkupPalette.Role> list = new ArrayList<MarkupPalette.Role>(set); // insertion order
            out.add(Collections.unmodifiableList(list));
        }
        return Collections.unmodifiableList(out);
    }

    private static Set<MarkupPalette.Role> buildAllTools() {
        Set<MarkupPalette.Role> all = new LinkedHashSet<MarkupPalette.Role>();
        // toolsFor reads MODE_TOOLS. ALL_TOOLS must stay declared after MODE_TOOLS, or static
        // initialization sees null.
        for (MarkupVisibility.Element2 e : MarkupVisibility.Element2.values()) all.addAll(toolsFor(e));
        return Collections.unmodifiableSet(all);
    }
}
