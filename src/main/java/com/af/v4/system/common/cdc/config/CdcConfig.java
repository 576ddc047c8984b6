/*
 * Holds the change-capture job settings that Spring binds from properties under the cdc prefix
 * through the setters. SQLServerCdcSource reads them to set parallelism, checkpointing, the
 * restart policy and the startup mode. ClickhouseSink reads the sink entry to pick its target data
 * source. The class is Serializable because ClickhouseSink keeps a reference to it, and Flink
 * serializes that sink function when it ships the job.
 */
package com.af.v4.system.common.cdc.config;

import com.af.v4.system.common.cdc.CdcDataSource;

import java.io.Serializable;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Configuration(proxyBeanMethods = false)
@ConfigurationProperties(prefix = "cdc")
@Component
public class CdcConfig implements Serializable {
    //设置并行度
    private Integer parallelism;
    //是否是全量采集(true)还是增量采集
    private Boolean totalQuantity;
    //checkpoint 间隔，单位为毫秒
    private Long checkpointInterval;
    //checkpoint 模式：exactly 为精准一次性，其他为至少一次性
    private String checkpointMode;
    //checkpoint 超时时间，超时未完成则被丢弃
    private Long checkpointTimeout;
    //设置状态快照保存到哪里
    private String checkpointDataUri;
    //重启尝试次数
    private Integer restartNumber;
    //尝试恢复时间间隔
    private Long attempToRestartDelay;
    //定义数据源
    private CdcDataSource source;
    //定义数据输出
    private CdcDataSource sink;

    /**
     * Unboxed into env.setParallelism, so a missing value fails job startup with a
     * NullPointerException.
     */
    public Integer getParallelism() {
        return parallelism;
    }

    public void setParallelism(Integer parallelism) {
        this.parallelism = parallelism;
    }

    /**
     * Unboxed in buildDataChangeSource, so it must be set: true starts with a full snapshot
     * (initial), false reads only new changes (latest).
     */
    public Boolean getTotalQuantity() {
        return totalQuantity;
    }

    public void setTotalQuantity(Boolean totalQuantity) {
        this.totalQuantity = totalQuantity;
    }

    public Long getCheckpointInterval() {
        return checkpointInterval;
    }

    public void setCheckpointInterval(Long checkpointInterval) {
        this.checkpointInterval = checkpointInterval;
    }

    /**
     * Only the exact string "exactly" selects exactly-once; any other value, including null, gives
     * at-least-once.
     */
    public String getCheckpointMode() {
        return checkpointMode;
    }

    public void setCheckpointMode(String checkpointMode) {
        this.checkpointMode = checkpointMode;
    }

    public Long getCheckpointTimeout() {
        return checkpointTimeout;
    }

    public void setCheckpointTimeout(Long checkpointTimeout) {
        this.checkpointTimeout = checkpointTimeout;
    }

    public String getCheckpointDataUri() {
        return checkpointDataUri;
    }

    public void setCheckpointDataUri(String checkpointDataUri) {
        this.checkpointDataUri = checkpointDataUri;
    }

    public Integer getRestartNumber() {
        return restartNumber;
    }

    public void setRestartNumber(Integer restartNumber) {
        this.restartNumber = restartNumber;
    }

    /**
     * Paired with getRestartNumber in a fixed-delay restart strategy, so a restart limit of 3 with
     * a delay of 10000 means up to three restarts spaced ten seconds apart.
     */
    public Long getAttempToRestartDelay() {
        return attempToRestartDelay;
    }

    public void setAttempToRestartDelay(Long attempToRestartDelay) {
        this.attempToRestartDelay = attempToRestartDelay;
    }

    public CdcDataSource getSource() {
        return source;
    }

    public void setSource(CdcDataSource source) {
        this.source = source;
    }

    public CdcDataSource getSink() {
        return sink;
    }

    public void setSink(CdcDataSource sink) {
        this.sink = sink;
    }
}
