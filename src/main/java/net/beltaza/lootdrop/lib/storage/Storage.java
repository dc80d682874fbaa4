/*
 * Records of string fields, stored per namespace and key, e.g. a player's drop count under the
 * plug-in's namespace and the player's UUID.
 */
package net.beltaza.lootdrop.lib.storage;

import java.util.Map;

/**
 * A place to keep records. Implementations are safe to call from a worker thread.
 */
public interface Storage {

    /** The record's fields, empty when there is no such record. */
    Map<String, String> read(String namespace, String key);

    /** Replaces the record with these fields. */
    void write(String namespace, String key, Map<String, String> fields);

    /** Puts what was written on disk; a failure is thrown as an unchecked exception. */
    void flush();

    void close();
}
