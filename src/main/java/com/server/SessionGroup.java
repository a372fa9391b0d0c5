/*
 * Holds a named set of channels keyed by player id in a concurrent map; adding the same id again
 * replaces that player's channel.
 */
package com.server;

import io.netty.channel.Channel;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionGroup {
    private final String name;
    private final Map<Integer, Channel> channels;

    public SessionGroup(String name) {
        this.name = name;
        channels = new ConcurrentHashMap<>();
    }

    public void addChannel(int playerId, Channel channel) {
        channels.put(playerId, channel);
    }

    public void removeChannel(int playerId) {
        channels.remove(playerId);
    }

    public String getName() {
        return name;
    }

    // 可用于遍历
    public Collection<Channel> channels() {
        // Returns a live view: iterating it sees concurrent adds and removes without locking or
        // throwing.
        return this.channels.values();
    }

    /**
     * Returns the backing map itself, so any change made through it changes the group.
     */
    public Map<Integer, Channel> getAllChannels() {
        return this.channels;
    }
}
