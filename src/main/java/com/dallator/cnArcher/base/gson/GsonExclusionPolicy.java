/*
 * Lets Gson leave out any field or class that carries the Skip annotation during serialization and
 * deserialization.
 */
package com.dallator.cnArcher.base.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class GsonExclusionPolicy implements ExclusionStrategy {

    public boolean shouldSkipField(FieldAttributes f) {
        return f.getAnnotation(Skip.class) != null;
    }

    public boolean shouldSkipClass(Class<?> clazz) {
        return clazz.getAnnotation(Skip.class) != null;
    }
}
