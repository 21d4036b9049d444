package com.lorredex.push;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A set that keeps at most maxSize items in insertion order. Adding a new item to a full set drops
 * the oldest one.
 */
public class BoundedSet<T> extends AbstractSet<T> {
    private final LinkedHashSet<T> items = new LinkedHashSet<T>();
    private final int maxSize;

    public BoundedSet(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(T item) {
        // A duplicate is refused and keeps its old place, so adding it again does not make it
        // newer.
        if (!items.add(item))
            return false;
        // With maxSize 0 the new item itself is dropped, yet add still returns true.
        while (items.size() > maxSize) {
            Iterator<T> oldest = items.iterator();
            oldest.next();
            oldest.remove();
        }
        return true;
    }

    @Override
    public boolean contains(Object item) {
        return items.contains(item);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
