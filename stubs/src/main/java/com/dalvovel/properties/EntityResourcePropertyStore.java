// Stands in for the host server's class.
package com.dalvovel.properties;

/**
 * Marks a template whose value lives in the directory entity; any other store keeps it locally.
 */
public class EntityResourcePropertyStore {
}
