/*
 * A CountDownLatch that its holder must also be able to destroy once finished with it.
 */
package com.pb.spectrum.api.persistence.lock;

import java.util.concurrent.CountDownLatch;

public abstract class DestroyableCountDownLatch extends CountDownLatch {
    protected DestroyableCountDownLatch(int count) {
        super(count);
    }

    public abstract void destroy();
}
