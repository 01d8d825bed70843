/*
 * The stand-in's launcher: does what NeoForge does to start a mod, and no more. It finds the mods
 * named in META-INF/neoforge.mods.toml and their @Mod classes in the same classpath root, builds
 * each with the mod bus and its ModContainer (the client-only ones only on the client), loads the
 * STARTUP configs, fills the registries through RegisterEvent (entity types before items), then
 * posts the attribute, creative tab, GameTest and command events, and on the client makes each
 * entity renderer and particle provider once; joinWorld then puts a player in the world and joins
 * the client to it. The stand-in has one game per process. Started with
 * "gametest" it runs the GameTest server (GameTestServer) instead.
 */
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.klikli_dev.modonomicon.data.BookDataManager;
import com.klikli_dev.modonomicon.registry.DataComponentRegistry;
import com.klikli_dev.modonomicon.registry.ItemRegistry;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SimpleSpriteSet;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Launcher {

    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    /** The registries RegisterEvent is posted for, in this order: entity types before items. */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRATION_ORDER = List.of(
            Registries.ATTRIBUTE, Registries.SOUND_EVENT, Registries.PARTICLE_TYPE, Registries.MOB_EFFECT,
            Registries.DATA_COMPONENT_TYPE, Registries.BLOCK, Registries.FLUID, Registries.ENTITY_TYPE,
            Registries.ITEM, Registries.CREATIVE_MODE_TAB, Registries.TEST_FUNCTION);

    private static Launcher running;

    private final boolean client;
    private final IEventBus modBus = BusBuilder.builder().build();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabContents = new LinkedHashMap<>();
    private final MinecraftServer server = new MinecraftServer(new Commands());

    private Launcher(boolean client) {
        this.client = client;
    }

    /**
     * Starts the game once per process, on the client or the server side, and returns it; a later
     * call for the same side returns the running game.
     */
    public static synchronized Launcher start(Path gameDir, boolean client) {
        if (running != null) {
            if (running.client != client) throw new IllegalStateException("The game already runs on the other side");
            return running;
        }
        Launcher launcher = new Launcher(client);
        launcher.load(gameDir);
        running = launcher;
        return launcher;
    }

    /**
     * With "gametest" first: starts the server side in run/ and runs the registered GameTests (or
     * those whose ids follow), one verdict line each and a closing count, exiting non-zero when one
     * fails. Otherwise starts the client side (in the given directory, run/ by default) and prints
     * each registry: its id and size, then the ids it holds.
     */
    public static void main(String[] args) {
        if (args.length > 0 && args[0].equals("gametest")) {
            Launcher game = start(Path.of("run"), false);
            List<Identifier> ids = new ArrayList<>();
            for (int i = 1; i < args.length; i++) ids.add(Identifier.parse(args[i]));
            int failed = new GameTestServer(game.server()).runAll(ids.isEmpty() ? GameTestServer.registeredTests() : ids, System.out);
            System.exit(failed > 0 ? 1 : 0);
        }
        start(Path.of(args.length > 0 ? args[0] : "run"), true);
        for (Registry<?> registry : RegistryAccess.GAME.registries()) {
            System.out.println(registry.key().identifier() + " " + registry.size());
            for (Holder.Reference<?> entry : registry.entries()) {
                System.out.println("  " + entry.key().identifier());
            }
        }
    }

    private void load(Path gameDir) {
        Bootstrap.bootStrap(); // the vanilla registries fill first, as in the game
        // Modonomicon is a mod the loaded mod depends on: its registers go on the bus first.
        ItemRegistry.ITEMS.register(modBus);
        DataComponentRegistry.DATA_COMPONENTS.register(modBus);
        constructMods();
        loadStartupConfigs(gameDir.resolve("config"));

        CreativeModeTabs.bootstrap(RegistryAccess.GAME.lookupOrThrow(Registries.CREATIVE_MODE_TAB));
        for (ResourceKey<? extends Registry<?>> key : REGISTRATION_ORDER) {
            modBus.post(new RegisterEvent(key));
        }
        BookDataManager.get().load();
        modBus.post(new EntityAttributeCreationEvent());
        buildCreativeTabs();
        modBus.post(new RegisterGameTestsEvent());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        if (client) {
            makeRenderers();
            makeParticleProviders();
        }
    }

    /** Builds every @Mod class of each mod in the mods file's classpath root for this side. */
    private void constructMods() {
        Dist side = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        ClassLoader loader = Launcher.class.getClassLoader();
        try {
            Enumeration<URL> files = loader.getResources(MODS_TOML);
            while (files.hasMoreElements()) {
                URL file = files.nextElement();
                List<String> modIds = modIds(file);
                List<Class<?>> entryPoints = new ArrayList<>();
                for (String name : classNames(file)) {
                    Class<?> type = Class.forName(name, false, loader);
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && modIds.contains(mod.value()) && Arrays.asList(mod.dist()).contains(side)) {
                        entryPoints.add(type);
                    }
                }
                // Classes for both sides come before side-only ones.
                entryPoints.sort(Comparator.comparingInt((Class<?> c) -> -c.getAnnotation(Mod.class).dist().length)
                        .thenComparing(Class::getName));
                for (String modId : modIds) containers.put(modId, new ModContainer(modId));
                for (Class<?> type : entryPoints) {
                    ModContainer container = containers.get(type.getAnnotation(Mod.class).value());
                    type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> modIds(URL file) throws IOException {
        try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
            List<Config> mods = new TomlParser().parse(reader).get("mods");
            List<String> ids = new ArrayList<>();
            if (mods != null) {
                for (Config mod : mods) ids.add(mod.get("modId"));
            }
            return ids;
        }
    }

    /** Every class in the directory or jar that holds the file. */
    private static List<String> classNames(URL file) {
        List<String> names = new ArrayList<>();
        for (ClasspathFiles.Found found : ClasspathFiles.under(file, MODS_TOML, "")) {
            if (found.name().endsWith(".class")) names.add(className(found.name()));
        }
        names.removeIf(n -> n.endsWith("module-info") || n.endsWith("package-info"));
        Collections.sort(names);
        return names;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private void loadStartupConfigs(Path configDir) {
        for (ModContainer container : containers.values()) {
            for (ModConfig config : container.getConfigs()) {
                if (config.getType() != ModConfig.Type.STARTUP) continue;
                try {
                    config.getSpec().load(configDir.resolve(config.getFileName()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    /** Lists each tab's own items, then lets the mods add theirs. */
    private void buildCreativeTabs() {
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(false);
        for (Holder.Reference<CreativeModeTab> entry : RegistryAccess.GAME.lookupOrThrow(Registries.CREATIVE_MODE_TAB).entries()) {
            CreativeModeTab tab = entry.value();
            tab.buildContents(parameters);
            modBus.post(new BuildCreativeModeTabContentsEvent(entry.key(), tab.contents()));
            tabContents.put(entry.key(), tab.getDisplayItems());
        }
    }

    /** The client's renderers, one per entity type, kept by its render dispatcher. */
    private void makeRenderers() {
        EntityRenderersEvent.RegisterRenderers event = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(dispatcher);
        event.getRenderers().forEach((type, provider) -> dispatcher.register(type, provider.create(context)));
    }

    /** Each provider gets a sprite set of one sprite named after its particle type. */
    private void makeParticleProviders() {
        RegisterParticleProvidersEvent event = modBus.post(new RegisterParticleProvidersEvent());
        Registry<ParticleType<?>> types = RegistryAccess.GAME.lookupOrThrow(Registries.PARTICLE_TYPE);
        event.getSpriteSets().forEach((type, registration) -> Minecraft.getInstance().particleEngine.register(type,
                registration.create(new SimpleSpriteSet(List.of(new TextureAtlasSprite(types.getKey(type)))))));
    }

    public IEventBus modBus() {
        return modBus;
    }

    public Map<String, ModContainer> containers() {
        return Collections.unmodifiableMap(containers);
    }

    public RegistryAccess registries() {
        return RegistryAccess.GAME;
    }

    public Map<EntityType<?>, AttributeSupplier> attributes() {
        return EntityAttributeCreationEvent.getSuppliers();
    }

    /** Each tab's items, by tab, in registry order. */
    public Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabContents() {
        return Collections.unmodifiableMap(tabContents);
    }

    public Registry<GameTestInstance> tests() {
        return GameTestServer.tests();
    }

    public MinecraftServer server() {
        return server;
    }

    /**
     * On the client, as opening a single-player world does: places a new player of the name in the
     * overworld at the position and joins the client to it (leaving any player it joined before).
     * The client then follows the server after each server tick.
     */
    public ClientPacketListener joinWorld(String name, double x, double y, double z) {
        if (!client) throw new IllegalStateException("The game runs on the server side");
        ServerPlayer player = new ServerPlayer(server.overworld(), name);
        player.snapTo(x, y, z, 0.0F, 0.0F);
        server.overworld().addFreshEntity(player);
        return ClientPacketListener.connect(player);
    }

    public CommandDispatcher<CommandSourceStack> dispatcher() {
        return server.getCommands().getDispatcher();
    }

    /** On the client: the renderer made for each entity type. */
    public Map<EntityType<?>, EntityRenderer<?, ?>> renderers() {
        return Minecraft.getInstance().getEntityRenderDispatcher().renderers();
    }

    /** On the client: the provider made for each particle type. */
    public Map<ParticleType<?>, ParticleProvider<?>> particleProviders() {
        return Minecraft.getInstance().particleEngine.providers();
    }
}
