/*
 * Draws an armor durability HUD on the hotbar GUI layer: one bar for each of the four armor slots,
 * with optional item icons and durability text, stacked as rows in horizontal layouts or placed
 * side by side as columns in vertical ones. Each handled event runs a fixed pipeline. It first
 * rebuilds the config cache if any ArmorHudConfig value changed, then re-reads the equipped stacks
 * into the per-slot arrays. Next the render-rate gate decides whether this is a tick frame; on
 * tick frames the slot arrays are copied into the tick arrays, and flicker colors are then laid
 * over them. The render methods read only the tick arrays, slot arrays, cached config and live
 * config values, and paint each bar pixel row by pixel row with GuiGraphics.fill under one scaled
 * pose.
 */
package com.lorsavio.mod;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * ArmorHudRenderer — draws the armor durability HUD.
 *   Slot state is re-read every frame; per-tick display state is recomputed
 *   only on tick frames (rate-limited by the configured render rate).
 */
public class ArmorHudRenderer {

    /**
     * Index i in every per-slot array refers to ARMOR_SLOTS[i], so this order is also the order of
     * rows (top to bottom) and columns (left to right).
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /**
     * Applied to the whole HUD pose after translation, so on-screen extents are layout sizes times
     * 0.65; for example, a 100-unit bar covers 65 GUI units.
     */
    private static final float SCALE        = 0.65f;
    private static final int   PADDING_X    = 4;
    private static final int   PADDING_Y    = 4;
    private static final int   ICON_SIZE    = 16;
    /**
     * Base text height at scale 1, used to reserve room for labels as (int)(6 * textScale) + 2; a
     * text scale of 1.0 reserves 8 units.
     */
    private static final int   TEXT_H       = 6;
    /**
     * Opaque dark gray painted over the unfilled part of each bar, and the background that
     * fractional border columns are blended onto.
     */
    private static final int   BG_INNER    = 0xFF1E1E1E;
    /**
     * Upper bound on the number of color bands in a horizontal gradient; a filled span narrower
     * than this gets one band per column. It also sizes the hgx0/hgx1/hgc scratch arrays.
     */
    private static final int   GRAD_STEPS   = 8;
    private static final int   VERT_BAR_GAP = 4;
    private static final int   VERT_ICON_GAP= 3;

    // ── Stripe constants and icon cache (per-slot 16×16 textures) ───────────
    private static final int LINE_SPACING = 3;
    /**
     * Together with LINE_SPACING, every third column measured from the stripe origin is drawn in
     * the dark color (offset mod 3 < 1).
     */
    private static final int LINE_WIDTH   = 1;
    private static final int ICON_TEX_SIZE = 16;

    /**
     * Per-slot textures are created lazily in rebuildIconTexture and registered under a name that
     * includes the slot index. iconTexId keeps the location returned by that registration.
     */
    private final DynamicTexture[]   iconTex   = new DynamicTexture[ARMOR_SLOTS.length];
    private final ResourceLocation[] iconTexId = new ResourceLocation[ARMOR_SLOTS.length];
    // Last armor stacks used to build each icon texture (ItemStack.matches compare).
    private final ItemStack[]        iconItem  = new ItemStack[]
            {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    private boolean iconTexReady = false;

    // ── Render-rate gate ─────────────────────────────────────────────────────
    private long    lastTickMs  = 0L;
    /**
     * advanceTick assigns this every frame before computeTickState reads it. lastTickMs starts at
     * 0, so the first gated frame always passes the interval check.
     */
    private boolean isTickFrame = true;

    // ── Config cache ─────────────────────────────────────────────────────────
    private boolean configDirty = true;
    /**
     * The cached* fields mirror ArmorHudConfig values so refreshConfigCache can detect a change by
     * comparing them; enum settings are stored as ordinals. configDirty starts true so the first
     * call fills the cache even when the config happens to equal the zero defaults.
     */
    private int   cachedBarHeight, cachedBarWidth, cachedCorner, cachedGDark;
    private float cachedBorder, cachedTextScale, cachedIconScale;
    private int   cachedFlickThresh, cachedFlickColor;
    private float cachedFlickFreqLo, cachedFlickFreqHi;
    private int   cachedGradDirOrd, cachedFillDirOrd, cachedFmtOrd,
                  cachedLayoutOrd, cachedPosOrd;
    private boolean cachedShowIcons, cachedTextOutline,
                    cachedTextSync, cachedTextOSync, cachedFlickSmooth;
    private int   cachedFlickSpeedOrd, cachedFlickCondOrd;
    /**
     * A value of 0 or below turns the gate off, and every frame becomes a tick frame.
     */
    private float cachedRenderRate;
    private int   cachedBorderColor;
    private boolean cachedAllColors;
    private int   cachedBarGap;

    // Config-derived (recomputed in refreshConfigCache):
    private int   c_bPx;
    /**
     * The border is split into whole pixels (c_bPx) and a remainder. For borderSize 1.5, c_bPx is
     * 1 and the 0.5 remainder adds one column on each side of the interior, painted in
     * c_blendedFracColor: the border color blended at about 50% onto BG_INNER.
     */
    private boolean c_hasFracBorder;
    private int   c_blendedFracColor;
    private int   c_borderColor;       // opaque (0xFF|color)
    private boolean c_hasText;
    private boolean c_showIcons;
    /**
     * Icon side length after scaling, or 0 when icons are hidden; an icon scale of 0.75 gives
     * round(16 * 0.75) = 12.
     */
    private int   c_iconDrawSz;
    private int   c_iconGap;

    // ── Per-slot arrays ───────────────────────────────────────────────────────
    private final int[]     slotDur        = new int[ARMOR_SLOTS.length];
    /**
     * Durability values from the last read, compared on the next refreshSlotCache call. A real max
     * is never negative, so setting slotMax to -1 forces that slot to be rebuilt.
     */
    private final int[]     slotMax        = new int[ARMOR_SLOTS.length];
    /**
     * Whole-number percent truncated from slotFr, 0 to 100; it is 0 for non-damageable slots.
     */
    private final int[]     slotPct        = new int[ARMOR_SLOTS.length];
    private final int[]     slotBarColor   = new int[ARMOR_SLOTS.length];
    private final int[]     slotColorDark  = new int[ARMOR_SLOTS.length];
    private final float[]   slotFr         = new float[ARMOR_SLOTS.length];
    private final boolean[] slotDamageable = new boolean[ARMOR_SLOTS.length];
    private final boolean[] slotEmpty      = new boolean[ARMOR_SLOTS.length];
    /**
     * Set only when flicker is enabled and the slot's percent meets the configured BELOW/ABOVE
     * condition.
     */
    private final boolean[] slotFlickers   = new boolean[ARMOR_SLOTS.length];
    /**
     * Holds "---" for empty or non-damageable slots; otherwise it is rebuilt only while a text
     * format other than NONE is active.
     */
    private final String[]  slotText       = new String[ARMOR_SLOTS.length];   // null = no text

    // ── Per-tick state (computed in computeTickState, consumed in render) ─────
    private final float[]   tickFr         = new float[ARMOR_SLOTS.length];
    /**
     * Tick arrays are what the render passes actually draw. computeTickState copies them from the
     * slot arrays, and applyFlickerColors may overwrite the colors on any frame.
     */
    private final int[]     tickDrawColor  = new int[ARMOR_SLOTS.length];
    private final int[]     tickColorDark  = new int[ARMOR_SLOTS.length];
    private final float[]   tickFlicker    = new float[ARMOR_SLOTS.length];   // -1 = steady

    // ── Scratch arrays for horizontal gradient ───────────────────────────────
    private final int[] hgx0 = new int[GRAD_STEPS];
    /**
     * Scratch storage for one drawBar call: band start x, band end x and band color. Only the
     * first hs entries written by that call are meaningful.
     */
    private final int[] hgx1 = new int[GRAD_STEPS];
    private final int[] hgc  = new int[GRAD_STEPS];

    // ── Strings ───────────────────────────────────────────────────────────────
    private static final String[] INT_CACHE = new String[1001];
    static { for (int i = 0; i <= 1000; i++) INT_CACHE[i] = Integer.toString(i); }

    /**
     * Returns pre-built strings for 0..1000 so per-frame text building reuses existing objects;
     * values outside that range are formatted fresh.
     */
    private static String istr(int v) {
        return (v >= 0 && v <= 1000) ? INT_CACHE[v] : Integer.toString(v);
    }

    /**
     * Set at the start of each handled event and used by every draw helper, so those helpers are
     * valid only during onRenderGuiOverlay.
     */
    private GuiGraphics g;

    /**
     * LOWEST priority places this after higher-priority listeners of the same Pre event. Pre fires
     * before the named layer itself renders.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onRenderGuiOverlay(RenderGuiLayerEvent.Pre event) {
        // Restricting drawing to one layer means the HUD is drawn once per frame rather than once
        // per GUI layer.
        if (!event.getName().equals(VanillaGuiLayers.HOTBAR)) return;
        if (!ArmorHudConfig.barsEnabled) return;

        Minecraft mc = Minecraft.getInstance();
        // No player exists outside a world, and hideGui means the HUD is toggled off.
        if (mc.player == null || mc.options.hideGui) return;

        g = event.getGuiGraphics();
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();

        // Order matters. refreshSlotCache reads cachedGDark, cachedFlickThresh and c_hasText, so
        // the config cache must be current first. computeTickState copies the slot arrays, so
        // those must be refreshed before it runs.
        refreshConfigCache();
        refreshSlotCache(mc);   // read stacks, detect changes
        advanceTick();          // decide if THIS frame is a tick frame
        if (isTickFrame) computeTickState();   // runs only on tick frames
        // Runs every frame, not only on tick frames, so flicker animates at the full frame rate
        // while the rest of the display state is rate-limited.
        applyFlickerColors();

        ArmorHudConfig.HudLayout layout = ArmorHudConfig.hudLayout;
        // Only the two vertical layouts use columns; every other layout value falls through to the
        // row renderer.
        if (layout == ArmorHudConfig.HudLayout.VERTICAL_ICONS_BOTTOM
         || layout == ArmorHudConfig.HudLayout.VERTICAL_ICONS_TOP) {
            renderVertical(mc, screenW, screenH, layout);
        } else {
            renderHorizontal(mc, screenW, screenH, layout);
        }
    }

    // ── Icon Cache ───────────────────────────────────────────────────────────

    /** Rebuild the cached textures for any slot whose armor stack changed. */
    private void ensureIconTextures(Minecraft mc) {
        // Compares the live stack with the stored snapshot using ItemStack.matches. A copy is
        // stored so that later changes to the live stack cannot alter the snapshot.
        for (int i = 0; i < ARMOR_SLOTS.length; i++) {
            ItemStack current = mc.player.getItemBySlot(ARMOR_SLOTS[i]);
            if (!ItemStack.matches(current, iconItem[i])) {
                iconItem[i] = current.copy();
                rebuildIconTexture(mc, i, current);
            }
        }
    }

    /**
     * Clear the 16×16 cached texture for one slot, creating and registering
     * the texture on first use.
     */
    private void rebuildIconTexture(Minecraft mc, int slot, ItemStack stack) {
        // The first use for a slot creates a 16×16 texture and registers it with the texture
        // manager.
        if (iconTex[slot] == null) {
            iconTex[slot] = new DynamicTexture(ICON_TEX_SIZE, ICON_TEX_SIZE, true);
            String name = "armorhuddurability:icon_cache_" + slot;
            iconTexId[slot] = mc.getTextureManager().register(name, iconTex[slot]);
        }
        // If the texture has no pixel buffer, a fresh image is allocated and attached before it is
        // cleared.
        NativeImage img = iconTex[slot].getPixels();
        if (img == null) {
            img = new NativeImage(ICON_TEX_SIZE, ICON_TEX_SIZE, true);
            iconTex[slot].setPixels(img);
        }
        img.fillRect(0, 0, ICON_TEX_SIZE, ICON_TEX_SIZE, 0); // clears all, incl. "no item" stale
        if (stack.isEmpty()) return;
    }

    // ── Icon render ───────────────────────────────────────────────────────────
    // Called inside renderHorizontal/renderVertical after g.pose().scale(SCALE).

    private void drawIcon(Minecraft mc, int slot, int x, int y, float iScale) {
        // The stack is read live from the player on each call, so icons reflect the current item
        // even on non-tick frames.
        ItemStack stack = mc.player.getItemBySlot(ARMOR_SLOTS[slot]);
        if (stack.isEmpty()) return;
        // Skip the pose transform when at full size.
        if (Math.abs(iScale - 1f) < 0.001f) {
            g.renderItem(stack, x, y);
            return;
        }
        // Translating before scaling keeps x and y in the caller's units and scales the item about
        // its own top-left corner.
        PoseStack p = g.pose();
        p.pushPose();
        p.translate(x, y, 0);
        p.scale(iScale, iScale, 1f);
        g.renderItem(stack, 0, 0);
        p.popPose();
    }

    // ── Render-rate gate ─────────────────────────────────────────────────────

    private void advanceTick() {
        // With the gate off, state is recomputed on every frame.
        if (cachedRenderRate <= 0f) { isTickFrame = true; return; }
        long now = System.currentTimeMillis();
        // The interval is in whole milliseconds: a rate of 20 gives 50 ms, and a rate of 3 gives
        // (long)333.33 = 333 ms.
        long interval = (long)(1000f / cachedRenderRate);
        // The comparison uses >=, so a frame landing exactly on the interval counts as a tick.
        if (now - lastTickMs >= interval) { lastTickMs = now; isTickFrame = true; }
        else isTickFrame = false;
    }

    // ── Tick state: recomputed on tick frames only ────────────────────────────

    private void computeTickState() {
        // Empty and non-damageable slots are drawn in gray 0xFFAAAAAA. Every slot's flicker is
        // reset to -1 (steady) here and re-evaluated by applyFlickerColors.
        for (int i = 0; i < ARMOR_SLOTS.length; i++) {
            tickFr[i]        = slotFr[i];
            tickColorDark[i] = slotColorDark[i];
            tickDrawColor[i] = (!slotEmpty[i] && slotDamageable[i])
                    ? slotBarColor[i] : 0xFFAAAAAA;
            tickFlicker[i]   = -1f;
        }
    }

    private void applyFlickerColors() {
        // A threshold of 0 means flicker is disabled, and the tick colors stay exactly as
        // computeTickState set them.
        if (cachedFlickThresh == 0) return;
        // Dark companion factor: a gradientDarkness of 40 gives 0.6, so dark colors keep 60% of
        // each channel.
        float darkFactor = 1f - cachedGDark / 100f;
        long nowMs = System.currentTimeMillis();
        for (int i = 0; i < ARMOR_SLOTS.length; i++) {
            // Non-flickering slots get -1 so drawBar and fillAllColorsRow skip the flicker blend.
            if (!slotFlickers[i]) { tickFlicker[i] = -1f; continue; }
            float flick = ArmorHudConfig.getFlickerFactor(slotPct[i], nowMs);
            tickFlicker[i] = flick;
            // A negative factor from getFlickerFactor leaves the colors from this slot's last tick
            // untouched.
            if (flick >= 0f) {
                int blended      = ArmorHudConfig.blendFlicker(slotBarColor[i], flick);
                tickDrawColor[i] = blended;
                tickColorDark[i] = darken(blended, darkFactor);
            }
        }
    }

    // ── Horizontal layouts ────────────────────────────────────────────────────

    private void renderHorizontal(Minecraft mc, int screenW, int screenH,
                                   ArmorHudConfig.HudLayout layout) {
        int bH         = ArmorHudConfig.barHeight;
        int bW         = ArmorHudConfig.barWidth;
        float tScale   = cachedTextScale;
        ArmorHudConfig.GradientDirection gDir = ArmorHudConfig.gradientDir;
        ArmorHudConfig.FillDirection     fillD = ArmorHudConfig.fillDir;
        int   txOff    = ArmorHudConfig.textOffsetX;
        int   tyOff    = ArmorHudConfig.textOffsetY;

        // Height reserved above each bar for its label, or 0 when text is off.
        int   textH    = c_hasText ? (int)(TEXT_H * tScale) + 2 : 0;
        int   iconSz   = c_iconDrawSz;            // 0 when icons off
        int   iconGap  = c_iconGap;                // 0 when icons off
        // Row height example: bar height 6, text height 8, icon 16 and bar gap 0 give max(16, 14)
        // + 2 + 0 = 18.
        int   rowH     = Math.max(iconSz, bH + textH) + 2 + cachedBarGap;
        // Extents are multiplied by SCALE because offsets are applied before the pose is scaled,
        // so ox and oy are in unscaled GUI units.
        float ox = offsetX(ArmorHudConfig.position, screenW, (iconSz + iconGap + bW) * SCALE);
        float oy = offsetY(ArmorHudConfig.position, screenH, (rowH * ARMOR_SLOTS.length) * SCALE);

        boolean iconsLeft = layout == ArmorHudConfig.HudLayout.HORIZONTAL_ICONS_LEFT;
        PoseStack pose = g.pose();
        pose.pushPose();
        // Moves the whole HUD to its screen offset and to z = -500 before scaling, so all later
        // coordinates are layout units relative to the HUD origin.
        pose.translate(ox, oy, -500f);
        pose.scale(SCALE, SCALE, 1f);

        // Pass 1: all bars
        for (int i = 0; i < ARMOR_SLOTS.length; i++) {
            int rowY = i * rowH;
            int barX = iconsLeft ? iconSz + iconGap : 0;
            // Centers the text-plus-bar block in the row, then skips past the text area. With rowH
            // 18, bH 6 and textH 8: (18 - 14) / 2 = 2, so the text starts at rowY + 2 and the bar
            // at rowY + 10.
            int barY = rowY + (rowH - bH - textH) / 2 + textH;
            drawBar(barX, barY, bW, bH, tickFr[i], tickDrawColor[i], tickColorDark[i],
                    gDir, fillD, tickFlicker[i]);
        }

        // Pass 2: all icons (skipped when showIcons == false)
        if (c_showIcons) {
            for (int i = 0; i < ARMOR_SLOTS.length; i++) {
                int rowY  = i * rowH;
                // Without the icons-left layout, the icon sits to the right of the bar, one icon
                // gap past its end.
                int iconX = iconsLeft ? 0 : ArmorHudConfig.barWidth + iconGap;
                drawIcon(mc, i, iconX, rowY + (rowH - iconSz) / 2, cachedIconScale);
            }
        }

        // Pass 3: all text (horizontal labels above bars)
        if (c_hasText) {
            for (int i = 0; i < ARMOR_SLOTS.length; i++) {
                if (slotText[i] == null) continue;
                int rowY  = i * rowH;
                int barX  = iconsLeft ? iconSz + iconGap : 0;
                int barY  = rowY + (rowH - bH - textH) / 2 + textH;
                // Synced text and outline use the slot's base bar color, not the flicker-blended
                // tick color, so labels do not flicker.
                int tCol  = cachedTextSync  ? slotBarColor[i] : 0xFFFFFFFF;
                int oCol  = cachedTextOSync ? slotBarColor[i] : 0xFF000000;
                // Text starts textH above the bar top, moved by the user's text offsets.
                drawText(mc, slotText[i], barX + txOff, barY - textH + tyOff, tCol, oCol, tScale);
            }
        }

        pose.popPose();
    }

    // ── Vertical layouts ──────────────────────────────────────────────────────

    private void renderVertical(Minecraft mc, int screenW, int screenH,
                                 ArmorHudConfig.HudLayout layout) {
        int bH         = ArmorHudConfig.barHeight;
        int bW         = ArmorHudConfig.barWidth;
        float tScale   = cachedTextScale;
        ArmorHudConfig.GradientDirection gDir = ArmorHudConfig.gradientDir;

        int iconSz   = c_iconDrawSz;   // 0 when icons off
        // Vertical layouts use the fixed icon gap directly, gated on whether icons are shown.
        int iconGap  = c_showIcons ? VERT_ICON_GAP : 0;
        // Columns swap the bar dimensions: the column width comes from barHeight and the column
        // height from barWidth.
        int colW     = bH;
        int colGap   = VERT_BAR_GAP + cachedBarGap;
        // Example: 4 columns of width 6 with colGap 4 give 4*6 + 3*4 = 36.
        int totalW   = ARMOR_SLOTS.length * colW + (ARMOR_SLOTS.length - 1) * colGap;
        int tAreaH   = c_hasText ? (int)(TEXT_H * tScale) + 2 : 0;
        int totalH   = bW + tAreaH + iconSz + iconGap;  // icons hidden when !showIcons

        float ox = offsetX(ArmorHudConfig.position, screenW, totalW * SCALE);
        float oy = offsetY(ArmorHudConfig.position, screenH, totalH * SCALE);

        boolean iconsBelow = layout == ArmorHudConfig.HudLayout.VERTICAL_ICONS_BOTTOM;
        int barsY, textY, iconBaseY;
        // With icons below, the stack is bars, then text starting 2 units under them, then icons.
        // With icons on top, the order reverses: icons, then text, then bars 2 units below the
        // text area.
        if (iconsBelow) {
            barsY = 0; textY = bW + 2; iconBaseY = textY + tAreaH + iconGap;
        } else {
            iconBaseY = 0; textY = iconSz + iconGap; barsY = textY + tAreaH + 2;
        }

        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(ox, oy, -500f);
        pose.scale(SCALE, SCALE, 1f);

        // Pass 1: all bars (draw before icons so icons stay on top)
        for (int i = 0; i < ARMOR_SLOTS.length; i++)
            drawBar(i * (colW + colGap), barsY, colW, bW, tickFr[i], tickDrawColor[i], tickColorDark[i],
                    gDir, ArmorHudConfig.FillDirection.BOTTOM_TO_TOP, tickFlicker[i]);

        // Pass 2: all icons (skipped when showIcons == false)
        if (c_showIcons) {
            for (int i = 0; i < ARMOR_SLOTS.length; i++) {
                int colX = i * (colW + colGap);
                // Centers each icon on its column; an icon wider than the column gets a negative
                // offset and overhangs both sides equally.
                drawIcon(mc, i, colX + (colW - iconSz) / 2, iconBaseY, cachedIconScale);
            }
        }

        // Pass 3: all text (centered below / above bars, at 3/4 text scale)
        if (c_hasText) {
            for (int i = 0; i < ARMOR_SLOTS.length; i++) {
                if (slotText[i] == null) continue;
                int colX = i * (colW + colGap);
                int tCol = cachedTextSync  ? slotBarColor[i] : 0xFFFFFFFF;
                int oCol = cachedTextOSync ? slotBarColor[i] : 0xFF000000;
                // Centering uses the font width times the same 0.75 text scale passed to drawText,
                // so the computed width matches the drawn width.
                int tX   = colX + colW / 2 - Math.round(mc.font.width(slotText[i]) * tScale * 0.75f / 2f);
                drawText(mc, slotText[i], tX, textY, tCol, oCol, tScale * 0.75f);
            }
        }

        pose.popPose();
    }

    // ── Config cache ──────────────────────────────────────────────────────────

    private void refreshConfigCache() {
        // Fast path: when nothing is dirty and every cached value equals the live config, the
        // method returns without touching derived state. Any single difference refreshes every
        // cached and derived field.
        if (!configDirty
                && cachedBarHeight    == ArmorHudConfig.barHeight
                && cachedBarWidth     == ArmorHudConfig.barWidth
                && cachedCorner       == ArmorHudConfig.cornerRadius
                && cachedGDark        == ArmorHudConfig.gradientDarkness
                && cachedBorder       == ArmorHudConfig.borderSize
                && cachedTextScale    == ArmorHudConfig.textScale
                && cachedIconScale    == ArmorHudConfig.iconScale
                && cachedFlickThresh  == ArmorHudConfig.flickerThreshold
                && cachedFlickColor   == ArmorHudConfig.flickerColor
                && cachedFlickFreqLo  == ArmorHudConfig.flickerFreqLow
                && cachedFlickFreqHi  == ArmorHudConfig.flickerFreqHigh
                && cachedGradDirOrd   == ArmorHudConfig.gradientDir.ordinal()
                && cachedFillDirOrd   == ArmorHudConfig.fillDir.ordinal()
                && cachedFmtOrd       == ArmorHudConfig.textFormat.ordinal()
                && cachedLayoutOrd    == ArmorHudConfig.hudLayout.ordinal()
                && cachedPosOrd       == ArmorHudConfig.position.ordinal()
                && cachedShowIcons    == ArmorHudConfig.showIcons
                && cachedTextOutline  == ArmorHudConfig.textOutline
                && cachedTextSync     == ArmorHudConfig.textSyncBarColor
                && cachedTextOSync    == ArmorHudConfig.textOutlineSyncBarColor
                && cachedFlickSmooth  == ArmorHudConfig.flickerSmooth
                && cachedFlickSpeedOrd == ArmorHudConfig.flickerSpeed.ordinal()
                && cachedFlickCondOrd  == ArmorHudConfig.flickerCondition.ordinal()
                && cachedRenderRate   == ArmorHudConfig.renderRate
                && cachedBorderColor  == ArmorHudConfig.borderColor
                && cachedAllColors    == ArmorHudConfig.allColorsMode
                && cachedBarGap       == ArmorHudConfig.barGap) return;

        cachedBarHeight    = ArmorHudConfig.barHeight;
        cachedBarWidth     = ArmorHudConfig.barWidth;
        cachedCorner       = ArmorHudConfig.cornerRadius;
        cachedGDark        = ArmorHudConfig.gradientDarkness;
        cachedBorder       = ArmorHudConfig.borderSize;
        cachedTextScale    = ArmorHudConfig.textScale;
        cachedIconScale    = ArmorHudConfig.iconScale;
        cachedFlickThresh  = ArmorHudConfig.flickerThreshold;
        cachedFlickColor   = ArmorHudConfig.flickerColor;
        cachedFlickFreqLo  = ArmorHudConfig.flickerFreqLow;
        cachedFlickFreqHi  = ArmorHudConfig.flickerFreqHigh;
        cachedGradDirOrd   = ArmorHudConfig.gradientDir.ordinal();
        cachedFillDirOrd   = ArmorHudConfig.fillDir.ordinal();
        cachedFmtOrd       = ArmorHudConfig.textFormat.ordinal();
        cachedLayoutOrd    = ArmorHudConfig.hudLayout.ordinal();
        cachedPosOrd       = ArmorHudConfig.position.ordinal();
        cachedShowIcons    = ArmorHudConfig.showIcons;
        cachedTextOutline  = ArmorHudConfig.textOutline;
        cachedTextSync     = ArmorHudConfig.textSyncBarColor;
        cachedTextOSync    = ArmorHudConfig.textOutlineSyncBarColor;
        cachedFlickSmooth  = ArmorHudConfig.flickerSmooth;
        cachedFlickSpeedOrd= ArmorHudConfig.flickerSpeed.ordinal();
        cachedFlickCondOrd = ArmorHudConfig.flickerCondition.ordinal();
        cachedRenderRate   = ArmorHudConfig.renderRate;
        cachedBorderColor  = ArmorHudConfig.borderColor;
        cachedAllColors    = ArmorHudConfig.allColorsMode;
        cachedBarGap       = ArmorHudConfig.barGap;

        // Compute derived fields
        c_borderColor = 0xFF000000 | (cachedBorderColor & 0xFFFFFF);
        // Whole border pixels. For borderSize 2.3 this is 2, leaving a 0.3 remainder.
        c_bPx         = (int) Math.floor(ArmorHudConfig.borderSize);
        float bFrac   = ArmorHudConfig.borderSize - c_bPx;
        c_hasFracBorder = bFrac > 0.01f;
        // The remainder becomes an alpha, for example (int)(0.5 * 255) = 127; remainders of 0.01
        // or less are treated as no fractional border.
        if (c_hasFracBorder)
            c_blendedFracColor = blendOnto(c_borderColor, (int)(bFrac * 255), BG_INNER);
        c_hasText    = ArmorHudConfig.textFormat != ArmorHudConfig.TextFormat.NONE;
        c_showIcons  = ArmorHudConfig.showIcons;
        // The drawn icon size is rounded to whole units and is zero when icons are off, so layout
        // math needs no separate branch.
        c_iconDrawSz = c_showIcons ? Math.round(ICON_SIZE * ArmorHudConfig.iconScale) : 0;
        c_iconGap    = c_showIcons ? VERT_ICON_GAP : 0;

        // Invalidate slot text so it rebuilds with new format
        for (int i = 0; i < ARMOR_SLOTS.length; i++) { slotText[i] = null; slotMax[i] = -1; }

        // With every slotMax now -1, the next refreshSlotCache call sees a mismatch in each slot
        // and rebuilds text, colors and flicker flags under the new settings.
        isTickFrame = true;
        configDirty = false;
    }

    // ── Slot cache ────────────────────────────────────────────────────────────

    private void refreshSlotCache(Minecraft mc) {
        ArmorHudConfig.TextFormat fmt = ArmorHudConfig.textFormat;

        for (int i = 0; i < ARMOR_SLOTS.length; i++) {
            ItemStack stack  = mc.player.getItemBySlot(ARMOR_SLOTS[i]);
            boolean empty      = stack.isEmpty();
            // An empty stack counts as non-damageable, so both cases take the same gray "---"
            // path.
            boolean damageable = !empty && stack.isDamageableItem();
            int max = damageable ? stack.getMaxDamage() : 0;
            // Remaining durability is max minus damage; for example, max 363 with damage 63 gives
            // 300.
            int dur = damageable ? max - stack.getDamageValue() : 0;

            // A slot whose four read values are unchanged keeps its previous colors, text and
            // flicker flag.
            if (slotEmpty[i] == empty
                    && slotDamageable[i] == damageable
                    && slotMax[i] == max
                    && slotDur[i] == dur) continue;

            slotEmpty[i] = empty; slotDamageable[i] = damageable;
            slotMax[i]   = max;   slotDur[i]        = dur;
            isTickFrame  = true;

            // Non-damageable slots draw a gray bar with 0 fill, never flicker, and always show
            // "---".
            if (!damageable) {
                slotPct[i] = 0; slotFr[i] = 0f;
                slotBarColor[i] = 0xFFAAAAAA;
                slotColorDark[i] = darken(0xFFAAAAAA, 1f - cachedGDark / 100f);
                slotFlickers[i] = false;
                slotText[i] = "---"; continue;
            }

            // A zero max counts as full. The percent is truncated, so 300/363 ≈ 0.826 gives 82.
            float fr = max > 0 ? (float) dur / max : 1f;
            int pct  = (int)(fr * 100);
            int col  = ArmorHudConfig.getBarColor(pct);
            slotPct[i]  = pct; slotFr[i] = fr; slotBarColor[i] = col;
            slotColorDark[i] = darken(col, 1f - cachedGDark / 100f);
            // BELOW needs pct strictly under the threshold and ABOVE strictly over it, so a
            // percent equal to the threshold never flickers.
            slotFlickers[i]  = cachedFlickThresh > 0
                    && ((ArmorHudConfig.flickerCondition == ArmorHudConfig.FlickerCondition.BELOW
                            && pct < cachedFlickThresh)
                     || (ArmorHudConfig.flickerCondition == ArmorHudConfig.FlickerCondition.ABOVE
                            && pct > cachedFlickThresh));
            // When text is off, slotText is left as it was, and the render passes skip text
            // entirely.
            if (c_hasText)
                slotText[i] = buildText(fmt, dur, max, pct);
        }
    }

    // ── Durability Bar ─────────────────────────────────────────────────────────

    private void drawBar(int x, int y, int w, int h, float ff,
                         int colorFull, int colorDark,
                         ArmorHudConfig.GradientDirection gDir,
                         ArmorHudConfig.FillDirection     fillDir,
                         float flickerFactor) {
        // The corner radius is clamped to half the smaller side; a radius of 10 on a 60×6 bar
        // becomes 3.
        int cr = Math.min(cachedCorner, Math.min(w / 2, h / 2));
        int bPx = c_bPx;
        int ix  = x + bPx;
        int iy  = y + bPx;
        int iw  = w - bPx * 2;
        int ih  = h - bPx * 2;

        // If the border leaves no interior, every row is painted in border color with the
        // rounded-corner inset applied.
        if (iw <= 0 || ih <= 0) {
            // Border fills the entire bar — solid border only
            for (int r = 0; r < h; r++) {
                int i = cornerInset(r, h, cr);
                int x0 = x + i, x1 = x + w - i;
                if (x0 < x1) g.fill(x0, y + r, x1, y + r + 1, c_borderColor);
            }
            return;
        }

        // The interior gets its own radius, clamped to its own smaller size, so inner and outer
        // curves can differ.
        int icr = Math.min(cachedCorner, Math.min(iw / 2, ih / 2));
        boolean vF = fillDir == ArmorHudConfig.FillDirection.TOP_TO_BOTTOM
                  || fillDir == ArmorHudConfig.FillDirection.BOTTOM_TO_TOP;

        // ── Per-bar calculations ──────────────────────────────────────────────
        int fa  = c_hasFracBorder ? 1 : 0;
        // When there is a fractional border, one column on each side is kept for the blended edge,
        // and cW is the width left for fill and background.
        int fX0 = ix + fa;
        int fX1 = ix + iw - fa;
        int cW  = Math.max(0, fX1 - fX0);

        // Horizontal fill bounds
        int fXS = fX0, fXE = fX0;
        if (!vF && cW > 0) {
            // Filled width is measured against the full interior and then reduced by the blended
            // column. For iw 58, ff 0.5 and fa 1: round(29) - 1 = 28, clamped to 0..cW.
            int rf = Math.max(0, Math.min(Math.round(ff * iw) - fa, cW));
            if (fillDir == ArmorHudConfig.FillDirection.LEFT_TO_RIGHT) { fXS = fX0;       fXE = fX0 + rf; }
            else                                                       { fXE = fX1;       fXS = fX1 - rf; }
        }

        // Vertical fill bounds — no fracBorder adjustment
        int fRS = 0, fRE = 0;
        if (vF) {
            // Vertical fill uses the full interior height with no fractional adjustment;
            // BOTTOM_TO_TOP fills rows ih - rf through ih - 1.
            int rf = Math.max(0, Math.min(Math.round(ff * ih), ih));
            if (fillDir == ArmorHudConfig.FillDirection.TOP_TO_BOTTOM) { fRS = 0;       fRE = rf; }
            else                                                       { fRS = ih - rf; fRE = ih; }
        }

        boolean isLines = gDir == ArmorHudConfig.GradientDirection.LINES;
        // Gradients apply only when the gradient axis matches the fill axis and all-colors mode is
        // off; a mismatch falls back to a solid fill.
        boolean hG = !vF && !cachedAllColors &&
                (gDir == ArmorHudConfig.GradientDirection.LEFT_TO_RIGHT
              || gDir == ArmorHudConfig.GradientDirection.RIGHT_TO_LEFT);
        boolean vG = vF && !cachedAllColors &&
                (gDir == ArmorHudConfig.GradientDirection.TOP_TO_BOTTOM
              || gDir == ArmorHudConfig.GradientDirection.BOTTOM_TO_TOP);

        // The filled span is split into hs roughly equal bands. Each band's color comes from its
        // center's position across the whole content width, so a partly filled bar shows only the
        // start of the gradient. Example: fX0 0, cW 40, sW 20 and hs 8 give band 0 spanning 0 to 2
        // with center 1, so tN is 0.025 and pos is 2.
        int sW = fXE - fXS, hs = 0;
        if (hG && sW > 0 && cW > 0) {
            hs = Math.min(GRAD_STEPS, sW);
            for (int s = 0; s < hs; s++) {
                hgx0[s] = fXS + (sW * s)       / hs;
                hgx1[s] = fXS + (sW * (s + 1)) / hs;
                float tN = (hgx0[s] + hgx1[s] - 2 * fX0) / 2f / cW;
                hgc[s] = gDir == ArmorHudConfig.GradientDirection.LEFT_TO_RIGHT
                        ? interp(colorDark, colorFull, 100, (int)(tN * 100))
                        : interp(colorFull, colorDark, 100, (int)(tN * 100));
            }
        }
        // Pre-compute anchor and direction flags for allColors and horizontal calculations
        boolean reverseH = fillDir == ArmorHudConfig.FillDirection.RIGHT_TO_LEFT;
        // All-colors blending starts from the fill's origin edge: the right edge when filling
        // right to left, otherwise the left edge.
        int allAnchorH = reverseH ? fX1 : fX0;
        boolean reverseV = fillDir == ArmorHudConfig.FillDirection.BOTTOM_TO_TOP;

        // ── Single-pass draw loop ─────────────────────────────────────────────
        for (int row = 0; row < h; row++) {
            int aY = y + row;
            // Outer horizontal inset for this row from the rounded corners; rows where the inset
            // meets in the middle are skipped.
            int oI = cornerInset(row, h, cr);
            int oX0 = x + oI, oX1 = x + w - oI;

            if (oX0 >= oX1) continue;

            int iRow = row - bPx;
            boolean inI = iRow >= 0 && iRow < ih;
            // Rows above or below the interior are pure border.
            if (!inI) { g.fill(oX0, aY, oX1, aY + 1, c_borderColor); continue; }

            int nI  = cornerInset(iRow, ih, icr);
            int nX0 = ix + nI, nX1 = ix + iw - nI;

            // Paints border between the outer and inner edges on each side, covering the border
            // width plus any difference between the outer and inner curves.
            if (oX0 < nX0) g.fill(oX0, aY, nX0, aY + 1, c_borderColor);
            if (nX1 < oX1) g.fill(nX1, aY, oX1, aY + 1, c_borderColor);

            int cX0 = nX0, cX1 = nX1;
            // The outermost interior column on each side takes the blended fractional color, and
            // the content span shrinks by one on each side.
            if (c_hasFracBorder && nX1 > nX0) {
                g.fill(nX0,   aY, nX0 + 1, aY + 1, c_blendedFracColor);
                g.fill(nX1-1, aY, nX1,     aY + 1, c_blendedFracColor);
                cX0 = nX0 + 1; cX1 = nX1 - 1;
            }
            if (cX0 >= cX1) continue;

            if (vF) {
                // A vertical fill paints each row either fully filled or fully background.
                boolean rF = iRow >= fRS && iRow < fRE;
                if (!rF) { g.fill(cX0, aY, cX1, aY + 1, BG_INNER); continue; }
                int rowColor;
                if (cachedAllColors) {
                    // Row percent counts from the fill origin: with ih 10 and BOTTOM_TO_TOP, row 9
                    // is 0% and row 0 is 90%.
                    float pct = reverseV ? (ih - 1 - iRow) / (float)ih * 100f
                                         : iRow / (float)ih * 100f;
                    rowColor = ArmorHudConfig.getBlendedColor(pct);
                    if (flickerFactor >= 0f) rowColor = ArmorHudConfig.blendFlicker(rowColor, flickerFactor);
                } else if (vG) {
                    // The row center is used as the gradient position: (2*iRow + 1) / (2*ih), so
                    // row 0 of 10 gives 0.05, which becomes pos 5.
                    float tN = (2 * iRow + 1) / 2f / ih;
                    rowColor = gDir == ArmorHudConfig.GradientDirection.TOP_TO_BOTTOM
                            ? interp(colorDark, colorFull, 100, (int)(tN * 100))
                            : interp(colorFull, colorDark, 100, (int)(tN * 100));
                } else {
                    rowColor = colorFull;
                }
                // Striped rows pair the row color with a darkened copy using the gradient-darkness
                // factor.
                if (isLines) fillLinedRow(cX0, cX1, aY, ix, rowColor, darken(rowColor, 1f - cachedGDark / 100f));
                else         g.fill(cX0, aY, cX1, aY + 1, rowColor);
            } else {
                // Horizontal fill — Bounding Box Intersection
                int rX0 = Math.max(fXS, cX0), rX1 = Math.min(fXE, cX1);

                if (cX0 < rX0) g.fill(cX0, aY, rX0, aY + 1, BG_INNER);

                if (rX0 < rX1) {
                    if (cachedAllColors) {
                        fillAllColorsRow(rX0, rX1, aY, reverseH, allAnchorH, cW, isLines, flickerFactor);
                    } else if (isLines) {
                        fillLinedRow(rX0, rX1, aY, ix, colorFull, colorDark);
                    } else if (hG && hs > 0) {
                        // Horizontal gradient with clipping against rounded corners
                        for (int s = 0; s < hs; s++) {
                            // Each precomputed band is clipped to this row's content span, because
                            // corner insets vary by row.
                            int dx0 = Math.max(hgx0[s], cX0), dx1 = Math.min(hgx1[s], cX1);
                            if (dx0 < dx1) g.fill(dx0, aY, dx1, aY + 1, hgc[s]);
                        }
                    } else {
                        // Clipped solid fill
                        g.fill(rX0, aY, rX1, aY + 1, colorFull);
                    }
                }

                if (rX1 < cX1) g.fill(rX1, aY, cX1, aY + 1, BG_INNER);
            }
        }
    }

    private int cornerInset(int r, int h, int cr) {
        // The corner inset shrinks by one per row toward the middle. With cr 3 and h 8, rows 0 to
        // 7 get insets 3, 2, 1, 0, 0, 1, 2, 3.
        if (cr <= 0) return 0; if (r < cr) return cr - r;
        if (r >= h - cr) return cr - (h - 1 - r); return 0;
    }

    // ── Stripe helpers ────────────────────────────────────────────────────────

    // Positive modulo with integer modulus
    private boolean isLineCol(int col, int origin) {
        // Java's % keeps the dividend's sign, so negative offsets are shifted up. Column 3 with
        // origin 5 gives -2, which becomes 1, so it is not a stripe.
        int m = (col - origin) % LINE_SPACING;
        if (m < 0) m += LINE_SPACING;
        return m < LINE_WIDTH;
    }

    // Batches consecutive columns of the same stripe pattern into a single g.fill() call.
    private void fillLinedRow(int x0, int x1, int y, int originX, int colorFull, int colorDark) {
        // Runs of columns with the same stripe state are merged. The loop continues to x1
        // inclusive so the last run is flushed when col reaches x1.
        if (x0 >= x1) return;
        int seg = x0;
        boolean curLine = isLineCol(x0, originX);
        for (int col = x0 + 1; col <= x1; col++) {
            boolean isLine = col < x1 && isLineCol(col, originX);
            if (col == x1 || isLine != curLine) {
                g.fill(seg, y, col, y + 1, curLine ? colorDark : colorFull);
                seg = col;
                curLine = isLine;
            }
        }
    }

    /**
     * Draw one pixel-row of a horizontal allColors bar with optional LINES interruption.
     * The color blend runs from the fill anchor towards the fill tip.
     */
    private void fillAllColorsRow(int x0, int x1, int y, boolean reverse, int anchor,
                                   int cW, boolean lines, float flickerFactor) {
        // Colors change per column here, so each column is filled separately.
        if (x0 >= x1 || cW <= 0) return;
        for (int col = x0; col < x1; col++) {
            // Percent is the distance from the anchor over the content width; with anchor 10, cW
            // 40 and column 30, the percent is 50.
            float pct = reverse ? (float)(anchor - col) / cW * 100f : (float)(col - anchor) / cW * 100f;
            int c = ArmorHudConfig.getBlendedColor(pct);
            // Stripes are measured from the fill anchor rather than the interior edge, and flicker
            // is blended last so it also tints the stripes.
            if (lines && isLineCol(col, anchor)) c = darken(c, 1f - cachedGDark / 100f);
            if (flickerFactor >= 0f) c = ArmorHudConfig.blendFlicker(c, flickerFactor);
            g.fill(col, y, col + 1, y + 1, c);
        }
    }

    // ── Text ──────────────────────────────────────────────────────────────────

    private void drawText(Minecraft mc, String text, int x, int y, int col, int outline, float scale) {
        // Text is scaled about its own top-left corner at (x, y).
        PoseStack p = g.pose();
        p.pushPose();
        p.translate(x, y, 0);
        p.scale(scale, scale, 1);
        // Outline: draw 8 offset copies first so main text lands on top
        if (cachedTextOutline) {
            // The outline is eight copies shifted by one unit in every direction except the
            // center, drawn before the main text so the main text covers them.
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    if (dx != 0 || dy != 0)
                        g.drawString(mc.font, text, dx, dy, outline, false);
        }
        g.drawString(mc.font, text, 0, 0, col, false);
        p.popPose();
    }

    private String buildText(ArmorHudConfig.TextFormat fmt, int dur, int max, int pct) {
        // FULL with dur 300, max 363 and pct 82 gives "300/363 (82%)".
        return switch (fmt) {
            case DURABILITY     -> istr(dur);
            case PERCENT        -> istr(pct) + "%";
            case DURABILITY_MAX -> istr(dur) + "/" + istr(max);
            case FULL           -> istr(dur) + "/" + istr(max) + " (" + istr(pct) + "%)";
            // Any format not listed, including NONE, gives an empty string.
            default             -> "";
        };
    }

    // ── Layout ────────────────────────────────────────────────────────────────

    private static final int BOTTOM_CENTER_Y = 37;

    private float offsetX(ArmorHudConfig.BarPosition pos, int sW, float sw) {
        return switch (pos) {
            case BOTTOM_RIGHT, TOP_RIGHT -> sW - PADDING_X - sw;
            // Centered horizontally using the scaled HUD width.
            case BOTTOM_CENTER           -> (sW - sw) / 2f;
            case CUSTOM                  -> ArmorHudConfig.customX;
            default                      -> PADDING_X;
        };
    }

    private float offsetY(ArmorHudConfig.BarPosition pos, int sH, float sh) {
        return switch (pos) {
            case TOP_RIGHT, TOP_LEFT -> PADDING_Y;
            // Bottom-center placement uses a fixed 37-unit margin from the bottom edge instead of
            // PADDING_Y.
            case BOTTOM_CENTER       -> sH - BOTTOM_CENTER_Y - sh;
            case CUSTOM              -> ArmorHudConfig.customY;
            // Bottom positions and any others not listed sit PADDING_Y above the bottom edge.
            default                  -> sH - PADDING_Y - sh;
        };
    }

    // ── Math ──────────────────────────────────────────────────────────────────

    private int blendOnto(int src, int alpha, int dst) {
        // Per-channel alpha blend onto an opaque background. With src 255, dst 30 and alpha 127:
        // 255*0.498 + 30*0.502 ≈ 142.
        float a = alpha / 255f;
        return 0xFF000000
                | (Math.round(((src >> 16) & 0xFF) * a + ((dst >> 16) & 0xFF) * (1 - a)) << 16)
                | (Math.round(((src >> 8)  & 0xFF) * a + ((dst >> 8)  & 0xFF) * (1 - a)) << 8)
                |  Math.round(( src        & 0xFF) * a + ( dst        & 0xFF) * (1 - a));
    }

    private int interp(int cA, int cB, int total, int pos) {
        // Equal endpoints or a degenerate total return cA. t is pos/(total-1) clamped to 0..1, so
        // with total 100, pos 99 gives exactly cB.
        if (total <= 1 || cA == cB) return cA;
        float t = Math.max(0, Math.min(1, (float) pos / (total - 1)));
        return 0xFF000000
                | (lerp((cA>>16)&0xFF,(cB>>16)&0xFF,t) << 16)
                | (lerp((cA>>8) &0xFF,(cB>>8)&0xFF, t) << 8)
                |  lerp( cA     &0xFF, cB     &0xFF, t);
    }

    /**
     * Rounds to the nearest integer channel value.
     */
    private int lerp(int a, int b, float t) { return Math.round(a + (b - a) * t); }
    /**
     * Scales each channel and truncates it, clamps to 255 for factors above 1, and forces alpha
     * opaque; channel 128 at 0.6 becomes 76.
     */
    private int darken(int argb, float f) {
        return 0xFF000000
                | (Math.min(255, (int)(((argb>>16)&0xFF) * f)) << 16)
                | (Math.min(255, (int)(((argb>>8) &0xFF) * f)) << 8)
                |  Math.min(255, (int)(( argb     &0xFF) * f));
    }
}
