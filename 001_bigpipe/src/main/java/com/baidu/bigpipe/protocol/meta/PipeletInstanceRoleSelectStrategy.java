package com.baidu.bigpipe.protocol.meta;

/**
 * since Pipelet has two roles, master and slave, Client should know Pipelet
 * instance role it want to interact with. instance role determination strategy
 * is defined by this interface.
 * 
 */
public interface PipeletInstanceRoleSelectStrategy {
    /**
     * Compared with Broker.getRole() when NameService picks a broker. Any other value matches no
     * broker.
     */
    int MASTER_ROLE = 1;
    int SLAVE_ROLE = 2;

    /**
     * @return Pipelet instance current role; {@value MASTER_ROLE} for
     *         master, {@value SLAVE_ROLE} for slave; see
     *         {@link DefaultPipeletInstanceRoleStrategy}.
     */
    int getCurrentRole();
}
