/*
 * A CountDownLatch whose count defaults to one and which offers release as another name for
 * countDown.
 */
package com.torrinex.rtp.utils;

import java.util.concurrent.CountDownLatch;

public class Latch extends CountDownLatch {

    public Latch(int count) {
        super(count);
    }

    public Latch(){
        super(1);
    }

    public void release() {
        countDown();
    }

}
