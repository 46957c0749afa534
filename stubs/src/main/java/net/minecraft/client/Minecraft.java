// Stand-in for Minecraft (client): net.minecraft.client.Minecraft, only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import host.Log;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;

/**
 * The one client: the host fills the level, player and connection through {@link #join}; the
 * Mojang-named fields (player, screen, font, options) mirror the SRG ones.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** font, gameRenderer, options */
    public final Font f_91062_ = new Font();
    public final Font font = f_91062_;
    public final GameRenderer f_91063_ = new GameRenderer();
    public final Options f_91066_ = new Options();
    public final Options options = f_91066_;
    /** level, player, screen */
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public LocalPlayer player;
    public Screen f_91080_;
    public Screen screen;

    private final Window window = new Window(1920, 1080, 2.0);
    private final SoundManager soundManager = new SoundManager();
    private final SkinManager skinManager = new SkinManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ModelManager modelManager = new ModelManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final EntityModelSet entityModels = new EntityModelSet();
    private ClientPacketListener connection;
    private Entity cameraEntity;

    private Minecraft() {
        entityRenderDispatcher.f_114358_ = f_91063_.m_109153_();
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    /** Host: the client joins (or, with nulls, leaves) a level as a player over a connection. */
    public void join(ClientLevel level, LocalPlayer player, ClientPacketListener connection) {
        this.f_91073_ = level;
        this.f_91074_ = player;
        this.player = player;
        this.connection = connection;
        this.cameraEntity = player;
    }

    /** setScreen: the old screen goes, the new one is sized to the window and initialised */
    public void m_91152_(Screen newScreen) {
        f_91080_ = newScreen;
        screen = newScreen;
        if (newScreen != null) {
            newScreen.m_6575_(this, window.m_85445_(), window.m_85446_());
            Log.line("screen", newScreen.getClass().getSimpleName() + " \"" + newScreen.m_96636_().getString() + "\"");
        } else {
            Log.line("screen", "closed");
        }
    }

    /** isPaused: single player with a pausing screen open */
    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_();
    }

    public Window getWindow() {
        return window;
    }

    /** getCameraEntity */
    public Entity m_91288_() {
        return cameraEntity;
    }

    /** getConnection */
    public ClientPacketListener m_91403_() {
        return connection;
    }

    /** getSoundManager */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** getSkinManager */
    public SkinManager m_91109_() {
        return skinManager;
    }

    /** renderBuffers */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getBlockRenderer */
    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** getItemRenderer */
    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    /** getModelManager */
    /** getResourceManager */
    public net.minecraft.server.packs.resources.ResourceManager m_91098_() {
        return net.minecraft.server.packs.resources.ResourceManager.CLASS_PATH;
    }

    public ModelManager m_91304_() {
        return modelManager;
    }

    /** getEntityModels */
    public EntityModelSet m_167973_() {
        return entityModels;
    }

    /** Host: the context renderers are built with. */
    public EntityRendererProvider.Context rendererContext() {
        return new EntityRendererProvider.Context(entityRenderDispatcher, itemRenderer, blockRenderer, itemInHandRenderer,
                entityModels, f_91062_);
    }
}
