/*
 * Stand-in for ksoap2-android's SoapObject: a named element with ordered properties.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Property names and values sit in parallel lists by index, and a null value reads back as an
 * empty string.
 */
public class SoapObject {
    public final String namespace;
    public final String name;
    final List<String> propertyNames = new ArrayList<>();
    final List<Object> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        properties.add(value);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public String getPropertyAsString(int index) {
        Object value = properties.get(index);
        return value == null ? "" : value.toString();
    }
}
