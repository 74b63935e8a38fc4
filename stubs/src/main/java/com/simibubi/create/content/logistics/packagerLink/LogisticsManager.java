// Stand-in for Create's LogisticsManager: the cached stock summary of each network.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.UUID;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

public class LogisticsManager {
    public static final Cache<UUID, Object> SUMMARIES = CacheBuilder.newBuilder().build();
}
