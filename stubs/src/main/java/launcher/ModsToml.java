// Part of the stand-in host: reads the tables of a mod's META-INF/neoforge.mods.toml.
package launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The arrays of tables ([[name]]) of a mods.toml, each a map of its string keys. */
public final class ModsToml {
    private ModsToml() {
    }

    /** Reads the file; top-level keys are under the table name "". */
    public static Map<String, List<Map<String, String>>> read(InputStream in) throws IOException {
        Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
        Map<String, String> current = new LinkedHashMap<>();
        tables.computeIfAbsent("", k -> new ArrayList<>()).add(current);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[[") && line.endsWith("]]")) {
                current = new LinkedHashMap<>();
                tables.computeIfAbsent(line.substring(2, line.length() - 2).strip(), k -> new ArrayList<>()).add(current);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) throw new IOException("Bad mods.toml line: " + line);
            String value = line.substring(eq + 1).strip();
            // Unlike TOML, escapes, trailing comments and multi-line strings are not handled; the
            // text after '=' is kept.
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) value = value.substring(1, value.length() - 1);
            current.put(line.substring(0, eq).strip(), value);
        }
        return tables;
    }
}
