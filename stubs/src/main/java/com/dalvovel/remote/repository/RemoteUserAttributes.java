// Stands in for the host server's class.
package com.dalvovel.remote.repository;

public interface RemoteUserAttributes {
}
