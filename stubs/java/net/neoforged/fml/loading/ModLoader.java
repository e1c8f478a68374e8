// Stands in for the mod loader's part that loads a mod: it finds the mod named in
// META-INF/neoforge.mods.toml, builds its @Mod class with a new mod bus, subscribes its
// @EventBusSubscriber classes to the game bus, and loads its config files into their specs.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class ModLoader {
    private static final ClassLoader LOADER = ClassLoader.getSystemClassLoader();

    private ModLoader() {}

    public static ModContainer loadMod(Path gameDirectory) throws Exception {
        URL modsToml = LOADER.getResource("META-INF/neoforge.mods.toml");
        List<UnmodifiableConfig> mods = new TomlParser().parse(modsToml.openStream()).get("mods");
        String modId = mods.getFirst().get("modId");
        ModContainer container = new ModContainer(modId, BusBuilder.builder().build());
        // The classes are scanned without loading them, as the loader does, so a mixin class is
        // never loaded directly.
        try (Stream<Path> files = Files.walk(Path.of(modsToml.toURI()).getParent().getParent())) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                ClassNode node = new ClassNode();
                try (InputStream in = Files.newInputStream(file)) {
                    new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
                }
                if (annotationValue(node, Mod.class, "value").equals(modId)) {
                    Class.forName(node.name.replace('/', '.'), true, LOADER)
                            .getConstructor(IEventBus.class, ModContainer.class)
                            .newInstance(container.getEventBus(), container);
                } else if (annotationValue(node, EventBusSubscriber.class, "modid").equals(modId)) {
                    NeoForge.EVENT_BUS.register(Class.forName(node.name.replace('/', '.'), true, LOADER));
                }
            }
        }
        System.out.println("[loader] loaded mod " + modId);
        loadConfigs(container, gameDirectory, false);
        return container;
    }

    private static Object annotationValue(ClassNode node, Class<?> annotation, String name) {
        for (AnnotationNode found : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
            if (found.desc.equals(Type.getDescriptor(annotation)) && found.values != null && found.values.contains(name)) {
                return found.values.get(found.values.indexOf(name) + 1);
            }
        }
        return "";
    }

    /**
     * Reads each config file into its spec, writes it back with defaults where it was missing or
     * held an invalid value, and tells the mod through ModConfigEvent.
     */
    public static void loadConfigs(ModContainer container, Path gameDirectory, boolean reload) throws IOException {
        for (ModConfig config : container.getConfigs()) {
            Path file = gameDirectory.resolve("config").resolve(config.fileName());
            CommentedConfig data = Files.exists(file)
                    ? new TomlParser().parse(file, FileNotFoundAction.THROW_ERROR)
                    : TomlFormat.newConfig();
            if (config.spec().acceptConfig(data)) {
                Files.createDirectories(file.getParent());
                new TomlWriter().write(data, file, WritingMode.REPLACE);
            }
            container.getEventBus().post(reload ? new ModConfigEvent.Reloading() : new ModConfigEvent.Loading());
            System.out.println("[loader] " + (reload ? "reloaded " : "loaded ") + file);
        }
    }
}
