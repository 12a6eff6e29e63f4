/*
 * Exercises FairBlockingQueue with JUnit 5 tests covering its most-recently-offered-first order,
 * the Collection operations it supports or rejects, and its refusal of null elements. The central
 * path is the hand-off: an offer made while a consumer is registered goes straight to the
 * longest-registered waiter instead of entering the queue, and `size()` shows which way each
 * element went. Many tests start extra threads and coordinate them with CountDownLatch,
 * AtomicReference and sleeps, so their timing assertions leave slack. The async tests drive
 * `pollAsync` futures through delivery, cancellation, `cancelWaiters` and timeout, and they
 * require that no stale waiter keeps consuming later elements. Each test builds its own queue, so
 * no state is shared between tests apart from the stateless `awaitUntil` helper.
 */
package org.apache.tomcat.jdbc.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class TestFairBlockingQueue {

    @Test
    void pollTimesOutOnEmptyQueue() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        long start = System.currentTimeMillis();
        assertNull(queue.poll(200, TimeUnit.MILLISECONDS));
        // The floor is 150 ms rather than 200 to leave room for coarse `currentTimeMillis` ticks.
        // It still proves that poll waited instead of returning null at once.
        assertTrue(System.currentTimeMillis() - start >= 150, "poll must honour its timeout");
        assertEquals(0, queue.size());
    }

    @Test
    void mostRecentlyOfferedElementIsPolledFirst() {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        assertTrue(queue.offer("first"));
        assertTrue(queue.offer("second"));
        assertTrue(queue.offer("third"));
        assertEquals(3, queue.size());

        // Offering first, second, third yields third, second, first, so the queue behaves as a
        // stack toward plain poll.
        assertEquals("third", queue.poll());
        assertEquals("second", queue.poll());
        assertEquals("first", queue.poll());

        assertEquals(0, queue.size());
        // An untimed `poll()` on an empty queue must return null immediately rather than block.
        assertNull(queue.poll());
    }

    @Test
    void supportedCollectionOperationsTrackQueuedElements() {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        queue.offer("keep");
        queue.offer("drop");

        assertTrue(queue.contains("keep"));
        assertTrue(queue.contains("drop"));
        assertFalse(queue.isEmpty());
        // `remove(Object)` reports true only when the element was present, so the repeated call on
        // the same value must report false.
        assertTrue(queue.remove("drop"), "an idle element must be removable");
        assertFalse(queue.remove("drop"), "a second removal must report nothing removed");
        assertEquals(1, queue.size());
        assertFalse(queue.contains("drop"));

        queue.add("added");
        // Only the count and membership are checked, because this test does not fix the iteration
        // order.
        List<String> seen = new ArrayList<>();
        for (String element : queue) {
            seen.add(element);
        }
        assertEquals(2, seen.size(), "the iterator must see both queued elements");
        assertTrue(seen.contains("added"));
    }

    @Test
    void iteratorRemoveRequiresAnInterveningNext() {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        queue.offer("drop");
        queue.offer("keep");

        Iterator<String> iterator = queue.iterator();
        // The Iterator contract forbids `remove()` until `next()` has returned an element.
        assertThrows(IllegalStateException.class, iterator::remove,
                "remove() before the first next() must fail per the Iterator contract");

        // After `next()`, exactly one `remove()` is allowed. With two elements this leaves size 1,
        // which is why the later size check expects 1 and not 0.
        iterator.next();
        iterator.remove();

        assertThrows(IllegalStateException.class, iterator::remove,
                "a second remove() without an intervening next() must fail per the Iterator contract");
        assertEquals(1, queue.size(), "the failed second remove() must not remove a further element");
    }

    @Test
    void iteratorRemoveTakesTheElementOutOfTheLiveQueue() {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        queue.offer("drop");
        queue.offer("keep");

        Iterator<String> iterator = queue.iterator();
        // The assertions after this loop check that removal through the iterator changed the queue
        // itself, not only whatever the iterator walks over.
        while (iterator.hasNext()) {
            if ("drop".equals(iterator.next())) {
                iterator.remove();
            }
        }

        assertEquals(1, queue.size(), "the removed element must leave the live queue");
        assertFalse(queue.contains("drop"));
        assertTrue(queue.contains("keep"), "the other elements must stay in the queue");
        // `removeIf` returns true when it removed at least one element and false on the now-empty
        // queue, which the next two assertions check in turn.
        assertTrue(queue.removeIf("keep"::equals));
        assertEquals(0, queue.size());
        assertFalse(queue.removeIf("keep"::equals));
    }

    @Test
    void nullElementsAreRejectedByEveryInsertionPath() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        // Every insertion path throws NullPointerException, including the timed offer and
        // `addAll`, whose list holds a single null.
        assertThrows(NullPointerException.class, () -> queue.offer(null));
        assertThrows(NullPointerException.class, () -> queue.add(null));
        assertThrows(NullPointerException.class, () -> queue.put(null));
        assertThrows(NullPointerException.class, () -> queue.offer(null, 10, TimeUnit.MILLISECONDS));
        assertThrows(NullPointerException.class, () -> queue.addAll(Collections.singletonList(null)));

        // None of the rejected calls may leave anything behind. `contains(null)` and
        // `remove(null)` must answer false rather than throw.
        assertEquals(0, queue.size(), "a rejected element must not enter the queue");
        assertFalse(queue.contains(null));
        assertFalse(queue.remove(null));
    }

    @Test
    void rejectedNullOfferDoesNotConsumeTheWaiterSlot() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        Future<String> future = queue.pollAsync();

        // Delivering a raw null would register a hand-off without an item and
        // the waiter would receive no element although one was offered
        assertThrows(NullPointerException.class, () -> queue.offer(null),
                "a null hand-off would deliver no item to the registered waiter");
        // The future from `pollAsync` must still be pending after the rejected null, which shows
        // its waiter is still registered.
        assertFalse(future.isDone(), "a rejected offer must not hand a phantom element to the waiter");

        assertTrue(queue.offer("real"));
        // The 5-second bound on `get` makes a lost waiter fail the test instead of hanging it.
        assertEquals("real", future.get(5, TimeUnit.SECONDS),
                "the waiter must still be registered and receive the next element");
    }

    @Test
    void takerBlocksUntilElementArrives() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        AtomicReference<String> taken = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Thread taker = new Thread(() -> {
            try {
                taken.set(queue.take());
            } catch (InterruptedException e) {
                // Restores the interrupt flag that InterruptedException cleared; the finally block
                // still counts down, so the main thread is never left waiting.
                Thread.currentThread().interrupt();
            } finally {
                done.countDown();
            }
        });
        taker.start();

        // The sleep lets the taker block in `take` before the offer arrives. If the offer came
        // first, the element would be queued and `take` would still return it.
        Thread.sleep(100);
        queue.offer("late");

        assertTrue(done.await(5, TimeUnit.SECONDS), "taker must be handed the element");
        assertEquals("late", taken.get());
        taker.join(1000);
    }

    @Test
    void handoffIsFairToLongestWaitingConsumer() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        AtomicReference<String> firstIn = new AtomicReference<>();
        AtomicReference<String> secondIn = new AtomicReference<>();
        CountDownLatch firstDone = new CountDownLatch(1);
        CountDownLatch secondDone = new CountDownLatch(1);

        Thread first = new Thread(() -> {
            try {
                firstIn.set(queue.poll(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                firstDone.countDown();
            }
        });
        Thread second = new Thread(() -> {
            try {
                // The second thread starts 50 ms after the first and then sleeps 200 ms, so its
                // poll begins about 250 ms after the first one.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            try {
                secondIn.set(queue.poll(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                secondDone.countDown();
            }
        });

        first.start();
        // This pause makes the first thread's poll register before the second thread is even
        // started.
        Thread.sleep(50);
        second.start();

        // Both waiters are now registered, in arrival order.
        Thread.sleep(300);

        // Both offers are made while two waiters are registered, so each should be a hand-off.
        // With plain queueing, LIFO order would reverse them.
        queue.offer("one");
        queue.offer("two");

        assertTrue(firstDone.await(5, TimeUnit.SECONDS), "first waiter must be served");
        assertTrue(secondDone.await(5, TimeUnit.SECONDS), "second waiter must be served");

        // `assertSame` compares identity. The literal "one" is interned, so the object handed
        // through the queue is the same one written here.
        assertSame("one", firstIn.get(),
                "the longest waiting consumer must receive the first element, got " + firstIn.get());
        assertSame("two", secondIn.get());
    }

    @Test
    void putAndAddAllFillAnUnboundedQueue() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        int count = 50;
        for (int i = 0; i < count; i++) {
            queue.put("e" + i);
        }
        assertEquals(count, queue.size());
        // `remainingCapacity` reports `Integer.MAX_VALUE` minus the current size, so 50 queued
        // elements give `MAX_VALUE - 50`.
        assertEquals(Integer.MAX_VALUE - count, queue.remainingCapacity());

        List<String> drained = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            drained.add(queue.take());
        }
        // The blocking consumer follows the same most-recently-used order
        assertEquals("e" + (count - 1), drained.get(0),
                "blocking take must follow the same most-recently-used order");
        assertEquals(0, queue.size());
        assertTrue(queue.isEmpty());
    }

    @Test
    void bulkCollectionOperationsAreUnsupportedByContract() {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        queue.offer("item");

        // Each bulk operation, including `clear`, `containsAll` and `drainTo`, must throw
        // UnsupportedOperationException rather than act partly.
        assertThrows(UnsupportedOperationException.class, queue::clear);
        assertThrows(UnsupportedOperationException.class, () -> queue.containsAll(Collections.singletonList("item")));
        assertThrows(UnsupportedOperationException.class, () -> queue.removeAll(Collections.emptyList()));
        assertThrows(UnsupportedOperationException.class, () -> queue.retainAll(Collections.emptyList()));
        assertThrows(UnsupportedOperationException.class, () -> queue.drainTo(new ArrayList<>()));

        // The size stays 1, showing that none of the throwing calls removed the single element
        // before failing.
        assertEquals(1, queue.size(), "the unsupported operations must not mutate the queue");
    }

    @Test
    void cancelledAsyncPollIsDeregistered() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        Future<String> future = queue.pollAsync();

        // A pending async poll can be cancelled once. The repeated cancel must report false
        // because the future is already in its cancelled state.
        assertTrue(future.cancel(true), "an async poll that has not received its element must be cancellable");
        assertFalse(future.cancel(true), "a second cancel must report nothing cancelled");
        assertTrue(future.isCancelled());
        assertTrue(future.isDone());
        assertThrows(CancellationException.class, future::get);

        // The cancelled waiter must not swallow the next element
        assertTrue(queue.offer("keep"));
        // A size of 1 shows the offer did not go to the cancelled future, so its waiter must have
        // been removed.
        assertEquals(1, queue.size(), "an element offered after the cancellation must stay in the queue");
        assertEquals("keep", queue.poll());
    }

    @Test
    void cancelAfterDeliveryReturnsFalse() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        Future<String> future = queue.pollAsync();
        assertTrue(queue.offer("handed"), "the element must be handed to the registered waiter");

        // The element was delivered before the cancellation, so the cancellation
        // must not succeed and the element must remain with the future.
        assertFalse(future.cancel(true), "a future that already received its element must not be cancellable");
        // The future reports done because it holds the element, yet not cancelled because the
        // earlier cancel was refused.
        assertFalse(future.isCancelled());
        assertTrue(future.isDone());
        assertEquals("handed", future.get(5, TimeUnit.SECONDS));
        // A size of 0 confirms the element went to the future and never entered the queue.
        assertEquals(0, queue.size());
    }

    @Test
    void getIsReleasedWithCancellationWhenCancelledWhileBlocked() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        Future<String> future = queue.pollAsync();

        AtomicReference<Throwable> error = new AtomicReference<>();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread caller = new Thread(() -> {
            // The latch only proves the thread started, so the sleep below gives it time to
            // actually block inside `get()`.
            started.countDown();
            try {
                future.get();
            } catch (Throwable t) {
                error.set(t);
            } finally {
                done.countDown();
            }
        });
        caller.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        Thread.sleep(100);

        assertTrue(future.cancel(true));

        assertTrue(done.await(5, TimeUnit.SECONDS), "cancellation must release a caller blocked in get()");
        // The blocked `get()` must end with CancellationException, not hang and not return null.
        assertTrue(error.get() instanceof CancellationException,
                "a cancelled future must fail get() with CancellationException, got " + error.get());
        caller.join(1000);
    }

    @Test
    void cancelledWaiterDoesNotStealTheHandoffFromTheNextWaiter() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        Future<String> cancelled = queue.pollAsync();
        Future<String> active = queue.pollAsync();

        // Only the first of the two registered waiters is cancelled, so the second must be next in
        // line.
        assertTrue(cancelled.cancel(true));

        assertTrue(queue.offer("next"));

        assertEquals("next", active.get(5, TimeUnit.SECONDS),
                "the element must go to the next waiter in line");
        // A size of 0 confirms the element was handed to the live waiter rather than queued past
        // the cancelled one.
        assertEquals(0, queue.size());
    }

    @Test
    void cancelOfImmediatelyCompletedAsyncPollReturnsFalse() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        queue.offer("item");

        // An element is already queued, so `pollAsync` completes at once, and its future must
        // refuse cancellation.
        Future<String> future = queue.pollAsync();
        assertFalse(future.cancel(true), "an already completed future must not be cancellable");
        assertTrue(future.isDone());
        assertFalse(future.isCancelled());
        assertEquals("item", future.get());
        // The element moved into the future, leaving the queue empty.
        assertEquals(0, queue.size());
    }

    @Test
    void cancellingTheWaitersReleasesBlockedPollersAndRefusesNewOnes() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        Future<String> pending = queue.pollAsync();

        AtomicReference<Throwable> error = new AtomicReference<>();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread caller = new Thread(() -> {
            started.countDown();
            try {
                pending.get();
            } catch (Throwable t) {
                error.set(t);
            } finally {
                done.countDown();
            }
        });
        caller.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        Thread.sleep(100);

        // `cancelWaiters` must release the blocked caller in the other thread.
        queue.cancelWaiters();

        // The blocked caller is released with a cancellation, not with a timeout
        assertTrue(done.await(5, TimeUnit.SECONDS), "cancelling the waiters must release a caller blocked in get()");
        assertTrue(error.get() instanceof CancellationException,
                "a cancelled waiter must fail get() with CancellationException, got " + error.get());
        assertTrue(pending.isCancelled());
        assertTrue(pending.isDone());
        caller.join(1000);

        // New polls fail fast while the waiters are cancelled
        Future<String> late = queue.pollAsync();
        // After `cancelWaiters`, a fresh `pollAsync` must come back already cancelled, and its
        // `get` must throw at once instead of waiting.
        assertTrue(late.isCancelled(), "a poll registered after the cancellation must be cancelled");
        assertThrows(CancellationException.class, late::get);

        // Elements stay in the queue for other polls
        assertTrue(queue.offer("keep"));
        assertEquals(1, queue.size(), "a cancelled poll must not consume an offered element");
        // The timed poll finds the queued element immediately, so it returns "keep" without
        // waiting out its 200 ms.
        assertEquals("keep", queue.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void cancellingTheWaitersLeavesADeliveredItemWithItsFuture() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        Future<String> future = queue.pollAsync();
        // The hand-off completes before `cancelWaiters`, so this future is no longer a waiter when
        // the cancellation runs.
        assertTrue(queue.offer("handed"), "the element must be handed to the registered waiter");

        queue.cancelWaiters();

        // The element was delivered before the cancellation, so the future must
        // not be cancelled and the element must stay with the future.
        assertFalse(future.isCancelled(), "a future that already received its element must not be cancelled");
        assertTrue(future.isDone());
        assertEquals("handed", future.get(5, TimeUnit.SECONDS),
                "the element belongs to the future, the cancellation must not take it back");
        // A size of 0 confirms that the cancellation did not push the element back into the queue.
        assertEquals(0, queue.size());
    }

    @Test
    void timedOutAsyncPollIsDeregistered() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        Future<String> future = queue.pollAsync();
        // A timed `get()` that expires must also deregister the waiter, which the following offer
        // and size check confirm.
        assertThrows(TimeoutException.class, () -> future.get(200, TimeUnit.MILLISECONDS));

        assertTrue(queue.offer("keep"));
        assertEquals(1, queue.size(), "an element offered after the timeout must stay in the queue");
        assertEquals("keep", queue.poll());
    }

    @Test
    void timedOutAsyncPollTerminallyFailsItsFuture() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        Future<String> future = queue.pollAsync();
        assertThrows(TimeoutException.class, () -> future.get(200, TimeUnit.MILLISECONDS));

        // The waiter left the queue, it can never receive the element
        assertTrue(queue.offer("keep"));
        assertEquals(1, queue.size(), "an element offered after the timeout must stay in the queue");
        assertEquals("keep", queue.poll());

        // An untimed get() must not block forever on the abandoned future
        AtomicReference<Throwable> error = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Thread caller = new Thread(() -> {
            try {
                future.get();
            } catch (Throwable t) {
                error.set(t);
            } finally {
                done.countDown();
            }
        });
        // A daemon thread cannot keep the JVM alive if the untimed `get()` never returns.
        caller.setDaemon(true);
        caller.start();
        assertTrue(done.await(5, TimeUnit.SECONDS), "an untimed get() after the timeout must terminate, not block forever");
        // The untimed `get()` must report the earlier timeout as an ExecutionException whose cause
        // is a TimeoutException.
        assertTrue(error.get() instanceof ExecutionException
                        && error.get().getCause() instanceof TimeoutException,
                "the untimed get() must report the earlier timeout as its cause, got " + error.get());
        caller.join(1000);

        // The future itself is terminally done, but only via the timeout
        assertTrue(future.isDone(), "a future whose waiter was abandoned can never receive an element");
        assertFalse(future.isCancelled(), "a timeout must not report a cancellation nobody asked for");

        // Once terminal, each get() fails fast instead of waiting again
        long start = System.currentTimeMillis();
        assertThrows(TimeoutException.class, () -> future.get(10, TimeUnit.SECONDS),
                "a get() after the timeout must keep reporting the timeout");
        // Any wait under 5 s passes. A fresh 10 s wait would exceed that bound, so this separates
        // failing fast from waiting again.
        assertTrue(System.currentTimeMillis() - start < 5000, "the abandoned future must fail fast instead of serving a fresh timeout");

        // A terminal failure is not a cancellation
        assertFalse(future.cancel(true), "a terminally failed future must not report a cancellation");
        assertFalse(future.isCancelled());
        assertTrue(future.isDone());
    }

    @Test
    void timedOutAsyncPollReleasesAConcurrentlyBlockedGetter() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        Future<String> future = queue.pollAsync();

        // A caller blocks untimed, then the timeout occurs from another thread
        AtomicReference<Throwable> error = new AtomicReference<>();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread blocked = new Thread(() -> {
            started.countDown();
            try {
                future.get();
            } catch (Throwable t) {
                error.set(t);
            } finally {
                done.countDown();
            }
        });
        blocked.setDaemon(true);
        blocked.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        Thread.sleep(100);

        // The timed `get()` expires on the main thread while the other thread is still blocked in
        // its untimed `get()` on the same future.
        assertThrows(TimeoutException.class, () -> future.get(200, TimeUnit.MILLISECONDS));

        // The abandonment must release the untimed get()
        assertTrue(done.await(5, TimeUnit.SECONDS), "the abandonment must release a caller blocked in get()");
        // The blocked thread must see the same terminal state as a later caller: an
        // ExecutionException caused by a TimeoutException.
        assertTrue(error.get() instanceof ExecutionException
                        && error.get().getCause() instanceof TimeoutException,
                "the blocked caller must observe the abandonment, got " + error.get());
        blocked.join(1000);
    }

    @Test
    void deliveredElementDoesNotSwallowTheInterruptOfItsWaiter() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        AtomicReference<String> received = new AtomicReference<>();
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // The flag is read in the finally block, so it is captured whether poll returned or threw.
        AtomicReference<Boolean> flagAfterPoll = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);

        Thread waiter = new Thread(() -> {
            try {
                received.set(queue.poll(30, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                thrown.set(e);
            } finally {
                flagAfterPoll.set(Thread.currentThread().isInterrupted());
                done.countDown();
            }
        });
        waiter.setDaemon(true);
        waiter.start();

        // Reads the queue's `waiters` field directly and spins until the polling thread has
        // registered, so the interrupt below hits a real waiter.
        awaitUntil(() -> queue.waiters.size() == 1, "the waiter must register on the queue");

        // Hold the queue lock so the interrupted waiter stays registered. It
        // observes the interrupt in its wait while the offer still hands the
        // element to it, so the waiter must deliver the element and leave its
        // interrupt flag set.
        queue.lock.lock();
        try {
            waiter.interrupt();
            // Spins until the waiter's interrupt flag has been cleared, the sign that its wait
            // inside poll has reacted to the interrupt.
            awaitUntil(() -> !waiter.isInterrupted(), "the waiter must observe its interrupt in the wait");
            assertTrue(queue.offer("handed"), "the element must be handed to the pinned waiter");
        } finally {
            queue.lock.unlock();
        }

        assertTrue(done.await(5, TimeUnit.SECONDS), "the waiter must finish once the lock is released");
        // The waiter must return the element normally rather than throw InterruptedException.
        assertNull(thrown.get(), "the handed element must not be reported as an interruption, got " + thrown.get());
        assertEquals("handed", received.get(), "the element committed to the waiter's latch must be delivered");
        // Only the re-set interrupt flag tells the caller that an interrupt arrived while the
        // element was being delivered.
        assertEquals(Boolean.TRUE, flagAfterPoll.get(), "delivering the element must not swallow the waiter's interrupt");
    }

    @Test
    void timedOutAsyncPollRacingAnOfferDoesNotStrandElements() throws Exception {
        FairBlockingQueue<String> queue = new FairBlockingQueue<>();
        int rounds = 200;
        AtomicInteger delivered = new AtomicInteger();
        // The offerer runs concurrently with the polling loop, so each offer may meet a registered
        // waiter or an empty waiter list.
        Thread offerer = new Thread(() -> {
            for (int j = 0; j < rounds; j++) {
                queue.offer("e" + j);
            }
        });
        offerer.setDaemon(true);
        offerer.start();
        for (int i = 0; i < rounds; i++) {
            Future<String> future = queue.pollAsync();
            try {
                // The 1 ms timeout races the offer on purpose. A poll that times
                // out releases its waiting slot and must never claim an element
                // that a later offer placed back into the queue.
                String element = future.get(1, TimeUnit.MILLISECONDS);
                assertNotNull(element, "a get() that returns must deliver the element it waited for");
                delivered.incrementAndGet();
            } catch (TimeoutException expected) {
            }
        }
        offerer.join(5000);
        assertFalse(offerer.isAlive(), "the offerer must have finished");

        // Every offered element is accounted for: handed to a waiter or queued
        assertEquals(rounds, delivered.get() + queue.size(),
                "no element may be lost between a timing out get() and a racing offer()");

        // And no timed-out waiter is left behind to swallow further elements
        queue.offer("extra");
        assertEquals(rounds - delivered.get() + 1, queue.size(),
                "a timed-out waiter must not consume a further element");
        // Drains with the non-blocking poll until it returns null, leaving the queue empty for the
        // last check.
        while (queue.poll() != null) {
            // drain
        }
        assertTrue(queue.offer("last"));
        assertEquals(1, queue.size());
        assertEquals("last", queue.poll());
    }

    /**
     * Re-checks the condition in a tight loop with no pause. `fail` throws an AssertionError,
     * which ends the loop once 5 s have passed.
     */
    private static void awaitUntil(BooleanSupplier condition, String message) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail(message);
            }
        }
    }
}
