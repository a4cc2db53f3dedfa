/*
 * Destination kinds a remote manager can declare; only point-to-point exists.
 */
package com.pb.spectrum.api.remoting;

public enum MessageType {
    PointToPoint
}
