// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** en_us from every lang/en_us.json under assets on the class path. */
public final class Language {
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private static Map<String, String> table;
    private Language() {}

    public static synchronized Map<String, String> table() {
        if (table == null) {
            Map<String, String> loaded = new HashMap<>();
            for (Path file : classPathFiles("assets", "glob:**/assets/*/lang/en_us.json")) {
                try (InputStream in = Files.newInputStream(file)) {
                    Map<String, String> entries = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType());
                    loaded.putAll(entries);
                } catch (IOException e) { throw new UncheckedIOException(e); }
            }
            table = loaded;
        }
        return table;
    }

    /** Every file under the class path roots' folder "top" that matches the glob. */
    public static List<Path> classPathFiles(String top, String glob) {
        List<Path> found = new ArrayList<>();
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources(top);
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                if (uri.getScheme().equals("jar")) {
                    try { FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException ignored) {}
                }
                Path root = Path.of(uri);
                var matcher = root.getFileSystem().getPathMatcher(glob);
                try (Stream<Path> walk = Files.walk(root)) { walk.filter(matcher::matches).forEach(found::add); }
            }
        } catch (Exception e) { throw new IllegalStateException("Cannot scan the class path", e); }
        return found;
    }

    /** A missing key shows as the key. Only %s, %n$s and %% are placeholders. */
    public static String format(String key, Object... args) {
        String pattern = table().getOrDefault(key, key);
        StringBuilder out = new StringBuilder();
        Matcher m = PLACEHOLDER.matcher(pattern);
        int next = 0, last = 0;
        while (m.find()) {
            out.append(pattern, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) { out.append('%'); continue; }
            // Other letters are copied as written here; in the game, a placeholder such as %d
            // makes the whole translation show as its raw text.
            if (!m.group(2).equals("s")) { out.append(m.group()); continue; }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // An index out of range gives an empty string here, where the game again shows the raw
            // translation text.
            Object arg = index >= 0 && index < args.length ? args[index] : "";
            out.append(arg instanceof net.minecraft.network.chat.Component c ? c.getString() : String.valueOf(arg));
        }
        return out.append(pattern.substring(last)).toString();
    }
}
