// Stand-in for NeoForge's ModConfigSpec (not the real library): only what NightCore and the stand-in server call.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import net.neoforged.fml.config.IConfigSpec;

/** A fixed set of typed values stored in one TOML file, built with {@link Builder}. */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private volatile Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> value : this.values) {
            value.spec = this;
        }
    }

    /**
     * Reads the file, or writes it with defaults and comments if it is missing. Values that are
     * missing or invalid are reset to their defaults and the file is then written back.
     * A file that is not valid TOML throws and leaves the current values unchanged.
     */
    @Override
    public synchronized void load(Path file) {
        // In this stub the spec parses and rewrites the TOML file itself. In NeoForge, the mod
        // loader's config tracker reads and writes config files, and the spec only checks and
        // corrects a config that is handed to it.
        boolean changed = false;
        if (Files.exists(file)) {
            CommentedConfig read;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                read = new TomlParser().parse(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (ConfigValue<?> value : values) {
                changed |= !value.accept(read.get(value.path));
            }
        } else {
            for (ConfigValue<?> value : values) {
                value.accept(null);
            }
            changed = true;
        }
        this.file = file;
        if (changed) {
            write();
        }
    }

    /** Writes the current values (with comments) to the loaded file; no-op before load. */
    @Override
    public synchronized void save() {
        if (file != null) {
            write();
        }
    }

    @Override
    public boolean isLoaded() {
        return file != null;
    }

    @Override
    public Path getFile() {
        return file;
    }

    private void write() {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            out.set(value.path, value.value);
            if (value.comment != null) {
                out.setComment(value.path, value.comment);
            }
        }
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new TomlWriter().write(out, file, WritingMode.REPLACE);
    }

    /** Defines values in order; push/pop open and close TOML sections. */
    public static class Builder {
        private final List<String> sections = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            sections.add(name);
            return this;
        }

        public Builder pop() {
            if (sections.isEmpty()) {
                throw new IllegalStateException("pop() without push()");
            }
            sections.remove(sections.size() - 1);
            return this;
        }

        /** Sets the comment of the next defined value. */
        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public <T> ConfigValue<T> define(String key, T defaultValue) {
            return add(new ConfigValue<>(path(key), defaultValue, comment));
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(path(key), defaultValue, comment));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            if (defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Default of " + key + " is out of range");
            }
            return add(new IntValue(path(key), defaultValue, comment, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String key, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ListValue<T>(path(key), defaultValue, comment, elementValidator));
        }

        public ModConfigSpec build() {
            if (!sections.isEmpty()) {
                throw new IllegalStateException("push() without pop(): " + sections);
            }
            return new ModConfigSpec(values);
        }

        private List<String> path(String key) {
            List<String> path = new ArrayList<>(sections);
            path.add(key);
            return List.copyOf(path);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }
    }

    /** One value of the spec; readable once the spec has been loaded. */
    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private ModConfigSpec spec;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = Objects.requireNonNull(defaultValue, "default");
            this.comment = comment;
        }

        public List<String> getPath() {
            return path;
        }

        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Config not loaded yet: " + String.join(".", path));
            }
            return value;
        }

        /** Changes the value in memory; {@link ModConfigSpec#save()} writes it. */
        public void set(T value) {
            this.value = Objects.requireNonNull(value);
        }

        /** Takes the read value if valid, else the default; returns whether it was valid. */
        @SuppressWarnings("unchecked")
        boolean accept(Object raw) {
            Object valid = raw == null ? null : validate(raw);
            value = valid == null ? defaultValue : (T) valid;
            return valid != null;
        }

        /** Returns the read value converted to this value's type, or null if it is invalid. */
        Object validate(Object raw) {
            if (raw instanceof Long l && defaultValue instanceof Integer && l == l.intValue()) {
                raw = l.intValue();
            }
            return defaultValue.getClass().isInstance(raw) ? raw : null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Object validate(Object raw) {
            Object valid = super.validate(raw);
            return valid instanceof Integer i && i >= min && i <= max ? i : null;
        }
    }

    private static class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> elementValidator;

        ListValue(List<String> path, List<? extends T> defaultValue, String comment,
                Predicate<Object> elementValidator) {
            super(path, defaultValue, comment);
            this.elementValidator = elementValidator;
        }

        @Override
        Object validate(Object raw) {
            if (!(raw instanceof List<?> list) || !list.stream().allMatch(elementValidator)) {
                return null;
            }
            return Collections.unmodifiableList(new ArrayList<>(list));
        }
    }
}
