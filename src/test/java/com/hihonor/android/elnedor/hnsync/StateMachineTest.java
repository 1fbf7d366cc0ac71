/*
 * Checks StateMachine dispatch with a three-state machine. A message the current state rejects
 * goes to its parent. A deferred message waits until a transition and is then replayed in the new
 * state. A move between siblings exits and enters only the children. Messages 1, 3 and 2 are sent
 * in that order; the seen list records each step, and the latch fires when busy handles 3.
 */
package com.hihonor.android.elnedor.hnsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
    /** Root with two children: idle defers 3 and goes busy on 2; busy handles 3; the root handles 1. */
    private static class Machine extends StateMachine {
        /**
         * A thread-safe list, since the test reads what the states append.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        /**
         * Released once busy handles 3, the last step of the run.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final State root = new Named("root") {
            @Override
            public boolean processMsg(Message msg) {
                seen.add("root:" + msg.what);
                // Records every message that reaches it but claims only 1; other messages end here
                // unhandled.
                return msg.what == 1;
            }
        };
        final State idle = new Named("idle") {
            @Override
            public boolean processMsg(Message msg) {
                if (msg.what == 2) {
                    // idle exits and busy enters; root stays entered, as it is the parent of both.
                    transitionTo(busy);
                    return true;
                }
                if (msg.what == 3) {
                    // idle neither records nor handles 3 here; the message is held and redelivered
                    // after the next transition.
                    deferMessage(msg);
                    return true;
                }
                return false;
            }
        };
        final State busy = new Named("busy") {
            @Override
            public boolean processMsg(Message msg) {
                if (msg.what == 3) {
                    seen.add("busy:3");
                    done.countDown();
                    return true;
                }
                return false;
            }
        };

        /**
         * All states are added and the initial state is set before start().
         */
        Machine() {
            super("test");
            addState(root);
            addStateWithParent(idle, root);
            addStateWithParent(busy, root);
            setInitialState(idle);
            start();
        }

        /**
         * Logs entry and exit so the seen list shows the order of transitions.
         */
        private class Named extends State {
            private final String name;

            Named(String name) {
                this.name = name;
            }

            @Override
            public void enter() {
                seen.add("enter " + name);
            }

            @Override
            public void exit() {
                seen.add("exit " + name);
            }
        }
    }

    @Test
    public void statesHandleMessagesParentsTakeTheRestAndDeferredOnesWaitForTheTransition() throws Exception {
        Host.system();
        Machine machine = new Machine();
        machine.sendEmptyMessage(1);
        machine.sendEmptyMessage(3);
        machine.sendEmptyMessage(2);
        // Waits up to five seconds for busy to see 3.
        assertTrue(machine.done.await(5, TimeUnit.SECONDS));
        // Trace: start enters root, then idle. Message 1 is refused by idle and handled by root.
        // Message 3 is deferred. Message 2 moves the machine to busy, exiting only idle. The
        // deferred 3 then reaches busy.
        assertEquals(Arrays.asList("enter root", "enter idle", "root:1", "exit idle", "enter busy", "busy:3"),
                machine.seen);
        assertEquals(machine.busy, machine.getCurrentState());
    }
}
