// Host launcher (stand-in for the Forge loader and the Minecraft client/server, not any outside API): loads the mod
// the way Forge would, starts a flat world with the op player Dev, and plays typed commands, one a line.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.logging.log4j.core.config.Configurator;
import org.lwjgl.glfw.GLFW;

import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public final class Host {
    public static final String MOD_ID = "aylelrpgspells";

    public final MinecraftServer server;
    public final ServerLevel level;
    public final Minecraft mc = Minecraft.m_91087_();
    public ServerPlayer player;
    private final Commands commands = new Commands();
    private final Path worldDir;
    private int mouseX, mouseY;

    /** Starts Forge's part, the server and the client, then logs Dev in. */
    public Host(boolean leveling, Path worldDir) throws Exception {
        Configurator.setRootLevel(org.apache.logging.log4j.Level.INFO);
        this.worldDir = worldDir;
        // Forge finds the loaded mods in the mod files on the path; here the list is fixed, with
        // aylelrpgleveling added only when the flag asks for it.
        ModList.LOADED.addAll(List.of(MOD_ID, "geckolib", "playeranimator"));
        if (leveling) ModList.LOADED.add("aylelrpgleveling");
        FMLEnvironment.dist = Dist.CLIENT;
        // The game's bootstrap initializes these vanilla holder classes before any mod loads; here
        // Class.forName does that step.
        for (String vanilla : List.of("world.item.Items", "world.level.block.Blocks", "world.entity.EntityType",
                "world.effect.MobEffects", "sounds.SoundEvents", "core.particles.ParticleTypes")) {
            Class.forName("net.minecraft." + vanilla);
        }
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Forge: construct the @Mod class, then register the @Mod.EventBusSubscriber classes of this dist.
        List<Class<?>> classes = modClasses();
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(Mod.class)) c.getConstructor().newInstance();
        }
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(MOD_ID))
                    && Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) {
                sub.bus().bus().get().register(c);
            }
        }
        for (ForgeRegistry<?> registry : ForgeRegistry.all()) modBus.post(new RegisterEvent(registry));
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new EntityAttributeCreationEvent(DefaultAttributes.forgeSuppliers()));
        // Forge dispatches the common and client setup events to mods on worker threads; here each
        // runs on the calling thread, right after the events posted before it.
        modBus.post(new FMLCommonSetupEvent());

        // Client setup: key mappings, model layers, renderers and their layers, particles, models.
        List<KeyMapping> keys = new ArrayList<>();
        modBus.post(new RegisterKeyMappingsEvent(keys));
        EntityRenderersEvent.RegisterLayerDefinitions layers = new EntityRenderersEvent.RegisterLayerDefinitions();
        modBus.post(layers);
        layers.layers.forEach((location, definition) -> mc.m_167973_().roots.put(location, definition.get()));
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(renderers);
        EntityRendererProvider.Context context = mc.rendererContext();
        renderers.renderers.forEach((type, provider) -> mc.m_91290_().renderers.put(type, provider.m_174009_(context)));
        // The game's two player skins get their renderers before the layers are added to them.
        mc.m_91290_().playerRenderers.put("default", new net.minecraft.client.renderer.entity.player.PlayerRenderer(context, false));
        mc.m_91290_().playerRenderers.put("slim", new net.minecraft.client.renderer.entity.player.PlayerRenderer(context, true));
        modBus.post(new EntityRenderersEvent.AddLayers(mc.m_91290_().renderers, mc.m_91290_().playerRenderers, context));
        modBus.post(new RegisterParticleProvidersEvent());
        modBus.post(new ModelEvent.RegisterAdditional(new HashSet<>()));
        modBus.post(new FMLClientSetupEvent());

        // The integrated server.
        server = new MinecraftServer(worldDir);
        level = server.m_129783_();
        // The client's level is handed each new server entity directly; in the game the client
        // learns of it only from a spawn packet.
        level.tracker = e -> { if (mc.f_91073_ != null) mc.f_91073_.track(e); };
        // Forge posts ServerStartingEvent between these two; it is never posted here, so a handler
        // for it never runs.
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));

        Log.line("host", "loaded " + MOD_ID + (leveling ? " with aylelrpgleveling" : "") + ": "
                + count(ForgeRegistries.ITEMS.getKeys()) + " items, " + count(ForgeRegistries.ENTITY_TYPES.getKeys()) + " entities, "
                + count(ForgeRegistries.MOB_EFFECTS.getKeys()) + " effects, " + SpellRegistry.getAll().size() + " spells, "
                + ModNetwork.CHANNEL.size() + " packets, " + keys.size() + " key mappings");
        login("Dev");
    }

    private static long count(Iterable<ResourceLocation> keys) {
        long n = 0;
        for (ResourceLocation key : keys) if (key.m_135827_().equals(MOD_ID)) n++;
        return n;
    }

    /** The mod's classes, found on the class path by its mods.toml as Forge scans the mod file. */
    private static List<Class<?>> modClasses() throws Exception {
        URL toml = Host.class.getClassLoader().getResource("META-INF/mods.toml");
        Path root = Path.of(toml.toURI()).getParent().getParent();
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root.resolve("com/calnotia/aylelrpgspells"))) {
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                String name = root.relativize(f).toString();
                if (!name.endsWith(".class")) continue;
                // Forge reads the annotations from the class bytes without loading the classes;
                // here each class is loaded, though not initialized (false), so its static
                // initializers wait for its first use.
                out.add(Class.forName(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'), false,
                        Host.class.getClassLoader()));
            }
        }
        return out;
    }

    // ---- players ----

    private Path playerFile(UUID id) {
        return worldDir.resolve("playerdata").resolve(id + ".dat");
    }

    public void login(String name) throws Exception {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer p = new ServerPlayer(server, level, profile);
        Path file = playerFile(profile.getId());
        if (Files.exists(file)) p.m_20258_(NbtIo.m_128937_(file.toFile()));
        join(p, null);
        server.m_6846_().m_5749_(profile);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
    }

    /** Puts the server player in the world and gives the client its own copy (same name and id). */
    private void join(ServerPlayer p, LocalPlayer previous) {
        new ServerGamePacketListenerImpl(server, new Connection(), p);
        server.m_6846_().add(p);
        level.m_7967_(p);
        player = p;
        NetworkHooks.connectedPlayer = p;
        ClientLevel clientLevel = previous != null ? mc.f_91073_ : new ClientLevel();
        clientLevel.shows(level);
        LocalPlayer local = new LocalPlayer(clientLevel, p.m_36316_());
        local.m_20234_(p.m_19879_());
        local.m_20084_(p.m_20148_());
        mc.join(clientLevel, local, new ClientPacketListener());
        if (previous == null) for (Entity e : level.entityList()) clientLevel.track(e);
        syncLocal();
        MinecraftForge.EVENT_BUS.post(previous != null ? new ClientPlayerNetworkEvent.Clone(previous, local)
                : new ClientPlayerNetworkEvent.LoggingIn(local));
    }

    /** Logs a second player in at the point (a target for player-only spells); it has no client, Dev stays the one played. */
    public ServerPlayer joinOther(String name, Vec3 at) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer p = new ServerPlayer(server, level, profile);
        new ServerGamePacketListenerImpl(server, new Connection(), p);
        server.m_6846_().add(p);
        p.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        level.m_7967_(p);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        return p;
    }

    public void logout() throws Exception {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        Files.createDirectories(playerFile(player.m_20148_()).getParent());
        NbtIo.m_128944_(player.m_20240_(new CompoundTag()), playerFile(player.m_20148_()).toFile());
        server.m_6846_().m_11286_(player);
        player.m_142687_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        NetworkHooks.connectedPlayer = null;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.f_91074_));
        mc.m_91152_(null);
        mc.join(null, null, null);
    }

    /** Dies if alive, then comes back as a new player object, as the game does. */
    public void respawn() {
        ServerPlayer old = player;
        if (old.m_6084_()) old.m_6074_();
        server.m_6846_().m_11286_(old);
        old.m_142687_(Entity.RemovalReason.DISCARDED);
        ServerPlayer p = new ServerPlayer(server, level, old.m_36316_());
        p.m_20234_(old.m_19879_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(p, old, true));
        mc.m_91152_(null);
        join(p, mc.f_91074_);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p, false));
    }

    /** The client's copy follows the server player's place and facing. */
    private void syncLocal() {
        LocalPlayer local = mc.f_91074_;
        if (local == null) return;
        local.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        local.m_146922_(player.m_146908_());
        local.m_146926_(player.m_146909_());
        local.m_21153_(player.m_21223_());
        // The inventory too, as the game's slot updates keep the client's copy (main slots and the selected one).
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            local.m_150109_().f_35974_.set(i, player.m_150109_().f_35974_.get(i).m_41777_());
        }
        local.m_150109_().f_35977_ = player.m_150109_().f_35977_;
    }

    // ---- time ----

    public void tick(int n) {
        // Server and client tick in lockstep, one client tick right after each server tick and
        // with no wait between; in the game each side runs on its own thread at its own pace and
        // sees the other only through packets.
        for (int i = 0; i < n; i++) {
            // The haveTime supplier always answers true; in the game it reports whether time is
            // left in the tick's budget.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, server));
            server.m_5703_(() -> true);
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, server));
            clientTick(true);
        }
    }

    /** The client's tick; with the world (after a server tick) its copies of the entities follow the server's and tick. */
    private void clientTick(boolean world) {
        syncLocal();
        Vec3 at = player.m_20182_();
        if (world && mc.f_91073_ != null) mc.f_91073_.follow();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
        if (world && mc.f_91073_ != null) mc.f_91073_.tickEntities();
        // The server player takes the local player's new place, as the game's movement packets report it; a move the server made meanwhile wins.
        if (world && mc.f_91074_ != null && player.m_20182_().equals(at)) player.m_6034_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    // ---- commands ----

    /** Runs one typed line; what happens is logged. */
    public void exec(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            commands.m_230957_(new CommandSourceStack(server, player, 4), line);
            return;
        }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "give" -> give(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1, named(a.length > 3 ? a[3] : null));
            case "use" -> use(named(a.length > 1 ? a[1] : null));
            case "useon" -> useOn(blockPos(a, 1));
            case "place" -> place(a[1], blockPos(a, 2), blockPos(a, a.length > 7 ? 5 : 2));
            case "put" -> put(blockPos(a, 1), a[4], a.length > 5 ? Integer.parseInt(a[5]) : 1);
            case "open" -> open(blockPos(a, 1), named(a.length > 4 ? a[4] : null));
            case "take" -> take(Integer.parseInt(a[1]), named(a.length > 2 ? a[2] : null));
            case "close" -> close(named(a.length > 1 ? a[1] : null));
            case "summon" -> summon(a[1], a.length > 4 ? vec(a, 2) : player.m_20182_().m_82520_(0, 0, 3));
            case "interact" -> interact(entity(a[1]));
            case "look" -> look(vec(a, 1));
            case "key" -> key(a[1], a.length > 2 ? a[2] : "");
            case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "screen" -> frame(true);
            case "click" -> click(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            case "drag" -> drag(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
            case "esc" -> { if (mc.f_91080_ != null) mc.f_91080_.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0); }
            case "loot" -> lootChest();
            case "kill" -> entity(a[1]).m_6074_();
            case "respawn" -> respawn();
            case "relog" -> { logout(); login(player.m_36316_().getName()); }
            case "status" -> status();
            case "join" -> joinOther(a[1], a.length > 4 ? vec(a, 2) : player.m_20182_().m_82520_(0, 0, 3));
            case "grimoire" -> grimoire(a.length > 1 ? a[1] : null);
            case "class" -> com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.setActiveClass(player, a[1].equals("none") ? null : a[1]);
            case "companion" -> companion(a);
            default -> Log.line("host", "unknown command: " + a[0]);
        }
    }

    private static Vec3 vec(String[] a, int from) {
        return new Vec3(Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]), Double.parseDouble(a[from + 2]));
    }

    private static BlockPos blockPos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    /** The player of that name (Dev or a joined one); Dev when no name is given. */
    private ServerPlayer named(String name) {
        ServerPlayer p = name == null ? player : server.m_6846_().m_11255_(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private static ResourceLocation id(String name) {
        return ResourceLocation.m_135820_(name.contains(":") ? name : MOD_ID + ":" + name);
    }

    private Entity entity(String id) {
        Entity e = level.m_6815_(Integer.parseInt(id.replace("#", "")));
        if (e == null) throw new IllegalArgumentException("no entity #" + id);
        return e;
    }

    private static Item item(String name) {
        Item item = ForgeRegistries.ITEMS.getValue(id(name));
        if (item == null) item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", name));
        if (item == null) throw new IllegalArgumentException("no item " + name);
        return item;
    }

    private void give(String name, int count, ServerPlayer p) {
        Item item = item(name);
        ItemStack held = p.m_21120_(InteractionHand.MAIN_HAND);
        if (!held.m_41619_()) p.m_150109_().m_36054_(held);
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item, count));
        Log.line("item", p.m_36316_().getName() + " holds " + p.m_21120_(InteractionHand.MAIN_HAND));
    }

    private void use(ServerPlayer p) {
        Item item = p.m_21120_(InteractionHand.MAIN_HAND).m_41720_();
        // The item's use is called directly, so no PlayerInteractEvent.RightClickItem is posted
        // first, as the game's use path does.
        InteractionResultHolder<ItemStack> result = item.m_7203_(level, p, InteractionHand.MAIN_HAND);
        p.m_21008_(InteractionHand.MAIN_HAND, result.m_19095_());
        Log.line("item", "use " + item + ": " + result.m_19089_() + ", " + p.m_36316_().getName() + " holds " + result.m_19095_());
    }

    /** Sets the block (by id) at every place of the box between the two corners. */
    private void place(String name, BlockPos from, BlockPos to) {
        Block block = ForgeRegistries.BLOCKS.getValue(id(name));
        if (block == null) block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("minecraft", name));
        if (block == null) throw new IllegalArgumentException("no block " + name);
        int n = 0;
        for (int x = Math.min(from.m_123341_(), to.m_123341_()); x <= Math.max(from.m_123341_(), to.m_123341_()); x++) {
            for (int y = Math.min(from.m_123342_(), to.m_123342_()); y <= Math.max(from.m_123342_(), to.m_123342_()); y++) {
                for (int z = Math.min(from.m_123343_(), to.m_123343_()); z <= Math.max(from.m_123343_(), to.m_123343_()); z++) {
                    if (level.m_46597_(new BlockPos(x, y, z), block.m_49966_())) n++;
                }
            }
        }
        Log.line("block", n + " " + ForgeRegistries.BLOCKS.getKey(block) + " placed from " + from + " to " + to);
    }

    /** Puts n of the item in the first empty slot of the container block (chest, barrel) there. */
    private void put(BlockPos pos, String name, int count) {
        if (!(level.m_7702_(pos) instanceof Container box)) throw new IllegalArgumentException("no container at " + pos);
        for (int i = 0; i < box.m_6643_(); i++) {
            if (!box.m_8020_(i).m_41619_()) continue;
            box.m_6836_(i, new ItemStack(item(name), count));
            Log.line("container", pos + " slot " + i + ": " + box.m_8020_(i));
            return;
        }
    }

    /** Right-clicks the container block as the player (the click event first, as the game posts it), which opens its menu. */
    private void open(BlockPos pos, ServerPlayer p) {
        BlockHitResult hit = new BlockHitResult(Vec3.m_82539_(pos).m_82520_(0, 0.5, 0), Direction.UP, pos, false);
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos, hit))) return;
        // The block's own use is skipped: the menu opens on any container block entity, even where
        // the game would refuse, such as a chest under a solid block.
        if (!(level.m_7702_(pos) instanceof Container box)) throw new IllegalArgumentException("no container at " + pos);
        if (p.f_36096_ != p.f_36095_) p.m_6915_();
        p.f_36096_ = new ChestMenu(1, box, pos);
        List<String> slots = new ArrayList<>();
        for (int i = 0; i < box.m_6643_(); i++) if (!box.m_8020_(i).m_41619_()) slots.add("slot " + i + ": " + box.m_8020_(i));
        Log.line("container", p.m_36316_().getName() + " opened " + pos + " " + slots);
    }

    /** Shift-clicks a slot of the open menu: its stack goes into the player's inventory. */
    private void take(int slot, ServerPlayer p) {
        Log.line("container", p.m_36316_().getName() + " took " + p.f_36096_.m_7648_(p, slot) + " from slot " + slot);
    }

    private void close(ServerPlayer p) {
        p.m_6915_();
        Log.line("container", p.m_36316_().getName() + " closed the menu");
    }

    private void useOn(BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.m_82539_(pos).m_82520_(0, 0.5, 0), Direction.UP, pos, false);
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit))) return;
        // After the click event only the held item's use-on runs; the game first gives the clicked
        // block its own use and falls back to the item only when the block does not act.
        Item item = player.m_21120_(InteractionHand.MAIN_HAND).m_41720_();
        Log.line("item", "use " + item + " on " + pos + ": " + item.m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)));
    }

    private void summon(String name, Vec3 at) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id(name));
        if (type == null) type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", name));
        if (type == null) throw new IllegalArgumentException("no entity type " + name);
        // The entity is only created and placed: the game's summon also calls finalizeSpawn on a
        // mob, which can give it equipment or variants.
        Entity e = type.m_20615_(level);
        e.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        level.m_7967_(e);
    }

    private void interact(Entity e) {
        if (e instanceof Mob mob) Log.line("host", "interact #" + e.m_19879_() + ": " + mob.m_6096_(player, InteractionHand.MAIN_HAND));
    }

    private void look(Vec3 at) {
        Vec3 d = at.m_82546_(player.m_146892_());
        float yaw = (float) (Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        player.m_146922_(yaw);
        player.m_146926_(pitch);
        player.m_5616_(yaw);
        syncLocal();
    }

    /** Presses a key mapping (by name, the end of its name, or its key letter); "hold" keeps it down, "release" lets go. */
    private void key(String name, String mode) {
        KeyMapping key = KeyMapping.BY_NAME.get(name);
        for (KeyMapping k : KeyMapping.BY_NAME.values()) {
            if (key == null && (k.toString().endsWith("." + name)
                    || name.length() == 1 && k.keyCode() == Character.toUpperCase(name.charAt(0)))) key = k;
        }
        if (key == null) throw new IllegalArgumentException("no key mapping " + name);
        if (mode.equals("release")) {
            key.m_7249_(false);
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key.keyCode(), 0, GLFW.GLFW_RELEASE, 0));
        } else {
            // The mapping is pressed even while a screen is open; in the game an open screen takes
            // the key and the mappings are left up.
            key.click();
            key.m_7249_(true);
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key.keyCode(), 0, GLFW.GLFW_PRESS, 0));
            if (mc.f_91080_ != null) mc.f_91080_.m_7933_(key.keyCode(), 0, 0);
        }
        clientTick(false);
        if (mode.isEmpty()) key.m_7249_(false);
    }

    /** Draws a frame: the world's entities through their renderers, the HUD, then the open screen; prints what was drawn. */
    public List<GuiGraphics.Drawn> frame(boolean print) {
        PoseStack pose = new PoseStack();
        for (Entity e : mc.f_91073_.entityList()) {
            @SuppressWarnings("unchecked")
            EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) mc.m_91290_().m_114382_(e);
            // Every entity of the client level is drawn, with no frustum or distance culling as
            // the game does.
            if (renderer != null) renderer.m_7392_(e, e.m_146908_(), 1.0F, pose, mc.m_91269_().m_110104_(), 15728880);
        }
        // The world's last stage, where the mod draws its effects, seen from the camera at the player's eyes.
        net.minecraft.client.Camera camera = mc.f_91063_.m_109153_();
        camera.m_90575_(mc.f_91073_, mc.m_91288_(), false, false, 1.0F);
        // Field of view and aspect are fixed; the game takes them from its options and the window
        // size.
        org.joml.Matrix4f projection = new org.joml.Matrix4f().perspective((float) Math.toRadians(70), 16F / 9F, 0.05F, 256F);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderLevelStageEvent(
                net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_PARTICLES, null, new PoseStack(), projection,
                0, 1.0F, camera, new net.minecraft.client.renderer.culling.Frustum(new org.joml.Matrix4f(), projection)));
        GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        com.mojang.blaze3d.vertex.BufferUploader.DRAWN.clear();
        // Only the hotbar's Post overlay event is posted; the game posts Pre and Post for each
        // overlay in turn.
        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(mc.getWindow(), g, 1.0F, VanillaGuiOverlay.HOTBAR.type()));
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(mc.getWindow(), g, 1.0F));
        if (mc.f_91080_ != null) {
            if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(mc.f_91080_, g, mouseX, mouseY, 1.0F))) {
                mc.f_91080_.m_88315_(g, mouseX, mouseY, 1.0F);
                MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(mc.f_91080_, g, mouseX, mouseY, 1.0F));
            }
        }
        if (!print) return g.drawn;
        Log.line("screen", "HUD" + (mc.f_91080_ != null ? " and " + mc.f_91080_.getClass().getSimpleName() : "") + ", " + g.drawn.size() + " drawn");
        for (GuiGraphics.Drawn d : g.drawn) Log.line("draw", d.toString());
        for (var b : com.mojang.blaze3d.vertex.BufferUploader.DRAWN) Log.line("draw", "shape " + b.mode() + ", " + b.vertexCount() + " vertices");
        return g.drawn;
    }

    /** Mouse input comes between frames, so a frame is drawn first (the screens lay out their parts while drawing). */
    private void click(int x, int y) {
        mouseX = x;
        mouseY = y;
        if (mc.f_91080_ == null) return;
        frame(false);
        SimpleChannel.deliverAfter(() -> {
            mc.f_91080_.m_6375_(x, y, 0);
            if (mc.f_91080_ != null) mc.f_91080_.m_6348_(x, y, 0);
        });
    }

    private void drag(int x1, int y1, int x2, int y2) {
        if (mc.f_91080_ == null) return;
        frame(false);
        SimpleChannel.deliverAfter(() -> {
            mc.f_91080_.m_6375_(x1, y1, 0);
            mc.f_91080_.m_7979_(x2, y2, 0, x2 - x1, y2 - y1);
            mc.f_91080_.m_6348_(x2, y2, 0);
        });
        mouseX = x2;
        mouseY = y2;
    }

    /** Rolls an empty dungeon chest's loot beside the player and runs the global loot modifiers on it. */
    private void lootChest() {
        LootContext ctx = new LootContext(new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81460_, player.m_20182_()).create(), level.m_213780_());
        ctx.setQueriedLootTableId(new ResourceLocation("minecraft", "chests/simple_dungeon"));
        ObjectArrayList<ItemStack> loot = ForgeHooks.modifyLoot(new ObjectArrayList<>(), ctx);
        Log.line("loot", "chest: " + loot);
    }

    /** With aylelrpgleveling: opens its class grimoire on a tab another mod registered (by id, else the first). */
    private void grimoire(String tabId) {
        for (com.calnotia.aylelrpgleveling.api.IGrimoirePage tab : com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.getGrimoireTabs()) {
            if (tabId != null && !tab.getTabId().equals(tabId)) continue;
            mc.m_91152_(new com.calnotia.aylelrpgleveling.client.GrimoireScreen(tab));
            return;
        }
        Log.line("host", "no grimoire tab" + (tabId != null ? " " + tabId : ""));
    }

    /**
     * With aylelrpgleveling: does what that mod would, posting one of its events (with Dev as the player) or calling
     * back what the mod handed it, and prints what comes back.
     */
    private void companion(String[] a) {
        switch (a[1]) {
            case "dodge" -> MinecraftForge.EVENT_BUS.post(new com.calnotia.aylelrpgleveling.api.event.CalnotiaPlayerDodgedAttackEvent(
                    player, a.length > 2 ? (LivingEntity) entity(a[2]) : null));
            case "frozen-end" -> MinecraftForge.EVENT_BUS.post(new com.calnotia.aylelrpgleveling.api.event.CalnotiaFrozenEndedEvent(
                    (LivingEntity) entity(a[2])));
            case "shadow-strike" -> MinecraftForge.EVENT_BUS.post(new com.calnotia.aylelrpgleveling.api.event.CalnotiaAssassinShadowDoubleStrikeEvent(
                    player, (LivingEntity) entity(a[2])));
            case "npccast" -> {
                // npccast <caster> <spell> <execute|demo> <range> [<target>]: from the caster's eyes, along its look.
                LivingEntity caster = (LivingEntity) entity(a[2]);
                var event = new com.calnotia.aylelrpgleveling.api.event.CalnotiaNpcSpellCastEvent(caster, a[3],
                        com.calnotia.aylelrpgleveling.api.event.CalnotiaNpcSpellCastEvent.Mode.valueOf(a[4].toUpperCase(Locale.ROOT)),
                        caster.m_146892_(), caster.m_20154_(), Double.parseDouble(a[5]), a.length > 6 ? (LivingEntity) entity(a[6]) : null);
                MinecraftForge.EVENT_BUS.post(event);
                Log.line("companion", "npc cast " + a[3] + " by #" + caster.m_19879_() + (event.isHandled() ? ": handled" : ": not handled"));
            }
            case "cooldown" -> {
                MinecraftForge.EVENT_BUS.post(new com.calnotia.aylelrpgleveling.api.event.CalnotiaSpellCooldownReductionRequestEvent(
                        player, Double.parseDouble(a[2])));
                var data = player.getCapability(com.calnotia.aylelrpgspells.capability.PlayerSpellCapability.SPELL_DATA).orElse(null);
                data.getCooldowns().forEach((spell, expiry) -> Log.line("companion", "cooldown " + spell + ": "
                        + Math.max(0, expiry - level.m_46467_()) + " ticks left"));
            }
            case "fear" -> {
                // Client side, on the local player: remaining fear ticks (0 when it ends); then its fear animation layer.
                MinecraftForge.EVENT_BUS.post(new com.calnotia.aylelrpgleveling.api.event.CalnotiaFearStateClientEvent(
                        mc.f_91074_, Integer.parseInt(a[2])));
                var layer = (dev.kosmx.playerAnim.api.layered.ModifierLayer<?>) dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess
                        .getPlayerAssociatedData(mc.f_91074_).get(id("fear"));
                Log.line("companion", "fear layer plays " + (layer != null && layer.getAnimation()
                        instanceof dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer p ? p.getData() : "nothing"));
            }
            case "party", "restore" -> {
                if (a[1].equals("restore")) com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.restoreCompanionResources(entity(a[2]), Double.parseDouble(a[3]));
                for (var c : com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.getPartyCompanions(player)) {
                    Log.line("companion", String.format(Locale.ROOT, "party #%d %s level %d, mana %.1f/%.1f",
                            c.entity().m_19879_(), c.typeKey(), c.level(), c.mana(), c.maxMana()));
                }
            }
            case "letters" -> Log.line("companion", "letter cards " + a[2] + " " + a[3] + ": "
                    + com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.getNotorietyLetterCardOptions(a[2], a[3]));
            case "timers" -> com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.getHudTimerEffects().forEach((effect, icon) ->
                    Log.line("companion", "HUD timer " + ForgeRegistries.MOB_EFFECTS.getKey(effect.get()) + ", icon " + icon.get()));
            default -> Log.line("host", "unknown companion action: " + a[1]);
        }
    }

    private void status() {
        Log.line("status", String.format(Locale.ROOT, "Dev #%d at %.1f %.1f %.1f, health %.1f/%.1f, food %d, holds %s",
                player.m_19879_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_21223_(), player.m_21233_(),
                player.m_36324_().m_38702_(), player.m_21120_(InteractionHand.MAIN_HAND)));
        if (ModList.get().isLoaded("aylelrpgleveling")) {
            Log.line("status", String.format(Locale.ROOT, "leveling: mana %.1f/%.1f, endurance %.1f/%.1f, class %s",
                    com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.getPlayerCurrentMana(player),
                    com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.getPlayerMaxMana(player),
                    com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.getPlayerCurrentEndurance(player),
                    com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.getPlayerMaxEndurance(player),
                    com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI.getActiveClassId(player)));
        }
        player.m_21220_().forEach(effect -> Log.line("status", "effect " + effect));
        for (Entity e : level.m_6249_(player, new AABB(player.m_20183_()).m_82400_(32), x -> true)) {
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
            Log.line("status", String.format(Locale.ROOT, "#%d %s at %.1f %.1f %.1f%s%s", e.m_19879_(), type, e.m_20185_(), e.m_20186_(), e.m_20189_(),
                    e instanceof LivingEntity l ? String.format(Locale.ROOT, ", health %.1f/%.1f", l.m_21223_(), l.m_21233_()) : "",
                    e instanceof Mob m && m.m_5448_() != null ? ", targets #" + m.m_5448_().m_19879_() + " " + m.m_5448_().m_7755_().getString() : ""));
        }
    }

    /** java host.Host [--leveling] [--keep-world] [command file...]: reads commands from the files, else from standard input. */
    public static void main(String[] args) throws Exception {
        List<String> files = new ArrayList<>();
        boolean leveling = false, keep = false;
        for (String a : args) {
            if (a.equals("--leveling")) leveling = true;
            else if (a.equals("--keep-world")) keep = true;
            else files.add(a);
        }
        Path world = Path.of("run", "world");
        if (!keep && Files.exists(world)) {
            try (Stream<Path> old = Files.walk(world)) {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Host host = new Host(leveling, world);
        List<BufferedReader> inputs = new ArrayList<>();
        for (String f : files) inputs.add(Files.newBufferedReader(Path.of(f)));
        if (files.isEmpty()) inputs.add(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        for (BufferedReader in : inputs) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().equals("quit")) return;
                if (!line.isBlank()) System.out.println("> " + line.trim());
                try {
                    host.exec(line);
                } catch (Exception | LinkageError e) {
                    Log.line("error", e.toString());
                    e.printStackTrace();
                }
            }
        }
    }
}
