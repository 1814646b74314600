/*
 * Writes a Map as a JSON object through the ApiRequest's SerializeWriter, following its feature
 * mask for key sorting, class names, null values, non-string keys and pretty printing. Each entry
 * passes through pre-filters and property filters, which can drop it. Name filters can then
 * replace the key and value filters the value, and the value goes to the ObjectWriter the provider
 * returns for its class. A map already present in references is written as a reference instead.
 */
package app.soloader;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class MapSerializer implements ObjectWriter {
    @Override
    final public void write(ApiRequest serializer, Object object, Object fieldName, Type fieldType) {
        SerializeWriter writer = serializer.writer;
        if (object == null) {
            writer.write("null");
            return;
        }
        Map map = (Map) object;
        Class<?> mapClass = map.getClass();
        // a plain map that already carries an "@type" entry gets no class name written for it
        boolean hasTypeKey = (mapClass == JsonObject.class || mapClass == HashMap.class || mapClass == LinkedHashMap.class)
                && map.containsKey("@type");
        // With SortField a JsonObject is unwrapped to its inner map. Sorted and linked maps keep
        // their own order, and any other map is copied into a TreeMap. If the copy throws, for
        // example on keys that are not mutually comparable, the unsorted map is used.
        if ((writer.features & SerializerFeature.SortField.mask) != 0) {
            if (map instanceof JsonObject) {
                map = ((JsonObject) map).innerMap;
            }

            if (!(map instanceof SortedMap) && !(map instanceof LinkedHashMap)) {
                try {
                    map = new TreeMap(map);
                } catch (Exception e) {
                }
            }
        }

        IdentityHashMap<Object, SalesOrderFormFragment> references = serializer.references;
        // The reference check uses the original object and comes before setContext, so a repeated
        // map writes only a reference.
        if (references != null && references.containsKey(object)) {
            serializer.writeReference(object);
            return;
        }
        SalesOrderFormFragment parentContext = serializer.context;
        serializer.setContext(parentContext, object, fieldName);
        // The parent context is restored in finally, so it is back in place even when an entry
        // writer throws.
        try {
            writer.write(123);
            serializer.incrementIndent();

            boolean first;
            // With WriteClassName the class name is written under the provider's type key and
            // counts as the first member, so the next entry is preceded by 44.
            if ((writer.features & SerializerFeature.WriteClassName.mask) != 0 && !hasTypeKey) {
                writer.writeKey(serializer.provider.typeKey, false);
                writer.writeString(object.getClass().getName());
                first = false;
            } else {
                first = true;
            }

            Iterator iterator = map.entrySet().iterator();
            Class<?> lastValueClass = null;
            ObjectWriter lastWriter = null;

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Object value = entry.getValue();
                Object key = entry.getKey();

                // every pre-filter has to accept the entry
                boolean accepted = true;
                List<PropertyPreFilter> preFilters = serializer.propertyPreFilters;
                // A non-string key is passed through KeyFormatter.format inside the loop. Any
                // pre-filter that returns false drops the entry and skips the remaining filters.
                if (preFilters != null) {
                    Object keyName = key;
                    for (PropertyPreFilter preFilter : preFilters) {
                        if (keyName != null && !(keyName instanceof String)) {
                            keyName = KeyFormatter.format(keyName);
                        }
                        if (!preFilter.apply()) {
                            accepted = false;
                            break;
                        }
                    }
                }
                if (!accepted) {
                    continue;
                }

                // every property filter has to accept the entry
                List<PropertyFilter> propertyFilters = serializer.propertyFilters;
                if (propertyFilters != null) {
                    if (key != null && !(key instanceof String)) {
                        KeyFormatter.format(key);
                    }
                    for (PropertyFilter propertyFilter : propertyFilters) {
                        if (!propertyFilter.apply()) {
                            accepted = false;
                            break;
                        }
                    }
                }
                if (!accepted) {
                    continue;
                }

                List<NameFilter> nameFilters = serializer.nameFilters;
                // Name filters run in order and each result replaces the key, so the last filter
                // decides the key that is written.
                if (nameFilters != null) {
                    if (key != null && !(key instanceof String)) {
                        key = KeyFormatter.format(key);
                    }
                    for (NameFilter nameFilter : nameFilters) {
                        key = nameFilter.process();
                    }
                }

                List<ValueFilter> valueFilters = serializer.valueFilters;
                if (valueFilters != null) {
                    if (key != null && !(key instanceof String)) {
                        KeyFormatter.format(key);
                    }
                    // Each value filter's result likewise replaces the value. A filter can make it
                    // null, and the null check below then drops it.
                    for (ValueFilter valueFilter : valueFilters) {
                        value = valueFilter.process();
                    }
                }

                // Null values are skipped unless WriteMapNullValue is set. A skipped entry leaves
                // first unchanged, so no extra 44 is written.
                if (value == null && (writer.features & SerializerFeature.WriteMapNullValue.mask) == 0) {
                    continue;
                }

                if (key instanceof String) {
                    String keyText = (String) key;
                    if (!first) {
                        writer.write(44);
                    }

                    if ((writer.features & SerializerFeature.PrettyFormat.mask) != 0) {
                        serializer.writeIndent();
                    }

                    writer.writeKey(keyText, true);
                } else {
                    if (!first) {
                        writer.write(44);
                    }

                    // Under WriteNonStringKeyAsString, non-string keys other than enums are
                    // formatted and written as key values; otherwise writeObjectKey writes them.
                    // This branch writes 58 itself after the key.
                    if ((writer.features & SerializerFeature.WriteNonStringKeyAsString.mask) != 0 && !(key instanceof Enum)) {
                        serializer.writeKeyValue(KeyFormatter.format(key));
                    } else {
                        serializer.writeObjectKey(key);
                    }

                    writer.write(58);
                }

                if (value == null) {
                    writer.write("null");
                } else {
                    // reuse the writer of the previous value while the value class stays the same
                    Class<?> valueClass = value.getClass();
                    // lastValueClass starts null and value is non-null here, so the first value
                    // always looks up a writer. For the values String, String, Integer the
                    // provider is asked twice.
                    if (valueClass == lastValueClass) {
                        lastWriter.write(serializer, value, key, (Type) null);
                    } else {
                        lastWriter = serializer.provider.getObjectWriter(valueClass);
                        lastWriter.write(serializer, value, key, (Type) null);
                        lastValueClass = valueClass;
                    }
                }

                first = false;
            }
        } finally {
            serializer.context = parentContext;
        }

        serializer.decrementIndent();
        // Whether the indent comes before the closing 125 depends on map.size(), which counts
        // every entry, including those filtered out.
        if ((writer.features & SerializerFeature.PrettyFormat.mask) != 0 && map.size() > 0) {
            serializer.writeIndent();
        }

        writer.write(125);
    }

}
