/*
 * Single-method contract for objects that can delete themselves.
 */
package com.pb.spectrum.platform.server.common.cache;

public interface Deletable {
    void delete();
}
