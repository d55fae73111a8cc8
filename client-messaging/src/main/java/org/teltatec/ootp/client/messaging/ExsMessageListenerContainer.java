/*
 * Runs the dispatcher's parameterless pollAndDispatch repeatedly, waiting a fixed delay after each
 * run ends, with the first run after an initial delay. The defaults are one minute before the
 * first run and five minutes between runs. Scheduling happens once, in start, which runs either
 * from afterPropertiesSet when autoStart is true or from a manual call. Delays must be set before
 * start, since later changes do not reach the existing schedule. The running flag only prevents a
 * second schedule; nothing here stops polling.
 */
package org.teltatec.ootp.client.messaging;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.util.Assert;

/**
 * 消息轮询监听容器。
 */
public class ExsMessageListenerContainer implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(ExsMessageListenerContainer.class);

    private final PollableExsMessageDispatcher messageDispatcher;
    private final TaskScheduler taskScheduler;

    private Duration delay = Duration.ofMinutes(5);
    private Duration initialDelay = Duration.ofMinutes(1);
    private boolean autoStart = true;
    private boolean running = false;

    public ExsMessageListenerContainer(PollableExsMessageDispatcher messageDispatcher, TaskScheduler taskScheduler) {
        this.messageDispatcher = messageDispatcher;
        this.taskScheduler = taskScheduler;
    }

    // ========== getters and setters ==========

    public Duration getDelay() {
        return delay;
    }

    public void setDelay(Duration delay) {
        this.delay = delay;
    }

    public Duration getInitialDelay() {
        return initialDelay;
    }

    public void setInitialDelay(Duration initialDelay) {
        this.initialDelay = initialDelay;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PollableExsMessageDispatcher getMessageDispatcher() {
        return messageDispatcher;
    }

    public TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Both arguments are checked here rather than in the constructor, before any automatic
        // start.
        Assert.notNull(messageDispatcher, "messageDispatcher is required.");
        Assert.notNull(taskScheduler, "taskScheduler is required.");
        if(autoStart) {
            start();
        }
    }

    public void start() {
        if (!running) {
            log.debug("启动消息监听...");
            //启动轮询线程
            Runnable task = messageDispatcher::pollAndDispatch;
            // A ThreadPoolTaskScheduler's own executor gets the delays in milliseconds; the
            // defaults give 60000 ms initially and 300000 ms between runs.
            // getScheduledThreadPoolExecutor throws IllegalStateException if that scheduler has
            // not been initialized. Other schedulers receive a start instant computed as now plus
            // initialDelay.
            if(taskScheduler instanceof ThreadPoolTaskScheduler) {
                ThreadPoolTaskScheduler threadPoolTaskScheduler = (ThreadPoolTaskScheduler) taskScheduler;
                ScheduledThreadPoolExecutor executor = threadPoolTaskScheduler.getScheduledThreadPoolExecutor();
                executor.scheduleWithFixedDelay(task, initialDelay.toMillis(), delay.toMillis(), TimeUnit.MILLISECONDS);
            }else {
                taskScheduler.scheduleWithFixedDelay(task, Instant.now().plus(initialDelay), delay);
            }
            // The flag is set only after scheduling returns, so a schedule that throws leaves the
            // container able to try start again.
            running = true;
        }else{
            log.warn("消息监听程序已经启动");
        }
    }

}
