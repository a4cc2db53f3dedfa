/*
 * Runtime type annotation whose five required elements give the context and bean names, the node
 * kind, the destination kind and whether calls are asynchronous.
 */
package com.pb.spectrum.api.remoting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares how the platform's remoting, which is not part of this library, exposes a manager.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RemoteManager {
    String contextName();

    String beanName();

    NodeFilter nodeType();

    MessageType destinationType();

    boolean async();
}
