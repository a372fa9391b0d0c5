/*
 * Receives only the id of the player who went offline.
 */
package com.server;

/**
 * 玩家下线处理，由游戏提供实现的Spring bean
 */
public interface LogoutHandler {
    public void handleLogout(int playerId);
}
