// Stands in for NeoForge's config spec: values with defaults and ranges, read from a loaded file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Collects config values from the builder, then acceptConfig reads each one from a loaded config,
 * writes the default back over any missing or out-of-range entry, and reports whether anything was
 * corrected.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /**
     * Takes each value from the file's config; a value that is missing or invalid is set back to
     * its default there. Returns whether the config was corrected and needs writing back.
     */
    public boolean acceptConfig(CommentedConfig config) {
        boolean corrected = false;
        for (ConfigValue<?> value : values) {
            corrected |= value.accept(config);
        }
        return corrected;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        public Builder comment(String... lines) {
            comment = " " + String.join("\n ", lines);
            return this;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, comment + "\n Range: " + min + " ~ " + max,
                    value -> value instanceof Integer number && number >= min && number <= max));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, comment, value -> value instanceof Boolean));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = "";
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;
        private T value;

        ConfigValue(String path, T defaultValue, String comment, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
            this.value = defaultValue;
        }

        @SuppressWarnings("unchecked")
        private boolean accept(CommentedConfig config) {
            config.setComment(path, comment);
            Object read = config.get(path);
            boolean valid = validator.test(read);
            if (!valid) {
                config.set(path, defaultValue);
            }
            value = valid ? (T) read : defaultValue;
            return !valid;
        }

        /**
         * In this stub, calling get before acceptConfig returns the default value, whereas
         * NeoForge refuses to read a value before its config has loaded.
         */
        public T get() {
            return value;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, String comment, Predicate<Object> validator) {
            super(path, defaultValue, comment, validator);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, String comment, Predicate<Object> validator) {
            super(path, defaultValue, comment, validator);
        }
    }
}
