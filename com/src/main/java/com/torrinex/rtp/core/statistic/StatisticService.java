package com.torrinex.rtp.core.statistic;

/**
 * Receives the statistic events of calls; implementations are listed in
 * META-INF/services/com.torrinex.rtp.core.statistic.StatisticService.
 */
public interface StatisticService {

    void collect(StatisticEvent statisticEvent);
}
