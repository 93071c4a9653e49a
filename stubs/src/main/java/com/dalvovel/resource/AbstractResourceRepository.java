// Stands in for the host server's class.
package com.dalvovel.resource;

public abstract class AbstractResourceRepository<T> {
}
