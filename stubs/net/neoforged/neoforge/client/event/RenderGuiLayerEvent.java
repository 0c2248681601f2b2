// Stand-in for NeoForge's RenderGuiLayerEvent: Pre is posted before the game draws a GUI layer.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public abstract class RenderGuiLayerEvent extends Event {
    private final ResourceLocation name;
    private final GuiGraphics guiGraphics;

    protected RenderGuiLayerEvent(ResourceLocation name, GuiGraphics guiGraphics) {
        this.name = name;
        this.guiGraphics = guiGraphics;
    }

    public ResourceLocation getName() { return name; }

    public GuiGraphics getGuiGraphics() { return guiGraphics; }

    /**
     * NeoForge's Pre can be cancelled to skip the layer; this one has no cancel.
     */
    public static class Pre extends RenderGuiLayerEvent {
        public Pre(ResourceLocation name, GuiGraphics guiGraphics) { super(name, guiGraphics); }
    }
}
