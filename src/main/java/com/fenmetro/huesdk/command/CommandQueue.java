/*
 * Rate-limits bridge commands. addCommand runs a command at once when it is a status update, or
 * when the queue is empty and fewer than the configured commands per second started in the last
 * second; otherwise it appends the command to a FIFO queue. A runnable on the given Handler drains
 * the queue up to the remaining allowance and reposts itself at the auto-command interval until
 * stopped. Each command runs its targets on an RxJava io thread and delivers its processed result
 * on the Android main thread, while a counter tracks commands in flight.
 */
package com.fenmetro.huesdk.command;

import android.os.Handler;
import android.support.v4.util.ArrayMap;

import com.google.common.collect.EvictingQueue;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.utils.HuePropertiesWrapper;
import com.fenmetro.huesdk.utils.Logger;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CommandQueue {

    private static final Logger logger = Logger.create(CommandQueue.class);

    private final Handler handler;
    private final HuePropertiesWrapper configuration;
    private final AtomicInteger inProgressCounter;
    private final LinkedList<HueCommand> queue;
    /**
     * Start times of the last five non-status commands; older entries are evicted, so the rolling
     * count never exceeds five.
     */
    private final EvictingQueue<Long> commandTimes;

    public CommandQueue(Handler handler, HuePropertiesWrapper config) {
        this.handler = handler;
        this.configuration = config;
        this.inProgressCounter = new AtomicInteger(0);
        this.queue = new LinkedList<>();
        this.commandTimes = EvictingQueue.create(5);
    }

    public synchronized void addCommand(HueCommand command) {
        logger.debug("New command arrived");
        // Status updates bypass both the queue and the limit. Example: with a limit of three per
        // second and three commands started in the last second, a new command is queued even if
        // the queue is empty.
        if(command.isStatusUpdateCommand() || (isQueueEmpty() && getRollingCommandCount() < configuration.getCommandsPerSecond())) {
            runCommand(command);
        } else {
            synchronized (queue) {
                queue.add(command);
            }
        }
    }

    private boolean isQueueEmpty() {
        synchronized (queue) {
            return queue.isEmpty();
        }
    }

    public void startCommandSender() {
        handler.post(autoCommandSender);
    }

    public void stopCommandSender() {
        handler.removeCallbacks(autoCommandSender);
    }

    private Runnable autoCommandSender = new Runnable() {
        @Override
        public void run() {
            // Zero or negative once the limit is reached, so the loop runs nothing this tick.
            int commandsCanRun = configuration.getCommandsPerSecond() - getRollingCommandCount();

            synchronized (queue) {
                for(int i = 0; i < commandsCanRun && !queue.isEmpty(); i++) {
                    CommandQueue.this.runCommand(queue.removeFirst());
                }
            }
            // Reposts on every tick, even when nothing ran, until stopCommandSender removes the
            // callback.
            reschedule();
        }

        private void reschedule() {
            handler.postDelayed(this, configuration.getAutoCommandInterval());
        }
    };

    public boolean isCommandRunning() {
        return inProgressCounter.get() > 0;
    }

    private<Result, ProcessResult> void runCommand(final HueCommand<Result, ProcessResult> command) {
        // Incremented before subscribing and decremented in onNext or onError, so isCommandRunning
        // stays true while the command runs.
        inProgressCounter.incrementAndGet();
        Observable
                .fromCallable(new CommandCallable<>(command))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ProcessResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        inProgressCounter.decrementAndGet();
                        logger.error("There was an error executing the command %s, error: %s", command.getClass().getSimpleName(), e);
                    }

                    @Override
                    public void onNext(ProcessResult result) {
                        inProgressCounter.decrementAndGet();
                        command.onResultProcessed(result);
                    }
                });

        // Status updates are not timed, so they never use up the per-second allowance.
        if (!command.isStatusUpdateCommand()) {
            synchronized (commandTimes) {
                commandTimes.add(System.currentTimeMillis());
            }
        }
    }

    private int getRollingCommandCount() {
        synchronized (commandTimes) {
            // Only timestamps newer than now minus 1000 ms count.
            long ignoreTime = System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
            int count = 0;
            for (Long time : commandTimes) {
                if (time > ignoreTime) {
                    count++;
                }
            }
            return count;
        }
    }

    private static class CommandCallable<Result, ProcessResult> implements Callable<ProcessResult> {
        private final HueCommand<Result, ProcessResult> command;

        private CommandCallable(HueCommand<Result, ProcessResult> command) {
            this.command = command;
        }

        @Override
        public ProcessResult call() throws Exception {
            Map<String, Result> result = new ArrayMap<>();
            // Bridges run one after another on the io thread; an exception from any of them skips
            // the rest and goes to onError, so onResultProcessed is not called. A repeated serial
            // keeps only the last result.
            for(BridgeData bridge : command.getTargets()) {
                result.put(bridge.getSerialNumber(), command.executeOnBridge(bridge));
            }
            return command.onCommandResult(result);
        }
    }
}
