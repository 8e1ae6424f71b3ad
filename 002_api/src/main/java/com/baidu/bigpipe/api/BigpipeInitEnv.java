/*
 * Loads the native library on the first init call and counts the later calls. Publishers and
 * subscribers refuse to initialise until isInit reports a positive count.
 */
package com.baidu.bigpipe.api;

import com.baidu.bigpipe.api.exception.BigpipeException;
import com.baidu.bigpipe.api.exception.BigpipeLoadLibraryException;

public class BigpipeInitEnv {
    /**
     * Set only after loading succeeds, so a failed first init leaves it at 0 and the next call
     * tries again.
     */
    private static int _count = 0;

    private native static void _init(String path, String conf)
            throws BigpipeException;

    public synchronized static boolean isInit() {
        return _count > 0;
    }

    private final static String libPath = "bigpipe_jni_api";

    private static void _load_library() throws BigpipeException {

        try {
            System.loadLibrary(libPath);
            return;
        } catch (Exception e) {
            BigpipeException be =
                    new BigpipeLoadLibraryException();
            be.initCause(e);
            throw be;
        } catch (Error e) {
            // Errors such as UnsatisfiedLinkError land here, and unlike the Exception branch the
            // cause is not attached to the thrown exception.
            throw new BigpipeLoadLibraryException("don't find lib" + libPath + ".so");
        }
    }

    //load library only
    public synchronized static void init() throws BigpipeException {
        if (0 == _count) {
            _load_library();
            _count = 1;
        } else {
            _count++;
        }
    }

    /**
     * Only the first caller's confPath and logConf reach native _init; a later call just raises
     * the count.
     */
    public synchronized static void init(String confPath, String logConf)
            throws BigpipeException {
        if (0 == _count) {
            _load_library();
            _init(confPath, logConf);
            _count = 1;
        } else {
            _count++;
        }
    }

}
