package com.baidu.bigpipe.protocol.meta;

/**
 * Subscribers read from the slave broker of a group; publishing always goes to the master.
 */
public class DefaultPipeletInstanceRoleStrategy implements PipeletInstanceRoleSelectStrategy {

    @Override
    public int getCurrentRole() {
        return SLAVE_ROLE;
    }
}
