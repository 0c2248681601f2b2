/*
 * Builds a scrollable settings panel that edits the static fields of ArmorHudConfig through text
 * boxes and cycle buttons, with a preset row to cycle, load and save named presets. The ROWS table
 * fixes a vertical layout once in the constructor. init and buildWidgets recreate every widget
 * from the current config values, and mouseScrolled moves them through updatePositions. render
 * draws the panel, labels, fades and scrollbar around the widgets, then masks the parts of
 * edge-row widgets that leave the content area. Widget values reach the config only through apply,
 * which the Save footer button and the preset save button call, and which ends with
 * ArmorHudConfig.save.
 */
package com.lorsavio.mod;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Keeps each widget in a field so that updatePositions can move it and apply can read it after
 * buildWidgets has replaced the previous instances.
 */
public class ArmorHudConfigScreen extends Screen {

    // ── Geometry ──────────────────────────────────────────────────────────────
    private static final int PANEL_W    = 320;
    /**
     * FW is the width of every widget, and COL is the widget column's offset from the panel's left
     * edge. 185 + 120 = 305 leaves 15 px before the 320 px edge, where render draws the scrollbar
     * at PANEL_W-5 to PANEL_W-2.
     */
    private static final int FW         = 120;
    private static final int COL        = 185;
    /**
     * A widget row is 22 px high and holds an 18 px widget placed 2 px below the row top; a header
     * row is 16 px and holds no widget.
     */
    private static final int ROW_H      = 22;
    private static final int HDR_H      = 16;
    /**
     * HEADER_H and FOOTER_H are fixed strips that never scroll. The footer holds the hint at
     * ctBot()+6 and the 20 px buttons at ctBot()+18, so 38 of its 44 px are used.
     */
    private static final int HEADER_H   = 26;
    private static final int FOOTER_H   = 44;

    // ── Row definitions: {type(0=hdr,N=widget), label[, filter]} ─────────────
    private static final Object[][] ROWS = {
            {0, "=== General ==="},
            {3, "Bars enabled:"},
            {2, "Layout:"},
            {1, "Render rate Hz (0=unlimited):", "[0-9.]{0,5}"},
            {4, "Preset:"},          // row index 4 — preset cycling
            {5, "Save preset:"},     // row index 5 — save row
            {0, "=== Icons ==="},
            {3, "Show icons:"},
            {1, "Icon scale (0.1-100):", "[0-9.]{0,6}"},
            {0, "=== Bars ==="},
            {1, "Bar height (px):", "\\d{0,3}"},
            {1, "Bar width (px):", "\\d{0,4}"},
            {1, "Border thickness:", "[0-9.]{0,6}"},
            {1, "Border color (HEX):", "[0-9a-fA-F]{0,6}"},
            {1, "Corner radius (0-10):", "\\d{0,2}"},
            {2, "Position:"},
            {1, "Custom X (pos=CUSTOM):", "-?\\d{0,4}"},
            {1, "Custom Y (pos=CUSTOM):", "-?\\d{0,4}"},
            {2, "Fill direction:"},
            {1, "Extra bar gap (-999-999):", "-?\\d{0,3}"},
            {3, "Show all colors at once:"},
            {0, "=== Flicker ==="},
            {1, "Flicker threshold:", "\\d{0,3}"},
            {2, "Flicker condition:"},
            {1, "Flicker color (HEX):", "[0-9a-fA-F]{0,6}"},
            {3, "Smooth transition:"},
            {2, "Flicker speed:"},
            {1, "Freq low  (0.01-10 Hz):", "[0-9.]{0,5}"},
            {1, "Freq high (0.01-10 Hz):", "[0-9.]{0,5}"},
            {0, "=== Gradient ==="},
            {2, "Gradient direction:"},
            {1, "Gradient darkness:", "\\d{0,3}"},
            {0, "=== Text ==="},
            {2, "Text format:"},
            {1, "Text scale:", "[0-9.]{0,7}"},
            {1, "Text offset X:", "-?\\d{0,4}"},
            {1, "Text offset Y:", "-?\\d{0,4}"},
            {3, "Text outline:"},
            {3, "Sync text color to bar:"},
            {3, "Sync outline to bar:"},
    };

    /**
     * Indices into ROWS, so they must follow its order: inserting a row shifts every later index
     * here. Type 0 rows are headers and type 4 is the preset row; render draws every other type as
     * a plain label. The filter regexes of type 1 rows are passed again in buildWidgets' mkEdit
     * calls.
     */
    private static final int ROW_BARS_ENABLED = 1;
    private static final int ROW_LAYOUT       = 2;
    private static final int ROW_RENDER_RATE  = 3;
    private static final int ROW_PRESET       = 4;
    private static final int ROW_SAVE_PRESET  = 5;
    private static final int ROW_SHOW_ICONS   = 7;
    private static final int ROW_ICON_SCALE   = 8;
    private static final int ROW_BAR_HEIGHT   = 10;
    private static final int ROW_BAR_WIDTH    = 11;
    private static final int ROW_BORDER       = 12;
    private static final int ROW_BORDER_COLOR = 13;
    private static final int ROW_CORNER       = 14;
    private static final int ROW_POSITION     = 15;
    private static final int ROW_CUSTOM_X     = 16;
    private static final int ROW_CUSTOM_Y     = 17;
    private static final int ROW_FILL_DIR     = 18;
    private static final int ROW_BAR_GAP      = 19;
    private static final int ROW_ALL_COLORS   = 20;
    private static final int ROW_FLICK_THRESH = 22;
    private static final int ROW_FLICK_COND   = 23;
    private static final int ROW_FLICK_COLOR  = 24;
    private static final int ROW_FLICK_SMOOTH = 25;
    private static final int ROW_FLICK_SPEED  = 26;
    private static final int ROW_FLICK_FREQ_LO = 27;
    private static final int ROW_FLICK_FREQ_HI = 28;
    private static final int ROW_GRAD_DIR     = 30;
    private static final int ROW_GRAD_DARK    = 31;
    private static final int ROW_TEXT_FMT     = 33;
    private static final int ROW_TEXT_SCALE   = 34;
    private static final int ROW_TEXT_OFFX    = 35;
    private static final int ROW_TEXT_OFFY    = 36;
    private static final int ROW_TEXT_OUTLINE = 37;
    private static final int ROW_TEXT_SYNC    = 38;
    private static final int ROW_TEXT_OSYNC   = 39;

    // ── Layout ────────────────────────────────────────────────────────────────
    private final int[] rowY = new int[ROWS.length];
    /**
     * Total height of all rows plus a 4 px margin at top and bottom. The current table has 6
     * headers and 34 widget rows: 4 + 6*16 + 34*22 = 848, so contentH = 852.
     */
    private final int contentH;

    // ── Scroll ────────────────────────────────────────────────────────────────
    private int scrollOffset;

    /**
     * The panel is its natural height but at most 8 px short of the screen at top and bottom. For
     * a 480 px high window, 26 + 852 + 44 = 922 is capped to 464.
     */
    private int panelH()   { return Math.min(HEADER_H + contentH + FOOTER_H, height - 16); }
    /**
     * The panel is centred. With height 480 and panelH 464, panelTop is 8, so ctTop is 34 and
     * ctBot is 8 + 464 - 44 = 428.
     */
    private int panelTop() { return (height - panelH()) / 2; }
    private int panelLeft(){ return (width - PANEL_W) / 2; }
    private int ctTop()    { return panelTop() + HEADER_H; }
    private int ctBot()    { return panelTop() + panelH() - FOOTER_H; }
    /**
     * The scroll range is the content height minus the visible band. With the numbers above, 852 -
     * (428 - 34) = 458; it is 0 when all rows fit.
     */
    private int maxScroll(){ return Math.max(0, contentH - (ctBot() - ctTop())); }
    /**
     * rowY is relative to the content top, so a row's screen position is that top plus its offset
     * minus the current scroll.
     */
    private int screenY(int i) { return ctTop() + rowY[i] - scrollOffset; }
    /**
     * A row counts as visible if any pixel of its 22 px band overlaps the content area. Widgets of
     * partly visible rows stay shown and are masked at the end of render.
     */
    private boolean visible(int i) { int sy = screenY(i); return sy + ROW_H > ctTop() && sy < ctBot(); }

    // ── Constructor ───────────────────────────────────────────────────────────
    public ArmorHudConfigScreen() {
        super(Component.literal("Armor HUD Settings"));
        // Offsets accumulate from 4 px. Row 0 (header) is at 4, row 1 at 20, row 2 at 42, and so
        // on. They do not depend on window size, so they are computed once here rather than in
        // init.
        int y = 4;
        for (int i = 0; i < ROWS.length; i++) {
            rowY[i] = y;
            y += (int)ROWS[i][0] == 0 ? HDR_H : ROW_H;
        }
        contentH = y + 4;
        scrollOffset = 0;
        // Only a starting value: init recomputes presetIndex from ArmorHudConfig.activePreset
        // before any widget uses it.
        presetIndex = 0;
    }

    // ── Widgets ───────────────────────────────────────────────────────────────
    private CycleButton<Boolean>                    barsEnabledBtn;
    private CycleButton<ArmorHudConfig.HudLayout>   layoutBtn;
    private EditBox                                 renderRateBox;
    private Button                                  presetPrevBtn, presetNextBtn;
    /**
     * Index into presetList. floorMod in shiftPreset and Math.max in init and onSavePreset keep it
     * at 0 or above.
     */
    private int                                     presetIndex;
    /**
     * Null until init runs; currentPresetLabel checks for that before indexing.
     */
    private List<String>                            presetList;
    private EditBox                                 savePresetBox;
    private Button                                  savePresetBtn;
    private CycleButton<Boolean>                    showIconsBtn;
    private EditBox                                 iconScaleBox;
    private EditBox                                 barHeightBox, barWidthBox;
    private EditBox                                 borderBox, borderColorBox, cornerBox;
    private EditBox                                 customXBox, customYBox;
    private CycleButton<ArmorHudConfig.BarPosition> posBtn;
    private CycleButton<ArmorHudConfig.FillDirection> fillDirBtn;
    private EditBox                                 barGapBox;
    private CycleButton<Boolean>                    allColorsBtn;
    private EditBox                                 flickThreshBox;
    private EditBox                                 flickColorBox;
    private EditBox                                 flickFreqLowBox, flickFreqHighBox;
    private CycleButton<ArmorHudConfig.FlickerCondition> flickCondBtn;
    private CycleButton<Boolean>                    flickSmoothBtn;
    private CycleButton<ArmorHudConfig.FlickerSpeed>     flickSpeedBtn;
    private CycleButton<ArmorHudConfig.GradientDirection> gradDirBtn;
    private EditBox                                 gradDarkBox;
    private CycleButton<ArmorHudConfig.TextFormat>  fmtBtn;
    private EditBox                                 textScaleBox, textOffXBox, textOffYBox;
    private CycleButton<Boolean>                    textOutlineBtn, textSyncBtn, textOutlineSyncBtn;

    /**
     * Screen calls init when the screen opens and again after a window resize, so the preset list
     * is reread and every widget is rebuilt at the new panel position.
     */
    @Override
    protected void init() {
        presetList  = ArmorHudConfig.listPresets();
        // indexOf returns -1 when the active preset is not in the list, for example a name whose
        // file is gone; Math.max turns that into 0.
        presetIndex = Math.max(0, presetList.indexOf(ArmorHudConfig.activePreset));
        buildWidgets();
    }

    private void buildWidgets() {
        // Removing the old widgets first keeps repeated init calls from stacking duplicates.
        // scrollOffset is not reset, so a rebuild keeps the current scroll position. Every widget
        // takes its value from ArmorHudConfig, so text typed but not yet applied is replaced by
        // the stored value.
        clearWidgets();
        int fx = panelLeft() + COL;

        barsEnabledBtn = boolCycle(fx, ROW_BARS_ENABLED, ArmorHudConfig.barsEnabled);
        layoutBtn      = mkCycle(fx, ROW_LAYOUT,
                CycleButton.<ArmorHudConfig.HudLayout>builder(l -> Component.literal(layoutL(l)))
                        .withValues(ArmorHudConfig.HudLayout.values())
                        .withInitialValue(ArmorHudConfig.hudLayout));
        renderRateBox  = mkEdit(fx, ROW_RENDER_RATE, "[0-9.]{0,5}",
                String.valueOf(ArmorHudConfig.renderRate));

        // Preset row: ◄ preset name ►
        int py = screenY(ROW_PRESET) + 2;
        // The two 18 px arrows sit at both ends of the 120 px column, leaving 84 px between them
        // for the preset name that render draws.
        int btnW = 18;
        presetPrevBtn = addRenderableWidget(Button.builder(Component.literal("◄"),
                b -> shiftPreset(-1)).bounds(fx, py, btnW, 18).build());
        presetNextBtn = addRenderableWidget(Button.builder(Component.literal("►"),
                b -> shiftPreset(1)).bounds(fx + FW - btnW, py, btnW, 18).build());
        // Buttons created here are not built through mkEdit or mkCycle, so their visibility has to
        // be set by hand, as updatePositions also does.
        presetPrevBtn.visible = visible(ROW_PRESET);
        presetNextBtn.visible = visible(ROW_PRESET);

        // Save preset row — text box + save button
        int ey = screenY(ROW_SAVE_PRESET) + 2;
        // The name box is 74 px wide and the Save button starts 2 px after it and is 42 px wide,
        // ending at 118 inside the 120 px column. updatePositions uses FW - 44 = 76 for the same
        // x.
        int ebW = FW - 46;
        savePresetBox = new EditBox(font, fx, ey, ebW, 18, Component.empty());
        savePresetBox.setMaxLength(40);
        // Spaces and hyphens pass this filter; onSavePreset later turns every space into an
        // underscore for the active preset name.
        savePresetBox.setFilter(s -> s.matches("[a-zA-Z0-9_ \\-]{0,40}"));
        savePresetBox.visible = visible(ROW_SAVE_PRESET);
        addRenderableWidget(savePresetBox);
        savePresetBtn = Button.builder(Component.literal("Save"), b -> onSavePreset())
                .bounds(fx + ebW + 2, ey, 42, 18).build();
        savePresetBtn.visible = visible(ROW_SAVE_PRESET);
        addRenderableWidget(savePresetBtn);

        showIconsBtn   = boolCycle(fx, ROW_SHOW_ICONS, ArmorHudConfig.showIcons);
        iconScaleBox   = mkEdit(fx, ROW_ICON_SCALE,  "[0-9.]{0,6}",         String.valueOf(ArmorHudConfig.iconScale));
        barHeightBox   = mkEdit(fx, ROW_BAR_HEIGHT,  "\\d{0,3}",             String.valueOf(ArmorHudConfig.barHeight));
        barWidthBox    = mkEdit(fx, ROW_BAR_WIDTH,   "\\d{0,4}",             String.valueOf(ArmorHudConfig.barWidth));
        borderBox      = mkEdit(fx, ROW_BORDER,      "[0-9.]{0,6}",           String.valueOf(ArmorHudConfig.borderSize));
        // Masking with 0xFFFFFF drops the alpha byte so that the text fits the 6-digit hex filter;
        // for example 0xFF336699 is shown as "336699".
        borderColorBox = mkEdit(fx, ROW_BORDER_COLOR,"[0-9a-fA-F]{0,6}",
                String.format("%06X", ArmorHudConfig.borderColor & 0xFFFFFF));
        cornerBox      = mkEdit(fx, ROW_CORNER,      "\\d{0,2}",             String.valueOf(ArmorHudConfig.cornerRadius));

        posBtn      = mkCycle(fx, ROW_POSITION,
                CycleButton.<ArmorHudConfig.BarPosition>builder(p -> Component.literal(posL(p)))
                        .withValues(ArmorHudConfig.BarPosition.values())
                        .withInitialValue(ArmorHudConfig.position));
        // The leading optional minus lets custom positions be negative, up to four digits.
        customXBox  = mkEdit(fx, ROW_CUSTOM_X, "-?\\d{0,4}", String.valueOf(ArmorHudConfig.customX));
        customYBox  = mkEdit(fx, ROW_CUSTOM_Y, "-?\\d{0,4}", String.valueOf(ArmorHudConfig.customY));
        fillDirBtn  = mkCycle(fx, ROW_FILL_DIR,
                CycleButton.<ArmorHudConfig.FillDirection>builder(d -> Component.literal(fillL(d)))
                        .withValues(ArmorHudConfig.FillDirection.values())
                        .withInitialValue(ArmorHudConfig.fillDir));
        barGapBox   = mkEdit(fx, ROW_BAR_GAP,    "-?\\d{0,3}", String.valueOf(ArmorHudConfig.barGap));
        allColorsBtn = boolCycle(fx, ROW_ALL_COLORS, ArmorHudConfig.allColorsMode);

        flickThreshBox   = mkEdit(fx, ROW_FLICK_THRESH, "\\d{0,3}",      String.valueOf(ArmorHudConfig.flickerThreshold));
        flickCondBtn     = mkCycle(fx, ROW_FLICK_COND,
                CycleButton.<ArmorHudConfig.FlickerCondition>builder(c -> Component.literal(condL(c)))
                        .withValues(ArmorHudConfig.FlickerCondition.values())
                        .withInitialValue(ArmorHudConfig.flickerCondition));
        flickColorBox    = mkEdit(fx, ROW_FLICK_COLOR, "[0-9a-fA-F]{0,6}",
                String.format("%06X", ArmorHudConfig.flickerColor & 0xFFFFFF));
        flickSmoothBtn   = boolCycle(fx, ROW_FLICK_SMOOTH, ArmorHudConfig.flickerSmooth);
        flickSpeedBtn    = mkCycle(fx, ROW_FLICK_SPEED,
                CycleButton.<ArmorHudConfig.FlickerSpeed>builder(s -> Component.literal(speedL(s)))
                        .withValues(ArmorHudConfig.FlickerSpeed.values())
                        .withInitialValue(ArmorHudConfig.flickerSpeed));
        flickFreqLowBox  = mkEdit(fx, ROW_FLICK_FREQ_LO, "[0-9.]{0,5}", String.valueOf(ArmorHudConfig.flickerFreqLow));
        flickFreqHighBox = mkEdit(fx, ROW_FLICK_FREQ_HI, "[0-9.]{0,5}", String.valueOf(ArmorHudConfig.flickerFreqHigh));

        gradDirBtn  = mkCycle(fx, ROW_GRAD_DIR,
                CycleButton.<ArmorHudConfig.GradientDirection>builder(d -> Component.literal(gradL(d)))
                        .withValues(ArmorHudConfig.GradientDirection.values())
                        .withInitialValue(ArmorHudConfig.gradientDir));
        gradDarkBox = mkEdit(fx, ROW_GRAD_DARK, "\\d{0,3}", String.valueOf(ArmorHudConfig.gradientDarkness));

        fmtBtn          = mkCycle(fx, ROW_TEXT_FMT,
                CycleButton.<ArmorHudConfig.TextFormat>builder(f -> Component.literal(fmtL(f)))
                        .withValues(ArmorHudConfig.TextFormat.values())
                        .withInitialValue(ArmorHudConfig.textFormat));
        textScaleBox    = mkEdit(fx, ROW_TEXT_SCALE,  "[0-9.]{0,7}", String.valueOf(ArmorHudConfig.textScale));
        textOffXBox     = mkEdit(fx, ROW_TEXT_OFFX,   "-?\\d{0,4}",  String.valueOf(ArmorHudConfig.textOffsetX));
        textOffYBox     = mkEdit(fx, ROW_TEXT_OFFY,   "-?\\d{0,4}",  String.valueOf(ArmorHudConfig.textOffsetY));
        textOutlineBtn  = boolCycle(fx, ROW_TEXT_OUTLINE, ArmorHudConfig.textOutline);
        textSyncBtn     = boolCycle(fx, ROW_TEXT_SYNC,    ArmorHudConfig.textSyncBarColor);
        textOutlineSyncBtn = boolCycle(fx, ROW_TEXT_OSYNC, ArmorHudConfig.textOutlineSyncBarColor);

        // Footer buttons
        int btnY = ctBot() + 18;
        // Footer buttons are centred on the panel: Save spans centre-65 to centre-7 and Cancel
        // spans centre+7 to centre+65, leaving a 14 px gap.
        int cx = panelLeft();
        // Save writes the widget values to the config before closing. Cancel closes without
        // calling apply, but it does not undo a preset already loaded by shiftPreset, which writes
        // to the config at once.
        addRenderableWidget(Button.builder(Component.literal("Save"), btn -> { apply(); onClose(); })
                .bounds(cx + PANEL_W / 2 - 65, btnY, 58, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), btn -> onClose())
                .bounds(cx + PANEL_W / 2 + 7, btnY, 58, 20).build());
    }

    // ── Preset cycling ────────────────────────────────────────────────────────
    private void shiftPreset(int delta) {
        // With an empty list there is nothing to cycle, and floorMod by zero size would throw.
        if (presetList.isEmpty()) return;
        // floorMod wraps in both directions: with 3 presets, index 0 and delta -1 give 2, and
        // index 2 and delta +1 give 0.
        presetIndex = Math.floorMod(presetIndex + delta, presetList.size());
        String name = presetList.get(presetIndex);
        // Choosing the custom entry only relabels the active preset and leaves the current values
        // untouched; any other name is loaded into ArmorHudConfig, and the following init rebuilds
        // the widgets to show the loaded values.
        if (name.equals(ArmorHudConfig.PRESET_CUSTOM)) {
            ArmorHudConfig.activePreset = ArmorHudConfig.PRESET_CUSTOM;
        } else {
            ArmorHudConfig.loadPreset(name);
        }
        // Rebuild widgets to reflect the loaded preset values
        init();
    }

    private void onSavePreset() {
        // The null check covers a click before buildWidgets created the box. A name that is blank
        // after trimming saves nothing.
        String name = savePresetBox != null ? savePresetBox.getValue().trim() : "";
        if (name.isEmpty()) return;
        // apply copies the current widgets into ArmorHudConfig (and saves it), so the preset
        // stores what the user sees. apply also sets activePreset to custom, and that is
        // overwritten on the next line but one.
        apply(); // apply current widget state first
        ArmorHudConfig.savePreset(name);
        // The active name is sanitised with the same character set the box allows, minus the
        // space, so "My Preset" becomes "My_Preset".
        ArmorHudConfig.activePreset = name.replaceAll("[^a-zA-Z0-9_\\-]", "_");
        // Refresh preset list and jump to new preset
        presetList  = ArmorHudConfig.listPresets();
        // If the sanitised name is not in the refreshed list, indexOf gives -1 and the index falls
        // back to 0.
        presetIndex = Math.max(0, presetList.indexOf(ArmorHudConfig.activePreset));
        init(); // rebuild to show new preset name in label
    }

    private String currentPresetLabel() {
        // "(none)" is shown before init has filled the list and when no presets exist.
        if (presetList == null || presetList.isEmpty()) return "(none)";
        return presetList.get(presetIndex);
    }

    // ── Builder helpers ───────────────────────────────────────────────────────
    private EditBox mkEdit(int fx, int row, String filter, String value) {
        // Every edit box shares the column x, the row's screen y plus 2, the full column width and
        // an 18 px height.
        var b = new EditBox(font, fx, screenY(row) + 2, FW, 18, Component.empty());
        // The value is set before the filter is installed, so the initial text appears even if it
        // would fail the filter, for example a float printed in exponent form.
        b.setValue(value);
        // matches needs the whole text to fit, so the quantifier also caps the length: with
        // "\\d{0,3}", typing a fourth digit is rejected and the box keeps the old text.
        b.setFilter(s -> s.matches(filter));
        b.visible = visible(row);
        addRenderableWidget(b);
        return b;
    }

    private <T> CycleButton<T> mkCycle(int fx, int row, CycleButton.Builder<T> builder) {
        CycleButton<T> btn = builder.create(fx, screenY(row) + 2, FW, 18, Component.empty());
        btn.visible = visible(row);
        addRenderableWidget(btn);
        return btn;
    }

    private CycleButton<Boolean> boolCycle(int fx, int row, boolean initial) {
        // Values are listed true then false, so the first click on a button showing ON switches it
        // to OFF.
        return mkCycle(fx, row,
                CycleButton.<Boolean>builder(b -> Component.literal(b ? "ON" : "OFF"))
                        .withValues(true, false)
                        .withInitialValue(initial));
    }

    // ── Scroll ────────────────────────────────────────────────────────────────
    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // A wheel step up (scrollY = 1) lowers the offset by 14 px and a step down raises it,
        // clamped to 0..maxScroll(). For example, offset 10 scrolled up becomes 0, not -4.
        // Returning true consumes the event.
        scrollOffset = Math.max(0, Math.min(scrollOffset - (int)(scrollY * 14.0), maxScroll()));
        // Widgets keep fixed coordinates once built, so each scroll must move them and refresh
        // their visibility.
        updatePositions();
        return true;
    }

    private void updatePositions() {
        // Repeats the x and y rules of buildWidgets for every widget; the null checks let this run
        // even before any widget exists.
        int fx = panelLeft() + COL;
        upC(barsEnabledBtn, fx, ROW_BARS_ENABLED);
        upC(layoutBtn,      fx, ROW_LAYOUT);
        upE(renderRateBox,  fx, ROW_RENDER_RATE);

        // The preset arrows and the save row use the same offsets as buildWidgets: FW - 18 for the
        // right arrow and FW - 44 = 74 + 2 for the Save button.
        if (presetPrevBtn != null) { presetPrevBtn.setX(fx);             presetPrevBtn.setY(screenY(ROW_PRESET)+2);      presetPrevBtn.visible = visible(ROW_PRESET); }
        if (presetNextBtn != null) { presetNextBtn.setX(fx + FW - 18);  presetNextBtn.setY(screenY(ROW_PRESET)+2);     presetNextBtn.visible = visible(ROW_PRESET); }
        if (savePresetBox != null) { savePresetBox.setX(fx);             savePresetBox.setY(screenY(ROW_SAVE_PRESET)+2); savePresetBox.visible = visible(ROW_SAVE_PRESET); }
        if (savePresetBtn != null) { savePresetBtn.setX(fx + FW - 44);  savePresetBtn.setY(screenY(ROW_SAVE_PRESET)+2); savePresetBtn.visible = visible(ROW_SAVE_PRESET); }

        upC(showIconsBtn,   fx, ROW_SHOW_ICONS);
        upE(iconScaleBox,   fx, ROW_ICON_SCALE);
        upE(barHeightBox,   fx, ROW_BAR_HEIGHT);
        upE(barWidthBox,    fx, ROW_BAR_WIDTH);
        upE(borderBox,      fx, ROW_BORDER);
        upE(borderColorBox, fx, ROW_BORDER_COLOR);
        upE(cornerBox,      fx, ROW_CORNER);
        upC(posBtn,         fx, ROW_POSITION);
        upE(customXBox,     fx, ROW_CUSTOM_X);
        upE(customYBox,     fx, ROW_CUSTOM_Y);
        upC(fillDirBtn,     fx, ROW_FILL_DIR);
        upE(barGapBox,      fx, ROW_BAR_GAP);
        upC(allColorsBtn,   fx, ROW_ALL_COLORS);
        upE(flickThreshBox, fx, ROW_FLICK_THRESH);
        upC(flickCondBtn,   fx, ROW_FLICK_COND);
        upE(flickColorBox,  fx, ROW_FLICK_COLOR);
        upC(flickSmoothBtn, fx, ROW_FLICK_SMOOTH);
        upC(flickSpeedBtn,  fx, ROW_FLICK_SPEED);
        upE(flickFreqLowBox,  fx, ROW_FLICK_FREQ_LO);
        upE(flickFreqHighBox, fx, ROW_FLICK_FREQ_HI);
        upC(gradDirBtn,     fx, ROW_GRAD_DIR);
        upE(gradDarkBox,    fx, ROW_GRAD_DARK);
        upC(fmtBtn,         fx, ROW_TEXT_FMT);
        upE(textScaleBox,   fx, ROW_TEXT_SCALE);
        upE(textOffXBox,    fx, ROW_TEXT_OFFX);
        upE(textOffYBox,    fx, ROW_TEXT_OFFY);
        upC(textOutlineBtn, fx, ROW_TEXT_OUTLINE);
        upC(textSyncBtn,    fx, ROW_TEXT_SYNC);
        upC(textOutlineSyncBtn, fx, ROW_TEXT_OSYNC);
    }

    /**
     * Moves one widget to its row's current screen y and shows it only while that row overlaps the
     * content area.
     */
    private void upE(EditBox b, int fx, int i) {
        if (b == null) return;
        b.setX(fx); b.setY(screenY(i) + 2); b.visible = visible(i);
    }
    private void upC(AbstractWidget b, int fx, int i) {
        if (b == null) return;
        b.setX(fx); b.setY(screenY(i) + 2); b.visible = visible(i);
    }

    // ── Apply ─────────────────────────────────────────────────────────────────
    private void apply() {
        // Cycle buttons are copied directly. Each text value is parsed in its own try, so an
        // empty, lone "-" or malformed box such as "1.2.3" throws, is ignored, and leaves that
        // config field unchanged while the others still update.
        ArmorHudConfig.barsEnabled   = barsEnabledBtn.getValue();
        ArmorHudConfig.hudLayout     = layoutBtn.getValue();
        // The render rate is clamped to 0..60, so typing "99" stores 60.0.
        try { ArmorHudConfig.renderRate = Math.max(0, Math.min(60,  Float.parseFloat(renderRateBox.getValue()))); } catch (Exception ignored) {}
        ArmorHudConfig.showIcons     = showIconsBtn.getValue();
        // Clamped to the 0.1..100 range that its label shows.
        try { ArmorHudConfig.iconScale     = Math.max(0.1f, Math.min(100f, Float.parseFloat(iconScaleBox.getValue()))); } catch (Exception ignored) {}
        // Bar height and width have only lower bounds, 2 and 10; their filters cap them at 999 and
        // 9999.
        try { ArmorHudConfig.barHeight     = Math.max(2, Integer.parseInt(barHeightBox.getValue())); }          catch (Exception ignored) {}
        try { ArmorHudConfig.barWidth      = Math.max(10, Integer.parseInt(barWidthBox.getValue())); }          catch (Exception ignored) {}
        try { ArmorHudConfig.borderSize    = Math.max(0, Float.parseFloat(borderBox.getValue())); }              catch (Exception ignored) {}
        // The hex text is parsed as a long and narrowed to int with no alpha byte: "FF0000" gives
        // 0x00FF0000. The "#" removal has no effect on text that passed the hex filter.
        try { ArmorHudConfig.borderColor   = (int) Long.parseLong(borderColorBox.getValue().replace("#", ""), 16); } catch (Exception ignored) {}
        try { ArmorHudConfig.cornerRadius  = Math.max(0, Integer.parseInt(cornerBox.getValue())); }             catch (Exception ignored) {}
        ArmorHudConfig.position      = posBtn.getValue();
        // Custom X and Y, like the text scale and offsets below, are stored exactly as typed, with
        // no clamping.
        try { ArmorHudConfig.customX       = Integer.parseInt(customXBox.getValue()); }                         catch (Exception ignored) {}
        try { ArmorHudConfig.customY       = Integer.parseInt(customYBox.getValue()); }                         catch (Exception ignored) {}
        ArmorHudConfig.fillDir       = fillDirBtn.getValue();
        // The filter already allows at most three digits, so the -999..999 clamp holds for every
        // parsable value.
        try { ArmorHudConfig.barGap        = Math.max(-999, Math.min(999, Integer.parseInt(barGapBox.getValue()))); } catch (Exception ignored) {}
        ArmorHudConfig.allColorsMode = allColorsBtn.getValue();
        // Threshold and gradient darkness are clamped to 0..100.
        try { ArmorHudConfig.flickerThreshold  = Math.min(100, Math.max(0, Integer.parseInt(flickThreshBox.getValue()))); } catch (Exception ignored) {}
        ArmorHudConfig.flickerCondition        = flickCondBtn.getValue();
        try { ArmorHudConfig.flickerColor      = (int) Long.parseLong(flickColorBox.getValue().replace("#", ""), 16); } catch (Exception ignored) {}
        ArmorHudConfig.flickerSmooth           = flickSmoothBtn.getValue();
        ArmorHudConfig.flickerSpeed            = flickSpeedBtn.getValue();
        // Both frequencies are clamped to 0.01..10 on their own; the low one may end up above the
        // high one.
        try { ArmorHudConfig.flickerFreqLow    = Math.max(0.01f, Math.min(10f, Float.parseFloat(flickFreqLowBox.getValue()))); }  catch (Exception ignored) {}
        try { ArmorHudConfig.flickerFreqHigh   = Math.max(0.01f, Math.min(10f, Float.parseFloat(flickFreqHighBox.getValue()))); } catch (Exception ignored) {}
        ArmorHudConfig.gradientDir   = gradDirBtn.getValue();
        try { ArmorHudConfig.gradientDarkness = Math.min(100, Math.max(0, Integer.parseInt(gradDarkBox.getValue()))); }            catch (Exception ignored) {}
        ArmorHudConfig.textFormat    = fmtBtn.getValue();
        try { ArmorHudConfig.textScale    = Float.parseFloat(textScaleBox.getValue()); }                                             catch (Exception ignored) {}
        try { ArmorHudConfig.textOffsetX  = Integer.parseInt(textOffXBox.getValue()); }                                            catch (Exception ignored) {}
        try { ArmorHudConfig.textOffsetY  = Integer.parseInt(textOffYBox.getValue()); }                                            catch (Exception ignored) {}
        ArmorHudConfig.textOutline       = textOutlineBtn.getValue();
        ArmorHudConfig.textSyncBarColor  = textSyncBtn.getValue();
        ArmorHudConfig.textOutlineSyncBarColor = textOutlineSyncBtn.getValue();

        // Mark preset as modified
        if (!ArmorHudConfig.activePreset.equals(ArmorHudConfig.PRESET_CUSTOM)) {
            ArmorHudConfig.activePreset = ArmorHudConfig.PRESET_CUSTOM;
        }
        // Persists the config each time apply runs, on footer Save and on preset save alike.
        ArmorHudConfig.save();
    }

    // ── Render ────────────────────────────────────────────────────────────────
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // This override dims only the screen outside the panel; the panel is filled just below
        // with its own translucent background.
        renderBackground(g, mx, my, pt);

        int cx=panelLeft(), cy=panelTop(), ph=panelH();
        int ctop=ctTop(), cbot=ctBot(), ms=maxScroll();

        // Panel
        g.fill(cx, cy, cx+PANEL_W, cy+ph,     0xCC111111);
        // These four fills draw a 1 px grey border around the panel; the two after them draw
        // separators 6 px in from each side.
        g.fill(cx, cy,         cx+PANEL_W, cy+1,       0xFF666666);
        g.fill(cx, cy+ph-1,   cx+PANEL_W, cy+ph,      0xFF666666);
        g.fill(cx, cy,         cx+1,       cy+ph,      0xFF666666);
        g.fill(cx+PANEL_W-1,  cy,         cx+PANEL_W, cy+ph,      0xFF666666);
        g.fill(cx+6, ctop-2, cx+PANEL_W-6, ctop-1, 0xFF444444);
        g.fill(cx+6, cbot+1, cx+PANEL_W-6, cbot+2, 0xFF444444);

        // Rows
        g.enableScissor(cx+1, ctop, cx+PANEL_W-1, cbot);
        // Labels start 10 px inside the panel; widgets start at COL.
        int lx = cx+10;
        for (int i = 0; i < ROWS.length; i++) {
            int sy   = screenY(i);
            int type = (int)ROWS[i][0];
            // Rows entirely above or below the content band are skipped. The larger of the two
            // heights is used, so a header is treated as a 22 px row for this test.
            if (sy + Math.max(HDR_H, ROW_H) < ctop || sy > cbot) continue;

            // A header draws a thin rule 2 px below its top and its title in gold below that.
            if (type == 0) {
                g.fill(cx+6, sy+2, cx+PANEL_W-6, sy+3, 0xFF333333);
                g.drawString(font, (String)ROWS[i][1], lx, sy+4, 0xFFDD88, false);
            } else if (type == 4) {
                // Preset row — centre label between arrows
                g.drawString(font, (String)ROWS[i][1], lx, sy+6, 0xFFFFFF, false);
                // Draw preset name centred between the two arrow buttons
                int fxm = panelLeft() + COL;
                // The name is centred in the 84 px gap between the arrows. A 40 px name gives fxm
                // + 18 + (120 - 36 - 40) / 2 = fxm + 40; a name wider than 84 px gives a negative
                // offset and starts under the left arrow.
                int btnW = 18;
                String lbl = currentPresetLabel();
                int lblX = fxm + btnW + (FW - 2 * btnW - font.width(lbl)) / 2;
                g.drawString(font, lbl, lblX, sy + 6, 0xFFFFCC, false);
            } else {
                g.drawString(font, (String)ROWS[i][1], lx, sy+6, 0xFFFFFF, false);
            }
        }
        // The scissor clip was limited to the content band, so labels from partly visible rows are
        // cut at its edges.
        g.disableScissor();

        // Fade overlays
        if (scrollOffset > 0)    g.fillGradient(cx+1, ctop,    cx+PANEL_W-1, ctop+16,   0xFF111111, 0x00111111);
        // The top fade appears only when scrolled down, and this bottom one only while rows remain
        // below the visible band.
        if (scrollOffset < ms)   g.fillGradient(cx+1, cbot-16, cx+PANEL_W-1, cbot,      0x00111111, 0xFF111111);
        // Opaque fills cover the header and footer strips over the translucent panel background.
        g.fill(cx+1, cy+1,  cx+PANEL_W-1, ctop,  0xFF111111);
        g.fill(cx+1, cbot,  cx+PANEL_W-1, cy+ph-1, 0xFF111111);

        // Scrollbar
        if (ms > 0) {
            // The track spans the content band.
            int sbH = cbot - ctop;
            // The thumb shrinks with the scroll range but never below 20 px. For a 394 px band and
            // a range of 458, 394*394 / 852 gives 182.
            int tbH = Math.max(20, (sbH * sbH) / (sbH + ms));
            // The thumb moves over the track length minus its height. At the full range of 458, it
            // sits at ctop + 212 and its bottom reaches cbot.
            int tbY = ctop + (int)((float)scrollOffset / ms * (sbH - tbH));
            g.fill(cx+PANEL_W-5, ctop, cx+PANEL_W-2, cbot, 0x33FFFFFF);
            g.fill(cx+PANEL_W-5, tbY,  cx+PANEL_W-2, tbY + tbH, 0xAAFFFFFF);
        }

        // Widgets are drawn after the labels and scrollbar, so they appear on top; the masks below
        // then hide what spills out.
        super.render(g, mx, my, pt);

        // Masks the widgets of edge rows where they stick out of the content area, down to the
        // Save and Cancel row, then draws the title and the hint over the masks.
        g.fill(cx+1, cy+1,  cx+PANEL_W-1, ctop,    0xFF111111);
        // The lower mask ends at cbot+18, exactly where the footer buttons begin, so those buttons
        // stay visible.
        g.fill(cx+1, cbot,  cx+PANEL_W-1, cbot+18, 0xFF111111);
        g.drawCenteredString(font, "Armor HUD Settings", width/2, cy+8, 0xFFFFAA);
        // "§7" is the Minecraft formatting code for grey.
        g.drawCenteredString(font, "§7Color ranges: edit config/armorhuddurability.toml",
                width/2, cbot + 6, 0xAAAAAA);
    }

    /**
     * Returning false keeps a single-player world running while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Dims the four rectangles above, below, left and right of the panel, leaving the panel
        // area itself undimmed. Each fill is skipped when the panel touches that screen edge and
        // the rectangle would be empty.
        int cx=panelLeft(), cy=panelTop();
        int cx1 = cx+PANEL_W, cy1 = cy+panelH();
        int dim = 0x70101010;
        if (cy > 0)          g.fill(0,   0,  width, cy,   dim);
        if (cy1 < height)    g.fill(0,  cy1, width, height, dim);
        if (cx > 0)          g.fill(0,  cy,  cx,    cy1,  dim);
        if (cx1 < width)     g.fill(cx1, cy, width, cy1,  dim);
    }

    /**
     * Switch expressions over an enum with no default must cover every constant, so adding a
     * constant to any of these enums is a compile error until its label is added here.
     */
    private String layoutL(ArmorHudConfig.HudLayout l) {
        return switch (l) {
            case HORIZONTAL_ICONS_LEFT  -> "← Icon | Bar";
            case HORIZONTAL_ICONS_RIGHT -> "Bar | Icon →";
            case VERTICAL_ICONS_BOTTOM  -> "↑ Bars / Icon ↓";
            case VERTICAL_ICONS_TOP     -> "↑ Icon / Bars ↓";
        };
    }
    private String posL(ArmorHudConfig.BarPosition p) {
        return switch (p) {
            case BOTTOM_LEFT   -> "Bot Left";
            case BOTTOM_RIGHT  -> "Bot Right";
            case TOP_LEFT      -> "Top Left";
            case TOP_RIGHT     -> "Top Right";
            case BOTTOM_CENTER -> "Bot Center";
            case CUSTOM        -> "Custom XY";
        };
    }
    private String fillL(ArmorHudConfig.FillDirection d) {
        return switch (d) { case RIGHT_TO_LEFT -> "← R to L"; case LEFT_TO_RIGHT -> "→ L to R"; case TOP_TO_BOTTOM -> "↓ T to B"; case BOTTOM_TO_TOP -> "↑ B to T"; };
    }
    private String condL(ArmorHudConfig.FlickerCondition c) {
        return switch (c) { case BELOW -> "Below threshold"; case ABOVE -> "Above threshold"; };
    }
    private String speedL(ArmorHudConfig.FlickerSpeed s) {
        return switch (s) { case VERY_SHORT -> "Very short"; case SHORT -> "Short"; case MEDIUM -> "Medium"; case LONG -> "Long"; };
    }
    private String gradL(ArmorHudConfig.GradientDirection d) {
        return switch (d) {
            case LEFT_TO_RIGHT -> "→ Smooth";
            case RIGHT_TO_LEFT -> "← Smooth";
            case TOP_TO_BOTTOM -> "↓ T-B";
            case BOTTOM_TO_TOP -> "↑ B-T";
            case LINES         -> "| Lines";
        };
    }
    private String fmtL(ArmorHudConfig.TextFormat f) {
        // The labels show sample figures as a preview of each text format instead of naming it.
        return switch (f) { case NONE -> "None"; case DURABILITY -> "186"; case PERCENT -> "95%"; case DURABILITY_MAX -> "186/195"; case FULL -> "186/195 (95%)"; };
    }
}
