/*
 * Works out, once per class, which declared fields a JSON object must contain, and wraps Gson's
 * reflective adapter so that reading checks them first. create finds the required fields and gives
 * up for classes that have none or that lack a field-by-field delegate. Otherwise it returns an
 * adapter whose read parses the value into a tree, checks the keys, then binds the same tree
 * through the delegate. Writing goes straight to the delegate. The factory only takes effect on a
 * Gson it is registered with.
 */
package com.welriria.smartbox.data.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.Expose;
import com.google.gson.internal.Streams;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Makes Gson reject JSON objects that lack any required field of the target class; types without
 * required fields, and types that Gson does not read field by field, get no adapter from this
 * factory.
 */
public class AnnotatedTypeAdapterFactory implements TypeAdapterFactory {

    /**
     * computeIfAbsent fills each class's entry once, and the concurrent map lets several threads
     * call create at the same time.
     */
    private final ConcurrentHashMap<Class<?>, Set<Field>> requiredFieldsCache = new ConcurrentHashMap<>();

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> typeToken) {
        final Class<? super T> rawType = typeToken.getRawType();
        final Set<Field> requiredFields = getRequiredFields(rawType);

        if (requiredFields.isEmpty()) {
            return null;
        }

        // getDelegateAdapter skips this factory, so the adapter found is the one Gson would
        // otherwise use, and nothing recurses back into create.
        final TypeAdapter<T> delegateAdapter = gson.getDelegateAdapter(this, typeToken);
        // Only a type that Gson reads field by field has its fields as keys; a map or a library
        // type with an adapter of its own is left to that adapter.
        if (!(delegateAdapter instanceof ReflectiveTypeAdapterFactory.Adapter)) {
            return null;
        }

        return new TypeAdapter<>() {
            @Override
            public void write(final JsonWriter jsonWriter, final T value) throws IOException {
                delegateAdapter.write(jsonWriter, value);
            }

            @Override
            public T read(final JsonReader jsonReader) throws IOException {
                // Parsing to a tree first lets the keys be checked before any binding; a JSON null
                // or array skips the check and goes to the delegate as is.
                final JsonElement jsonElement = Streams.parse(jsonReader);

                if (jsonElement.isJsonObject()) {
                    validateFields(jsonElement.getAsJsonObject(), requiredFields, rawType);
                }

                return delegateAdapter.fromJsonTree(jsonElement);
            }
        };
    }

    private Set<Field> getRequiredFields(final Class<?> rawType) {
        return requiredFieldsCache.computeIfAbsent(rawType, this::computeRequiredFields);
    }

    /**
     * Only fields declared on the class itself are looked at; inherited fields are never required.
     */
    private Set<Field> computeRequiredFields(final Class<?> rawType) {
        return Stream.of(rawType.getDeclaredFields())
                .filter(this::isRequiredField)
                .collect(Collectors.toSet());
    }

    private boolean isRequiredField(final Field field) {
        return !isStaticField(field) &&
               !isTransientField(field) &&
               !isVolatileField(field) &&
               !isAnnotatedWithExpose(field) &&
               !isAnnotatedWithJsonOptional(field);
    }

    private boolean isStaticField(final Field field) {
        return Modifier.isStatic(field.getModifiers());
    }

    private boolean isTransientField(final Field field) {
        return Modifier.isTransient(field.getModifiers());
    }

    private boolean isVolatileField(final Field field) {
        return Modifier.isVolatile(field.getModifiers());
    }

    private boolean isAnnotatedWithExpose(final Field field) {
        final Expose expose = field.getAnnotation(Expose.class);
        // An @Expose that turns off either direction makes the field optional; a plain @Expose,
        // with both left true, keeps it required.
        return expose != null && (!expose.serialize() || !expose.deserialize());
    }

    private boolean isAnnotatedWithJsonOptional(final Field field) {
        return field.getAnnotation(JsonOptional.class) != null;
    }

    /**
     * Presence is checked by Java field name, and a key with a null value counts as present; with
     * pin and xml required, the input {"pin":"1"} fails with Missing required fields [xml].
     */
    private void validateFields(final JsonObject jsonObject, final Set<Field> requiredFields, final Class<?> rawType) {
        final List<String> missingFields = requiredFields.stream()
                .map(Field::getName)
                .filter(fieldName -> !jsonObject.has(fieldName))
                .toList();

        if (!missingFields.isEmpty()) {
            throw new JsonParseException("Missing required fields %s for %s".formatted(missingFields, rawType.getName()));
        }
    }
}
