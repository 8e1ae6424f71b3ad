/*
 * Holds per-connection socket settings with their defaults, which the NIO session reads. The
 * session keeps this object so that shutDown can read it later, and the thread name becomes part
 * of the client thread's name.
 */
package com.baidu.bigpipe.transport.conf;

public class SocketConf {

    private int        conectTimeout   = 3000;
    private int        ioTimeout       = 30000;
    private int        selecttimeout   = 500;
    private int        reConnectMaxTimes = 5;

    /**
     * AbstractNioSession.shutDown reads this as minutes to wait for the loop thread to finish, so
     * the default wait is up to 2 minutes.
     */
    private int shutDownTimeout = 2;

    /**
     * Optional; when it is non-null, the client thread is named in the form
     * "bigpipe-client-thread-<name>-<id>".
     */
    private String threadName;

    public int getConectTimeout() {
        return conectTimeout;
    }

    public void setConectTimeout(int conectTimeout) {
        this.conectTimeout = conectTimeout;
    }

    public int getIoTimeout() {
        return ioTimeout;
    }

    public void setIoTimeout(int ioTimeout) {
        this.ioTimeout = ioTimeout;
    }

    public int getSelecttimeout() {
        return selecttimeout;
    }

    public void setSelecttimeout(int selecttimeout) {
        this.selecttimeout = selecttimeout;
    }

	public int getReConnectMaxTimes() {
		return reConnectMaxTimes;
	}

	public void setReConnectMaxTimes(int reConnectMaxTimes) {
		this.reConnectMaxTimes = reConnectMaxTimes;
	}

    public int getShutDownTimeout() {
        return shutDownTimeout;
    }

    public void setShutDownTimeout(int shutDownTimeout) {
        this.shutDownTimeout = shutDownTimeout;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

}
