/*
 * Shared state for executing requests. It holds registered classes and cached actions addressed by
 * list position, objects addressed by string key, and a class loader that libraries are appended
 * to. Each collection has its own read-write lock, so lookups run concurrently while additions and
 * removals are exclusive.
 */
package com.melritia.internal;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class JvmContext {

    /**
     * Index in this list is the id returned by AddType and accepted by GetType.
     */
    List<Class<?>> _types;
    List<File> _assemblies;
    Map<String, Object> _objects;
    MelritiaClassLoader _classLoader;
    List<ICachedAction> _cachedActions;

    final ReadWriteLock libraryLock;
    final ReadWriteLock typesLock;
    final ReadWriteLock objectsLock;
    final ReadWriteLock cachedActionsLock;

    public JvmContext() {
        _types = new ArrayList<Class<?>>();
        _assemblies = new ArrayList<File>();
        _objects = new HashMap<String, Object>();
        _cachedActions = new ArrayList<ICachedAction>();
        libraryLock = new ReentrantReadWriteLock();
        typesLock = new ReentrantReadWriteLock();
        objectsLock = new ReentrantReadWriteLock();
        cachedActionsLock = new ReentrantReadWriteLock();
        // Starts with no URLs and delegates to the loader that loaded this class; AddLibrary
        // extends it.
        _classLoader = new MelritiaClassLoader(new URL[0], this.getClass().getClassLoader());
    }

    public MelritiaClassLoader getClassLoader() {
        return _classLoader;
    }

    public int AddLibrary(URL url) {
        libraryLock.writeLock().lock();
        try {
            // The id is the number of URLs the loader reports before the add, so the first library
            // gets 0 and the next 1.
            int id = _classLoader.getURLs().length;
            _classLoader.addUrl(url);
            return id;
        } finally {
            libraryLock.writeLock().unlock();
        }
    }

    public int addCachedAction(ICachedAction action) {
        cachedActionsLock.writeLock().lock();
        try {
            // The size is read and the action appended under one write lock, so two concurrent
            // callers never receive the same id.
            int id = _cachedActions.size();
            _cachedActions.add(action);
            return id;
        } finally {
            cachedActionsLock.writeLock().unlock();
        }
    }

    public ICachedAction getCachedAction(int cacheId) {
        cachedActionsLock.readLock().lock();
        try {
            // An id not handed out by addCachedAction throws IndexOutOfBoundsException.
            return _cachedActions.get(cacheId);
        } finally {
            cachedActionsLock.readLock().unlock();
        }
    }

    public int AddType(Class<?> type) {
        typesLock.writeLock().lock();
        try {
            // Ids follow insertion order: registering classes A then B returns 0 then 1, and
            // GetType(1) returns B.
            int id = _types.size();
            _types.add(type);
            return id;
        } finally {
            typesLock.writeLock().unlock();
        }
    }

    public Class<?> GetType(int id) {
        typesLock.readLock().lock();
        try {
            return _types.get(id);
        } finally {
            typesLock.readLock().unlock();
        }
    }

    public void AddObject(String key, Object value) {
        objectsLock.writeLock().lock();
        try {
            // A key already present is overwritten, keeping only the latest object.
            _objects.put(key, value);
        } finally {
            objectsLock.writeLock().unlock();
        }
    }

    public Object GetObject(String guid) {
        objectsLock.readLock().lock();
        try {
            // Returns null for an unknown key.
            return _objects.get(guid);
        } finally {
            objectsLock.readLock().unlock();
        }
    }

    public void RemoveObjectWithCache(String guid) {
        objectsLock.writeLock().lock();
        try {
            // Removes only the map entry; an absent key is a no-op.
            _objects.remove(guid);
        } finally {
            objectsLock.writeLock().unlock();
        }
    }

}
