/*
 * Gson helpers. The nested serializer, once registered with a Gson builder, writes Boolean values
 * as the numbers 1 and 0 (true as 1). One shared instance is handed out by getInstance.
 */
package com.sybelio.accessbrowser.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class JsonUtils {

    /**
     * Writes a Boolean as 1 or 0, and a null Boolean as JSON null.
     */
    public static class BooleanToIntSerializer implements JsonSerializer<Boolean> {

        /**
         * Starts null and is filled by the first getInstance call that finds it empty.
         */
        public static BooleanToIntSerializer instance;

        @Override public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {

            // The null check comes first, because unboxing a null Boolean in the ternary would
            // throw NullPointerException.
            return src == null ? JsonNull.INSTANCE : new JsonPrimitive(src ? 1 : 0);
        }

        /**
         * Lazily creates one shared instance. The second null check under the lock stops two threads
         * that both saw null from each creating one.
         */
        public static BooleanToIntSerializer getInstance() {

            // The field is read once into a local, so the common path, where an instance already
            // exists, returns without taking the lock.
            BooleanToIntSerializer i = instance;

            if (i == null) {

                synchronized (BooleanToIntSerializer.class) {

                    i = instance;

                    if (i == null) {

                        instance = i = new BooleanToIntSerializer();
                    }
                }
            }

            return i;
        }
    }
}
