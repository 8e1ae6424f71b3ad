/*
 * Wraps a native publisher. One of three init overloads checks state and passes connection
 * settings to a native _init; after that, send forwards checked messages to a pipelet, and uninit
 * releases the native side. send and getPipeletNum throw unless _is_init is set, and the init
 * methods throw if it is already set. BigpipeInitEnv must be initialised first. The private
 * setters store a handle and a pipelet count, and getPipeletNum returns the last stored count, -1
 * by default.
 */
package com.baidu.bigpipe.api;

import com.baidu.bigpipe.api.exception.BigpipeException;
import com.baidu.bigpipe.api.exception.BigpipeHasInitException;
import com.baidu.bigpipe.api.exception.BigpipeNotInitException;

public class BigpipePublisher {
    private int     _pipelet_num;
    private long    _jni_publisher_point;
    /**
     * Set only after a native _init returns without throwing, so a failed init can be retried.
     */
    private boolean _is_init;

    //record publisher created point in jni
    @SuppressWarnings("unused")
    private void setPublisherPoint(long point) {//-1 no use
        _jni_publisher_point = point;
    }

    //record publisher pipelet number
    @SuppressWarnings("unused")
    private void setPipeletNum(int num) {// -1 no use
        _pipelet_num = num;
    }

    /**
     * Starts uninitialised with -1 sentinels; no native work happens until init.
     */
    public BigpipePublisher() {
        _is_init = false;
        _jni_publisher_point = -1;
        _pipelet_num = -1;
    }

    private native void  _init(String service_name,
                               String topic_name,
                               String role_name,
                               String keytab_filename,
                               String super_user,
                               String super_user_group,
                               int    api_role) throws BigpipeException;

    // init  publisher
    public void init(String service_name,
                     String topic_name,
                     String role_name,
                     String keytab_filename,
                     String super_user,
                     String super_user_group,
                     int    api_role)
            throws BigpipeException {
        // Checks run in this order: already initialised, environment not loaded, wrong role. The
        // first one that fails decides which exception is thrown.
        if (_is_init)
            throw new BigpipeHasInitException("bigpipe publisher has been " +
                                              "inited");
        if (!BigpipeInitEnv.isInit())
            throw new BigpipeNotInitException("bigpipe api jni env don't init");
        if (api_role != BigpipeConst.BigpipeApiRole.BIGPIPE_API_SYNC_PUBLISH)
            throw new BigpipeException("publisher need apiRole = BigpipeApiRole" +
                                       ".BIGPIPE_API_SYNC_PUBLISH");
        // Sentinels are reset before the native call, so a value left from an earlier init/uninit
        // cycle is not reported if native code sets no new one.
        _jni_publisher_point = -1;
        _pipelet_num = -1;
        _init(service_name, topic_name, role_name, keytab_filename,
              super_user, super_user_group, api_role);
        _is_init = true;
    }

    private native void  _init(String service_name,
                               String topic_name,
                               String super_user,
                               String super_user_group,
                               int api_role) throws BigpipeException;

    public void init(String service_name,
                     String topic_name,
                     String super_user,
                     String super_user_group,
                     int api_role) throws BigpipeException {
        if (_is_init)
            throw new BigpipeHasInitException("bigpipe publisher has been " +
                                              "inited");
        if (!BigpipeInitEnv.isInit())
            throw new BigpipeNotInitException("bigpipe api jni env don't init");
        if (api_role != BigpipeConst.BigpipeApiRole.BIGPIPE_API_SYNC_PUBLISH)
            throw new BigpipeException("publisher need apiRole = " +
                                       "BigpipeApiRole" +
                                       ".BIGPIPE_API_SYNC_PUBLISH");
        _jni_publisher_point = -1;
        _pipelet_num = -1;
        _init(service_name, topic_name, super_user,
              super_user_group, api_role);
        _is_init = true;
    }

    private native void  _init(String service_name,
                               String topic_name,
                               String role_name,
                               String krb5_conf,
                               String token,
                               String super_user,
                               String super_user_group,
                               int    api_role)
            throws BigpipeException;

    /**
     * Takes no api_role and always passes BIGPIPE_API_SYNC_PUBLISH, so there is no role check;
     * unlike the other overloads it does not reset the handle and the pipelet count.
     */
    public void init(String service_name,
                     String topic_name,
                     String role_name,
                     String krb5_conf,
                     String token,
                     String super_user,
                     String super_user_group)
            throws BigpipeException {
        if (_is_init)
            throw new BigpipeHasInitException("bigpipe publisher has been " +
                                              "inited, try unint before init " +
                                              "again");
        if (!BigpipeInitEnv.isInit())
            throw new BigpipeNotInitException("bigpipe api jni env don't init");
        _init(service_name, topic_name, role_name, krb5_conf,
              token, super_user, super_user_group,
              BigpipeConst.BigpipeApiRole.BIGPIPE_API_SYNC_PUBLISH);
        _is_init = true;
    }

    private native void   _uninit();

    // uninit connect - jni  publisher resource
    public void uninit() {
        if (!_is_init) {
            return; //no effect
        }
        // The flag is cleared before the native call, so a repeated uninit, including the one from
        // finalize after an explicit uninit, returns early instead of releasing twice.
        _is_init = false;
        _uninit();
    }

    // get  publisher pipelet number
    public int getPipeletNum() throws BigpipeException {
        if (!_is_init)
            throw new BigpipeNotInitException("bigpipe publisher don't init");
        // Returns -1 if setPipeletNum was never called since the last reset.
        return _pipelet_num;
    }

    private native void   _send(int pipeletId, byte[] msg,
                                int len, long timeo_us, long msg_id)
            throws BigpipeException;

    // send message to pipeletId with timeo_us timeout
    public void send(int pipeletId, byte[] msg,
                     int msgLen, long timeo_us,
                     long msg_id) throws BigpipeException {
        if (!_is_init)
            throw new BigpipeNotInitException("bigpipe publisher don't init");
        if (pipeletId < 0)
            throw new BigpipeException("pipeletid should >= 0");
        // Example: a 10-byte array with msgLen 12 fails the first test, msgLen 0 fails the
        // minimum, and msgLen 2097153 exceeds the maximum. msg may be longer than msgLen. A null
        // msg throws NullPointerException here.
        if ( (msg.length < msgLen) || (msgLen < BigpipeConst.BigpipeMsgLen.BIGPIPE_MIN_MSG_LEN) || (msgLen > BigpipeConst.BigpipeMsgLen.BIGPIPE_MAX_MSG_LEN))
            throw new BigpipeException("bigpipe send msg should <= msg.length or >= BigpipeMsgLen.BIGPIPE_MIN_MSG_LEN(0) or <=BigpipeMsgLen.BIGPIPE_MAX_MSG_LEN(2M)");
        // Zero is accepted for both the timeout and msg_id; only negatives are rejected.
        if (timeo_us < 0)
            throw new BigpipeException("timeo_us should >= 0");
        if (msg_id < 0)
            throw new BigpipeException("msg id should >= 0");
        _send(pipeletId, msg, msgLen, timeo_us, msg_id);
    }

    //call uninit
    @Override
    public void finalize() {
        // Runs when the garbage collector finalizes the object; uninit makes this a no-op if the
        // publisher was already released.
        uninit();
    }
}
