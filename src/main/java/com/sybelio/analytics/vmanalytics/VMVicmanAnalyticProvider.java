/*
 * Queues analytics events with a persisted running number, then sends them in batches as query
 * strings of GET requests on a background thread. Events enter through track or addEvent, either
 * on the caller's thread or on a single-thread executor, and each is numbered by nextRequestNumber
 * before it joins pendingEvents. scheduleFlush then either sends at once or starts an
 * AnalyticsFlushThread that sleeps until lastSendTime plus flushIntervalMs. sendEvents starts a
 * SendRequestsThread that drains the queue batch by batch. The monitor of pendingEvents guards
 * multi-step queue work. stopAndCollectEvents shuts all of this down by setting a negative
 * interval and clearing the thread and executor references.
 */
package com.sybelio.analytics.vmanalytics;

import app.text.StringHelper;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.sybelio.accessbrowser.utils.analytics.AnalyticsEvent;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

public class VMVicmanAnalyticProvider extends IVMAnalyticProvider.BaseVMAnalyticProvider {
    private static final String LOG_TAG = "VMVicmanAnalyticProv";

    /**
     * Ten seconds; the constructor copies it into flushIntervalMs.
     */
    private static final long FLUSH_INTERVAL_MS = 10L * 1000L;

    public Context context;
    public final IVMAnalyticsUtils utils;

    /**
     * Only mirrors the counter stored in preferences, since nextRequestNumber reloads it before
     * every increment.
     */
    public final AtomicLong requestNumber = new AtomicLong(0);
    /**
     * A positive value enables timed flushing; the initial 10 is replaced in the constructor, and
     * stopAndCollectEvents sets -1 to disable flushing.
     */
    public volatile long flushIntervalMs = 10L;
    /**
     * Base time for isFlushDue, set by SendRequestsThread when it starts sending and again when it
     * finishes.
     */
    public volatile long lastSendTime = System.currentTimeMillis();
    /**
     * Single adds and polls rely on the queue's own thread safety, while collecting, removing,
     * saving and clearing batches synchronize on the queue object itself.
     */
    public final ConcurrentLinkedQueue<IVMAnalyticProvider.EventWithNum> pendingEvents =
            new ConcurrentLinkedQueue<IVMAnalyticProvider.EventWithNum>();

    /**
     * Replaced only while sendLock is held, so at most one new sender is started per check.
     */
    public volatile SendRequestsThread sendRequestsThread;
    /**
     * Holds the pending flush thread, if any; the field itself is nulled on stop, which makes
     * scheduleFlush return early.
     */
    public volatile AtomicReference<AnalyticsFlushThread> flushThread = new AtomicReference<AnalyticsFlushThread>();
    /**
     * One worker with an unbounded queue, so asynchronously added events are numbered and queued
     * in submission order.
     */
    public final AtomicReference<ThreadPoolExecutor> addEventExecutor =
            new AtomicReference<ThreadPoolExecutor>(new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>()));
    public final Object sendLock = new Object();
    public final Object flushLock = new Object();

    public VMVicmanAnalyticProvider(Context context, IVMAnalyticsUtils utils) {
        this.utils = utils;

        // The application context is kept because the provider outlives activities and registers a
        // broadcast receiver.
        this.context = context.getApplicationContext();

        this.utils.getPriority();
        flushIntervalMs = FLUSH_INTERVAL_MS;
    }

    /**
     * With sendImmediately the event is queued on the caller's thread, and the call then blocks on
     * a full synchronous send once an idfa exists; otherwise queuing is handed to the executor.
     */
    @Override
    public void track(IVMAnalyticProvider.VMEvent event, boolean sendImmediately) {
        if (sendImmediately) {
            addEvent(event, false);
            if (VMAnalyticManager.hasIdfa()) {
                sendEvents(false, false);
            }
            pendingEvents.contains(event);
        } else {
            addEvent(event, true);
        }
    }

    /**
     * When the executor is gone or shut down, for example after stopAndCollectEvents, an async
     * request falls back to queuing on the calling thread.
     */
    public void addEvent(final IVMAnalyticProvider.VMEvent event, boolean async) {
        try {
            if (async) {
                ThreadPoolExecutor executor = this.addEventExecutor.get();
                if (executor != null && !executor.isShutdown()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            queueEvent(event, false);
                        }
                    });
                    return;
                }
            }

            queueEvent(event, true);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "add", e);
        }
    }

    /**
     * A false sync argument takes the queue monitor and re-enters with true; the true path
     * numbers, enqueues and schedules a flush without locking.
     */
    public final void queueEvent(IVMAnalyticProvider.VMEvent event, boolean sync) {
        try {
            if (!sync) {
                synchronized (pendingEvents) {
                    queueEvent(event, true);
                    return;
                }
            } else {
                // The number is taken before the add, so queue order matches numbering only while
                // adds are serialized.
                long eventNum = nextRequestNumber();
                pendingEvents.add(new IVMAnalyticProvider.EventWithNum(event, eventNum));
                scheduleFlush(false);
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "add", e);
        }
    }

    /**
     * Appends every pending event's JSON to the array already stored under the important-events
     * key, then empties the queue.
     */
    @SuppressLint("CommitPrefEdits")
    public void saveImportantEvents() {
        JSONArray oldArr = null;
        synchronized (pendingEvents) {
            for (IVMAnalyticProvider.EventWithNum event : pendingEvents) {
            }
            if (pendingEvents.peek() != null) {
                try {
                    SharedPreferences pref = this.context.getSharedPreferences("VMVicmanAnalyticProv", Context.MODE_PRIVATE);
                    String oldEvents = pref.getString("prefs_important_events", null);
                    if (TextUtils.isEmpty(oldEvents)) {
                        oldArr = new JSONArray();
                    } else {
                        oldArr = new JSONArray(oldEvents);
                    }
                    for (IVMAnalyticProvider.EventWithNum event : pendingEvents) {
                        oldArr.put(event.event.toJson());
                    }

                    // commit writes synchronously, so the events are on disk before this method
                    // returns.
                    pref.edit().putString("prefs_important_events", oldArr.toString()).commit();
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "save Important events", e);
                }
            }

            // The queue is cleared whether or not the write above succeeded.
            pendingEvents.clear();
        }

    }

    /**
     * Shuts down the executor, flush thread and sender, records page duration and termination for
     * the wrapper, and returns all events still queued, oldest first.
     */
    public ArrayList<IVMAnalyticProvider.EventWithNum> stopAndCollectEvents() {
        try {
            // getAndSet(null) makes later addEvent calls queue directly; if the executor is
            // already null, the exception is logged and shutdown continues.
            ThreadPoolExecutor executor = this.addEventExecutor.getAndSet(null);
            // Events still waiting for the executor are queued here instead of being dropped.
            for (Runnable pending : executor.shutdownNow()) {
                pending.run();
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "interrupt AddEventExecutor", e);
        }

        // A negative interval makes scheduleFlush, and sendEvents unless forced, return at once from
        // here on.
        this.flushIntervalMs = -1L;
        // Nulling the field stops scheduleFlush from creating new flush threads.
        AtomicReference<AnalyticsFlushThread> threadHolder = this.flushThread;
        if (threadHolder != null) {
            this.flushThread = null;
            AnalyticsFlushThread flushThread = threadHolder.getAndSet(null);
            // SystemClock.sleep keeps sleeping through an interrupt and restores the flag
            // afterwards, so the flush thread wakes at its action time and then returns on its
            // interrupt check.
            if (flushThread != null) {
                try {
                    if (flushThread.isAlive())
                        flushThread.interrupt();
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "interrupt mAnalyticsFlushThread", e);
                }
            }
        }

        // An interrupted sender stops between batches and skips rescheduling in its finally block;
        // during the idfa wait it returns at once.
        try {
            Thread requestsThread = this.sendRequestsThread;
            if (requestsThread != null && requestsThread.getState() != Thread.State.TERMINATED) {
                requestsThread.interrupt();
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "interrupt thread", e);
        }

        // utils must be an AnalyticsWrapper here, or the cast throws out of this method.
        AnalyticsWrapper wrapper = (AnalyticsWrapper) this.utils;
        if (wrapper.lastActivityName != null) {
            // A pageStartTime of -1 means no page is being timed; for example, a background start
            // at uptime 5000 with uptime now 8000 moves the start forward by 3000.
            if (wrapper.pageStartTime != -1L) {
                // Time spent in the background is skipped, as in onStart2, if a background start was recorded.
                wrapper.pageStartTime += wrapper.backgroundStartTime == -1L ? 0L : SystemClock.uptimeMillis() - wrapper.backgroundStartTime;
                wrapper.trackPageDuration(wrapper.lastActivityName, "kill", false);
            }
            AnalyticsEvent.trackAppEnterBackground(wrapper.appContext, wrapper.lastActivityName, "terminated", false);
        }

        // Drains the queue with poll, so events added afterwards are not returned; 400 is only the
        // initial capacity.
        ArrayList<IVMAnalyticProvider.EventWithNum> result = new ArrayList<IVMAnalyticProvider.EventWithNum>(400);
        for (IVMAnalyticProvider.EventWithNum event; (event = pendingEvents.poll()) != null; ) {
            result.add(event);
        }
        return result;
    }

    public final void trimEventQueue() {
        synchronized (pendingEvents) {
            if (pendingEvents.size() - 200 > 0) {
                for (IVMAnalyticProvider.EventWithNum event : pendingEvents) {
                }
            }
        }
    }

    /**
     * The event keeps its original number instead of drawing a new one from the counter, and is
     * copied into a new wrapper.
     */
    public void addEventWithNum(IVMAnalyticProvider.EventWithNum event) {
        try {
            IVMAnalyticProvider.EventWithNum peek = pendingEvents.peek();
            pendingEvents.add(new IVMAnalyticProvider.EventWithNum(event.event, event.num));
            // A flush is scheduled only when the queue was empty just before this add.
            if (peek == null) {
                scheduleFlush(false);
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "addWithNum", e);
        }
    }

    /**
     * For example, with lastSendTime 1000 and an interval of 10000, a flush is due from time 11000
     * on; at 10999 it is not.
     */
    public final boolean isFlushDue() {
        if (this.flushIntervalMs > 0) {
            long t = lastSendTime + this.flushIntervalMs;
            long now = System.currentTimeMillis();
            boolean flush = t <= now;
            // A lastSendTime in the future, as after the wall clock is set back, also counts as
            // due, so the wait cannot stretch out.
            if ((flush) || (lastSendTime > now))
                return true;
        }
        return false;
    }

    /**
     * Locks on the class, so every provider instance shares one persisted counter; a stored 41
     * yields 42 and stores 42, and the first call ever returns 1.
     */
    public final long nextRequestNumber() {
        synchronized (VMVicmanAnalyticProvider.class) {
            long number;
            SharedPreferences pref = this.context.getSharedPreferences("VMVicmanAnalyticProv", Context.MODE_PRIVATE);
            this.requestNumber.set(pref.getLong("prefs_request_number", 0L));
            pref.edit().putLong("prefs_request_number", number = this.requestNumber.addAndGet(1)).commit();
            return number;
        }
    }

    public class SendRequestsThread extends Thread {
        /**
         * Sends batches until the queue is empty, a request fails, removal counts disagree or the
         * thread is interrupted, then reschedules or stops the terminate service.
         */
        @Override
        @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
        public void run() {
            // The session time is recorded only while the app is in the foreground.
            if (!((AnalyticsWrapper) utils).isAppEnterBackground2()) {
                context.getSharedPreferences("VMVicmanAnalyticProv", Context.MODE_PRIVATE)
                        .edit().putLong("prefs_session_time", System.currentTimeMillis()).commit();
            }

            // Wait up to an hour for the idfa to become available
            if (!VMAnalyticManager.hasIdfa()) {
                long startTime = System.currentTimeMillis();
                try {
                    while ((System.currentTimeMillis() - startTime < 3600000L)
                            && (!VMAnalyticManager.hasIdfa())) {
                        Thread.sleep(1000L);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // This return happens before the main try, so the finally block's rescheduling
                    // and lastSendTime update are skipped.
                    return;
                }
            }

            VMAnalyticManager.hasIdfa();
            // Setting this before sending makes isFlushDue measure from the start of this run.
            lastSendTime = System.currentTimeMillis();
            try {
                while (!isInterrupted()) {
                    List<IVMAnalyticProvider.EventWithNum> postedEvents = collectBatch();

                    int postedEventsSize = postedEvents.size();
                    if (postedEventsSize > 0) {
                        String urlBase = "https://" + "log.analytics.example/?";
                        int count = 0;
                        StringBuilder params = new StringBuilder(urlBase);

                        List<VMAnalyticManager.Param> commonParams = null;

                        for (IVMAnalyticProvider.EventWithNum event : postedEvents) {
                            if (count != 0)
                                params.append("&");
                            // Each event in the request is indexed by its position in the batch
                            // and carries its persisted number, followed by its own query string
                            // for that index.
                            params.append("event_num[").append(count).append("]=").append(event.num);
                            params.append('&');
                            params.append(event.event.toQueryString(count));

                            // Common params are taken from the first event in the batch that has
                            // any, and are appended once, since collectBatch grouped events whose
                            // params agree.
                            if (commonParams == null) {
                                commonParams = event.event.commonParams;
                                if (commonParams.size() <= 0)
                                    commonParams = null;
                            }
                            count++;
                            if (isInterrupted())
                                break;
                        }
                        if (commonParams != null) {
                            boolean hasIdfa = false;
                            for (VMAnalyticManager.Param param : commonParams) {
                                params.append('&');
                                params.append(param.key).append('=').append(param.value);
                                if ("idfa".equals(param.key)) {
                                    hasIdfa = true;
                                }
                            }

                            // The manager's idfa is added only when the common params lack one.
                            if ((!hasIdfa) && (VMAnalyticManager.hasIdfa())) {
                                params.append('&');
                                params.append("idfa").append('=').append(VMAnalyticManager.idfa);
                            }
                        }

                        String url = params.toString();
                        // An interrupt before sending leaves the whole batch queued.
                        if (isInterrupted())
                            break;
                        try {
                            utils.sendGetRequest(url);
                            // Only a thrown IOException counts as a failed send; after a send the
                            // batch is removed, and a count mismatch means the queue changed
                            // meanwhile, for example by being cleared or drained, so the loop
                            // stops.
                            int removed = removeSentEvents(postedEvents);
                            if (removed != postedEventsSize) {
                                Log.e(LOG_TAG, "SendRequestsThread: Posted events cann't be removed!");
                                break;
                            }
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "SendRequestsThread: exception while sending request", e);
                            break;
                        }
                    } else
                        break;
                }
            } catch (Throwable e) {
                Log.e(LOG_TAG, "SendRequestsThread", e);
            } finally {
                // This timestamp makes the next scheduled flush wait a full interval after this
                // run, including after a failure.
                lastSendTime = System.currentTimeMillis();
                if (!isInterrupted()) {
                    if (pendingEvents.size() > 200)
                        trimEventQueue();
                    // Under the monitor, remaining events lead to another flush, while an empty
                    // queue in the background lets the terminate service stop.
                    synchronized (pendingEvents) {
                        if (pendingEvents.peek() != null)
                            scheduleFlush(false);
                        else if (((AnalyticsWrapper) utils).isAppEnterBackground2()) {
                            utils.stopTerminateService();
                        }
                    }
                }
            }
        }

        /**
         * Counts how many posted events were still queued and removed them, using the events' own
         * equality.
         */
        @SuppressLint("CommitPrefEdits")
        public final int removeSentEvents(List<IVMAnalyticProvider.EventWithNum> posted) {
            synchronized (pendingEvents) {
                int removed = 0;
                for (IVMAnalyticProvider.EventWithNum entry : posted) {
                    if (pendingEvents.remove(entry))
                        removed++;
                }
                return removed;
            }
        }

        // Takes up to 20 leading events whose common params match the first one's (timestamp and idfa aside)
        public final List<IVMAnalyticProvider.EventWithNum> collectBatch() {
            synchronized (pendingEvents) {
                List<IVMAnalyticProvider.EventWithNum> result = Collections.emptyList();
                Iterator<IVMAnalyticProvider.EventWithNum> it = pendingEvents.iterator();
                if (it.hasNext()) {
                    result = new ArrayList<IVMAnalyticProvider.EventWithNum>(20);
                    IVMAnalyticProvider.EventWithNum first = it.next();
                    result.add(first);
                    List<VMAnalyticManager.Param> params = first.event.commonParams;
                    int paramsCount = params.size();
                    // paramsCount becomes the first event's count without its idfa entries, and is
                    // what every later event must match exactly.
                    Map<String, String> requiredParams = new HashMap<String, String>(paramsCount);
                    for (VMAnalyticManager.Param param : params) {
                        if (("idfa".equals(param.key))) {
                            paramsCount--;
                            continue;
                        }
                        requiredParams.put(param.key, param.value);
                    }
                    int count = 1;

                    while ((it.hasNext())) {
                        IVMAnalyticProvider.EventWithNum next = it.next();
                        int matched = 0;
                        paramLoop:
                        for (VMAnalyticManager.Param param : next.event.commonParams) {
                            switch (param.key) {
                                // Timestamp never needs to match, but falls through to be counted
                                // as matched.
                                case "timestamp": {
                                    break;
                                }
                                // Idfa is skipped without being counted, mirroring its exclusion
                                // from paramsCount.
                                case "idfa": {
                                    continue;
                                }
                                // A missing key compares as null, so an extra key with a non-null
                                // value fails the match.
                                default: {
                                    if (!TextUtils.equals(requiredParams.get(param.key), param.value))
                                        break paramLoop;
                                }
                            }
                            matched++;
                        }
                        // For example, if the first event has app, ver, timestamp and idfa,
                        // paramsCount is 3; a later event with equal app and ver and any timestamp
                        // matches 3 and joins, while one with a different ver stops at ver and
                        // ends the batch, leaving it and all later events for the next batch.
                        if (matched != paramsCount) break;

                        result.add(next);
                        count++;
                        // count starts at 1 for the first event, so batches hold at most 20
                        // events.
                        if (count >= 20) {
                            break;
                        }

                    }
                }

                return result;
            }
        }
    }

    /**
     * Registered by sendEvents when the network is down; it stays registered until a broadcast
     * arrives while the network is available, then flushes asynchronously.
     */
    public final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (utils.isNetworkAvailable()) {
                context.unregisterReceiver(this);
                flushEventsNow(VMVicmanAnalyticProvider.this);
            }
        }
    };
    public final IntentFilter wifiStateFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");

    /**
     * Returns true when nothing is pending, when sending is disabled and not forced, or when a
     * synchronous run empties the queue; returns false when events remain, including when an async
     * call finds a sender already running.
     */
    public boolean sendEvents(boolean async, boolean force) {
        if (pendingEvents.peek() == null) {
            return true;
        }
        if (this.flushIntervalMs <= 0 && !force) {
            return true;
        }

        // Without a network, a forced send saves the events to preferences and clears the queue,
        // while a normal send waits for the Wi-Fi receiver.
        if (!this.utils.isNetworkAvailable()) {
            if (force)
                saveImportantEvents();
            else
                this.context.registerReceiver(this.wifiStateReceiver, this.wifiStateFilter);
            return false;
        }
        synchronized (this.sendLock) {
            if ((this.sendRequestsThread == null) || (this.sendRequestsThread.getState() == Thread.State.TERMINATED))
                try {
                    if (pendingEvents.peek() == null) {
                        return true;
                    }
                    this.sendRequestsThread = new SendRequestsThread();
                    this.sendRequestsThread.start();
                    // An unforced async call returns as soon as the sender has started.
                    if ((!force) && (async))
                        return true;
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "sendRequestsAsync Throwable", e);
                }
        }
        // Forced or synchronous calls wait for the current sender, then try one more run if events
        // are left.
        if ((force) || (!async)) {
            Thread runningThread = this.sendRequestsThread;
            if ((runningThread != null) && (runningThread.getState() != Thread.State.TERMINATED)) {
                try {
                    runningThread.join();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // Events can remain after a run that stopped on an error or an interrupt.
            if (pendingEvents.peek() != null) {
                if (!this.utils.isNetworkAvailable()) {
                    if (force)
                        saveImportantEvents();
                    return false;
                }
                SendRequestsThread thread;
                synchronized (this.sendLock) {
                    if (pendingEvents.peek() == null) {
                        return true;
                    }

                    thread = new SendRequestsThread();
                    this.sendRequestsThread = thread;
                    thread.start();
                }
                try {
                    thread.join();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (pendingEvents.peek() == null) {
                    return true;
                }

                // A forced send saves whatever is still queued after the second run.
                if (force)
                    saveImportantEvents();
            }
        }

        return false;
    }

    /**
     * Sends asynchronously and without forcing; used by the Wi-Fi receiver and the flush thread.
     */
    public static boolean flushEventsNow(VMVicmanAnalyticProvider provider) {
        return provider.sendEvents(true, false);
    }

    /**
     * For example, with lastSendTime 50000, an interval of 10000 and the time now 52000, the
     * target is 60000 and a flush thread sleeps 8000 ms; at 61000 the flush is due, the target
     * becomes 0 and events are sent at once.
     */
    public final void scheduleFlush(boolean async) {
        if (pendingEvents.peek() == null) {
            return;
        }
        if (this.flushIntervalMs <= 0) {
            return;
        }

        // An async call or a due flush yields 0, which always falls through to an immediate send.
        long time = (!async) && (!isFlushDue()) ? this.lastSendTime + this.flushIntervalMs : 0L;
        if (this.flushThread == null) {
            return;
        }
        // Targets within 10 ms of now are treated as due.
        if (time - 10L > System.currentTimeMillis()) {
            synchronized (this.flushLock) {
                AnalyticsFlushThread pendingThread;
                AtomicReference<AnalyticsFlushThread> threadHolder = this.flushThread;
                if (threadHolder == null) {
                    return;
                }
                pendingThread = threadHolder.get();
                try {
                    if (pendingThread != null) {
                        // A pending thread aimed within 10 ms of the same target is reused instead
                        // of being replaced.
                        if (Math.abs(time - pendingThread.actionTime) < 10L) {
                            return;
                        }
                        if (pendingThread.getState() != Thread.State.TERMINATED) {
                            pendingThread.interrupt();
                        }
                    }

                    pendingThread = new AnalyticsFlushThread(time);
                    threadHolder.set(pendingThread);
                    // The thread starts only if stopAndCollectEvents has not replaced the holder
                    // while it was being created.
                    if (this.flushThread == threadHolder) {
                        pendingThread.start();
                    }
                    return;
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "onStart", e);
                }
            }
        }
        // Also reached when creating the flush thread throws, so events are sent at once instead
        // of waiting.
        sendEvents(true, false);
    }

    /**
     * One-shot timer that sleeps until actionTime and then flushes or reschedules; an interrupt
     * before or after the sleep cancels it.
     */
    public class AnalyticsFlushThread extends Thread {
        /**
         * Wall-clock time in milliseconds at which the flush should happen.
         */
        public final long actionTime;

        public AnalyticsFlushThread(long actionTime) {
            this.actionTime = actionTime;
        }

        @Override
        public void run() {
            try {
                if (isInterrupted()) {
                    return;
                } else {
                    long sleep = this.actionTime - System.currentTimeMillis();

                    // A past or imminent target skips the sleep.
                    if (sleep > 1L) {
                        SystemClock.sleep(sleep);

                        if (isInterrupted()) {
                            return;
                        }
                    }
                    // If a send moved lastSendTime while this thread slept, the flush is not yet
                    // due and a new target is scheduled instead.
                    if (isFlushDue()) {
                        flushEventsNow(VMVicmanAnalyticProvider.this);
                    } else if (pendingEvents.peek() != null) {
                        scheduleFlush(false);
                    }
                }
            } catch (Throwable e) {
                Log.e(LOG_TAG, StringHelper.newBuilder("AnalyticsFlushThread, actionTime = ").append(this.actionTime).toString(), e);
                // The error is logged with the target time and then rethrown, ending the thread.
                throw e;
            }
        }
    }

    /**
     * Services the provider calls for sending requests, checking the network and stopping the
     * terminate service once the queue is empty in the background.
     */
    public interface IVMAnalyticsUtils {
        int getPriority();

        /**
         * A thrown IOException ends the current send run and leaves the batch queued.
         */
        boolean sendGetRequest(String url) throws IOException;

        boolean isNetworkAvailable();

        void stopTerminateService();

        boolean isSessionTimedOut();
    }
}
