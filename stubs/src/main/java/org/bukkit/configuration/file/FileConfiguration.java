// A stand-in of org.bukkit.configuration.file.FileConfiguration so that DorleDex runs here.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/**
 * A configuration that is read from and written to text; the text format is the subclass's.
 * Files are UTF-8.
 */
public abstract class FileConfiguration extends MemorySection implements Configuration {
    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private Configuration defaults;

    protected FileConfiguration() {
    }

    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public FileConfigurationOptions options() {
        return options;
    }

    /** Creates missing parent folders, then writes the whole text. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** A missing file throws FileNotFoundException, so callers can tell it from a broken one. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        loadFromString(text.toString());
    }

    /** Replaces the whole content with the text's; on failure the content stays as it was. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public abstract String saveToString();
}
