package cn.dorvedor.core.server;

import cn.dorvedor.Recorder;
import cn.dorvedor.core.annotation.FilterMessage;
import cn.dorvedor.core.annotation.FilterTask;
import cn.dorvedor.core.annotation.SubscribeMessage;
import cn.dorvedor.core.annotation.TaskFunction;
import cn.dorvedor.core.annotation.TaskParameter;
import cn.dorvedor.core.annotation.TaskProperties;
import cn.dorvedor.core.server.executor.AbstractTask;
import cn.dorvedor.core.server.message.MessageHandle;
import cn.dorvedor.module.communication.TCPRespStatusType;
import cn.dorvedor.module.communication.TCPResponse;
import cn.dorvedor.util.scan.ClasspathPackageScanner;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * All tests share the one ServerManager in the JVM, so tasks and topics from one test remain for
 * the next. Assertions look for their own entries, not exact totals.
 */
class ServerManagerTest {

    @TaskProperties(name = "ParamTask")
    public static class ParamTask extends AbstractTask {
        @TaskParameter(name = "rate", value = "10", event = "onRate")
        private int rate;
        @TaskParameter(name = "label", value = "default")
        private String label;
        /**
         * Asserted to be 50, so the injected 25 must already be in rate when this initialiser
         * runs.
         */
        private final int doubled = rate * 2;
        // the event runs on the task's thread, maybe before this class's own field initialisers
        static final List<Integer> EVENTS = new CopyOnWriteArrayList<>();

        @TaskFunction(name = "onRate")
        public void onRate(int rate) {
            EVENTS.add(rate);
        }
    }

    @Test
    void parametersTakeDefaultOrSystemPropertyAndRunTheirEvent() throws Exception {
        // Overrides the annotation default of 10 and stays set for the rest of the JVM.
        System.setProperty("ParamTask.rate", "25");
        // Not registered, yet parameters and events still work on it.
        ParamTask task = new ParamTask();
        assertEquals(25, ServerManager.me().getConfig(task, "rate"));
        assertEquals("default", ServerManager.me().getConfig(task, "label"));
        assertEquals(50, task.doubled);

        ServerManager.me().setConfig(task, "rate", 5);
        assertEquals(5, task.rate);
        // Two events: 25 from construction, then 5 from setConfig. EVENTS is static, so this
        // relies on ParamTask being built only here.
        waitFor(() -> ParamTask.EVENTS.size() == 2);
        assertEquals(List.of(25, 5), ParamTask.EVENTS);
    }

    @TaskProperties(name = "WorkTask")
    public static class WorkTask extends AbstractTask {
        final List<String> log = new CopyOnWriteArrayList<>();
        final AtomicInteger running = new AtomicInteger();
        volatile boolean overlapped;

        public WorkTask(String... name) {
            super(name);
        }

        @TaskFunction(name = "work")
        public void work(String tag) throws InterruptedException {
            overlapped |= running.incrementAndGet() > 1;
            Thread.sleep(20);
            log.add(tag + "@" + Thread.currentThread().getName());
            running.decrementAndGet();
        }

        @TaskFunction(name = "fail")
        public void fail() {
            throw new IllegalStateException("expected failure");
        }
    }

    @Test
    void functionsRunByNameOneAtATimeOnTheTasksThread() throws Exception {
        WorkTask task = ServerManager.me().register(new WorkTask());
        long start = System.currentTimeMillis();
        // Queued first but delayed 150 ms, so it runs last.
        ServerManager.me().run(task, 150L, "work", "late");
        ServerManager.me().run(task, "work", "a");
        // This and the missing function both throw on the task thread. The error is printed and
        // the queue goes on.
        ServerManager.me().run(task, "fail");
        ServerManager.me().run(task, "missing");
        Thread other = new Thread(() -> ServerManager.me().run(task, "work", "b"));
        other.start();
        // Joined before waiting, so "b" is queued after "a" and the log order is fixed. It still
        // runs on the task's thread.
        other.join();
        waitFor(() -> task.log.size() == 2);
        assertEquals(List.of("a@WorkTask", "b@WorkTask"), task.log);

        waitFor(() -> task.log.size() == 3);
        assertTrue(System.currentTimeMillis() - start >= 150);
        assertEquals("late@WorkTask", task.log.get(2));
        assertFalse(task.overlapped);
    }

    @TaskProperties(name = "Listener")
    public static class Listener extends AbstractTask {
        final List<Object> seen = new CopyOnWriteArrayList<>();

        @SubscribeMessage(topic = "numbers")
        @TaskFunction(name = "onNumber")
        public void onNumber(Integer number) {
            seen.add(number);
        }

        @FilterTask
        @TaskFunction(name = "onTask")
        public void onTask(AbstractTask task) {
            seen.add(task.getName());
        }

        @FilterMessage
        @TaskFunction(name = "onHandle")
        public void onHandle(MessageHandle handle) {
            seen.add(handle.getTopic());
        }
    }

    @Test
    void topicsReachSubscribersCallbacksAndTheNewestValue() throws Exception {
        // Created before the listener, so register must attach the subscription to this existing
        // handle.
        MessageHandle<Integer> handle = ServerManager.me().getOrCreateMessageHandle("numbers", null);
        assertNull(handle.getFirstData());
        Listener listener = ServerManager.me().register(new Listener());
        Recorder recorder = Recorder.of("numbers");
        handle.pushSubData(1);
        handle.pushSubData(2);

        assertSame(handle, ServerManager.me().getOrCreateMessageHandle("numbers", null));
        assertEquals(2, handle.getFirstData());
        assertEquals(List.of(1, 2), recorder.await("numbers", 2));
        waitFor(() -> listener.seen.contains(2));
        // Deliveries to one task keep push order.
        assertTrue(listener.seen.indexOf(1) < listener.seen.indexOf(2));

        // and so do its subscriptions
        Listener newer = ServerManager.me().register(new Listener());
        handle.pushSubData(3);
        waitFor(() -> newer.seen.contains(3));
        // Gives the replaced listener's thread time to get 3 if it were still subscribed.
        Thread.sleep(100);
        assertFalse(listener.seen.contains(3));
    }

    @Test
    void filtersSeeTasksAndHandlesBeforeAndAfterUntilRemoved() throws Exception {
        WorkTask before = ServerManager.me().register(new WorkTask("Before"));
        ServerManager.me().getOrCreateMessageHandle("old_topic", null);
        Listener listener = ServerManager.me().register(new Listener());
        ServerManager.me().register(new WorkTask("After"));
        ServerManager.me().getOrCreateMessageHandle("new_topic", null);
        // SystemInfoTask comes from me() itself. Before and old_topic existed before the listener,
        // while After and new_topic came later.
        waitFor(() -> listener.seen.containsAll(List.of("SystemInfoTask", "Before", "After", "old_topic", "new_topic")));
        // A task's filter never receives the task itself.
        assertFalse(listener.seen.contains("Listener"));

        ServerManager.me().removeRegisterTaskCallback(listener, "onTask");
        ServerManager.me().register(new WorkTask("Later"));
        ServerManager.me().getOrCreateMessageHandle("later_topic", null);
        // Waiting for later_topic also covers Later: its filter call would have been queued on the
        // same thread before this one.
        waitFor(() -> listener.seen.contains("later_topic"));
        Thread.sleep(100);
        assertFalse(listener.seen.contains("Later"));

        // a unique task replaces the one of the same name; unique = false ones stand side by side
        WorkTask again = ServerManager.me().register(new WorkTask("Before"));
        assertNotSame(before, ServerManager.me().getTaskByName("Before"));
        assertSame(again, ServerManager.me().getTaskByName("Before"));
        Recorder.of();
        Recorder.of();
        // Both Recorders stay because they are unique = false.
        assertEquals(2, ServerManager.me().getTasks().stream().filter(t -> t.getName().equals("Recorder")).count());

        // a replaced task's filters go with it
        Listener replaced = ServerManager.me().register(new Listener());
        // Replaces the Listener above, so only newest's filters see what follows.
        Listener newest = ServerManager.me().register(new Listener());
        ServerManager.me().register(new WorkTask("Last"));
        ServerManager.me().getOrCreateMessageHandle("last_topic", null);
        waitFor(() -> newest.seen.containsAll(List.of("Last", "last_topic")));
        Thread.sleep(100);
        assertFalse(replaced.seen.contains("Last") || replaced.seen.contains("last_topic"));
    }

    @Test
    void callAnswersThisServersFunctions() {
        ServerManager.me().register(new WorkTask());
        String me = ServerManager.getIdentification();
        TCPResponse names = ServerManager.me().call(me, "SystemInfoTask", "getTaskNames");
        assertEquals(TCPRespStatusType.SUCCESS, names.getStatus());
        assertTrue(((List<?>) names.getResult(null)).containsAll(List.of("SystemInfoTask", "WorkTask")));
        TCPResponse events = ServerManager.me().call(me, "SystemInfoTask", "getEventNames", "WorkTask");
        assertEquals(List.of("fail", "work"), events.getResult(null));

        assertEquals(TCPRespStatusType.FAILURE, ServerManager.me().call(me, "NoSuchTask", "getTaskNames").getStatus());
        assertEquals(TCPRespStatusType.FAILURE, ServerManager.me().call(me, "WorkTask", "fail").getStatus());
        // A different identification fails even though the task exists.
        assertEquals(TCPRespStatusType.FAILURE, ServerManager.me().call(me + "-other", "SystemInfoTask", "getTaskNames").getStatus());
    }

    @Test
    void scannerFindsTheCanNodeClasses() {
        assertTrue(new ClasspathPackageScanner("cn.dorvedor.module.driver.canbus").getScanResult().containsAll(List.of(
                "cn.dorvedor.module.driver.canbus.BroadcastCanNode", "cn.dorvedor.module.driver.canbus.ECUCanNode",
                "cn.dorvedor.module.driver.canbus.MCUCanNode", "cn.dorvedor.module.driver.canbus.TCUCanNode",
                "cn.dorvedor.module.driver.canbus.VCUCanNode")));
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails after 5 s.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }
}
