/*
 * Node kinds a remote manager can target; only Runtime is defined.
 */
package com.pb.spectrum.api.remoting;

public enum NodeFilter {
    Runtime
}
