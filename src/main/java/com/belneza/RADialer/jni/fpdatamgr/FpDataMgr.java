package com.belneza.RADialer.jni.fpdatamgr;

/**
 * This class is responsible for initializing the FpDataMgr C++ code.
 */
public class FpDataMgr {

    public native void initializeJni();


    /**
     * Only forwards to the native initializeJni; this class holds no Java state.
     */
    public void initialize() {
        initializeJni();
    }


}
