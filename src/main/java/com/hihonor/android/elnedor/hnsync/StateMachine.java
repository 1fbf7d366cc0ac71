/*
 * Runs a hierarchy of states: each message goes to the innermost active state and climbs to its
 * parents until one returns true. Subclasses register states with addState or addStateWithParent,
 * choose one with setInitialState, then call start, which sizes the stacks and queues a start
 * message whose handling enters the initial chain from the root down. A transitionTo requested
 * while a message is handled takes effect only after that message. States are exited up to the
 * common active ancestor, new ones are entered, and deferred messages are replayed at the front of
 * the queue. Entering the halting state quits the looper and turns the send methods into no-ops.
 */
package com.hihonor.android.elnedor.hnsync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.elnedor.utils.ElneDorLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Hierarchical state machine driven by a Handler on its own HandlerThread. enter, exit and
 * processMessage all run on that thread. Register the states and the initial state, then call
 * start.
 */
public class StateMachine {
    /**
     * Null if no looper was obtained and again after destroy; most public methods return early on
     * null.
     */
    private SmHandler handler;
    private HandlerThread thread;

    private static class SmHandler extends Handler {
        /**
         * Tags internal messages: what -2 with this object starts the machine, and what -1 with it
         * halts it.
         */
        private static final Object quitSentinel = new Object();
    
        private HaltingState haltingState = new HaltingState();
    
        private StateMachine stateMachine;
    
        private HashMap<State, StateInfo> stateInfoMap = new HashMap<>();
    
        /**
         * Pending target set by transitionTo and consumed by performTransitions after the current
         * message; only the last request counts.
         */
        private State destState;
    
        private State initialState;
    
        /**
         * Copies kept by deferMessage until the next transition replays them.
         */
        private ArrayList<Message> deferredMessages = new ArrayList<>();
    
        /**
         * Number of entries filled in tempStack by the last build.
         */
        private int stateDepth;
    
        /**
         * Index of the innermost active state in stateStack, or -1 when the stack is empty.
         */
        private int stackTop = -1;
    
        private boolean destroyed = false;
    
        private boolean started;
    
        private Message currentMessage;
    
        private DefaultState defaultState = new DefaultState();
    
        /**
         * Active chain, with the root at index 0 and the current state at stackTop.
         */
        private StateInfo[] stateStack;
    
        /**
         * Chain to be entered, filled from the destination upward, so it runs in reverse order to
         * stateStack.
         */
        private StateInfo[] tempStack;
    
        private static class StateInfo {
            State state;
    
            StateInfo parent;
    
            boolean active;
    
            @Override
            public String toString() {
                return "state=" + this.state.getName() + ",isActive=" + this.active + ",parent=" + ((this.parent == null) ? "null" : this.parent.state.getName());
            }
    
            private StateInfo() {}
        }
    
        /**
         * An unknown parent is first added as a root. Re-adding a known state rewires its parent,
         * logging if the parent differs, and clears active, so registration must be finished
         * before start.
         */
        private StateInfo addState(State state, State parent) {
            StateInfo parentStateInfo = null;
            if (parent != null) {
                parentStateInfo = this.stateInfoMap.get(parent);
                if (parentStateInfo == null) {
                    parentStateInfo = addState(parent, null);
                }
            }
            StateInfo stateInfo = this.stateInfoMap.get(state);
            if (stateInfo == null) {
                stateInfo = new StateInfo();
                this.stateInfoMap.put(state, stateInfo);
            }
            if (stateInfo.parent != null && stateInfo.parent != parentStateInfo)
                ElneDorLog.logInfo("StateMachine", "state already added"); 
            stateInfo.state = state;
            stateInfo.parent = parentStateInfo;
            stateInfo.active = false;
            return stateInfo;
        }
    
        /**
         * Quits the looper and cuts the StateMachine's link to this handler, so the public send
         * methods become no-ops; destroyed makes handleMessage ignore any message still delivered.
         */
        private void destroy() {
            if (this.stateMachine.thread != null) {
                getLooper().quit();
                this.stateMachine.thread = null;
            } 
            this.stateMachine.handler = null;
            this.stateMachine = null;
            this.currentMessage = null;
            this.stateStack = null;
            this.tempStack = null;
            this.stateInfoMap.clear();
            this.initialState = null;
            this.destState = null;
            this.deferredMessages.clear();
            this.destroyed = true;
        }
    
        /**
         * Both arrays are sized to the longest parent chain. Example: C under B under A gives 3.
         * States added after this call are not counted, so start must follow all addState and
         * setInitialState calls. Enter methods run when the front-queued start message is handled.
         */
        private void initialize() {
            int maxDepth = 0;
            for (Iterator<StateInfo> it = this.stateInfoMap.values().iterator(); it.hasNext(); ) {
                int depth = 0;
                for (StateInfo si = it.next(); si != null; depth++)
                    si = si.parent; 
                if (maxDepth < depth)
                    maxDepth = depth; 
            } 
            this.stateStack = new StateInfo[maxDepth];
            this.tempStack = new StateInfo[maxDepth];
            setupInitialStateStack();
            sendMessageAtFrontOfQueue(obtainMessage(-2, quitSentinel));
        }
    
        /**
         * The copy is needed because the Looper recycles the original after dispatch. Deferred
         * messages come back only on the next transition.
         */
        private void deferMessage(Message msg) {
            Message newMsg = obtainMessage();
            newMsg.copyFrom(msg);
            this.deferredMessages.add(newMsg);
        }
    
        /**
         * Reads stackTop, so after start but before the start message is handled it already
         * returns the initial state.
         */
        private final SyncListener getCurrentState() {
            return this.stackTop >= 0 ? this.stateStack[this.stackTop].state : null;
        }
    
        private void invokeEnterMethods(int stateStackEnteringIndex) {
            for (int i = stateStackEnteringIndex; i <= this.stackTop; i++) {
                StateInfo stateInfo = this.stateStack[i];
                if (stateInfo != null) {
                    State state = stateInfo.state;
                    if (state != null) {
                        state.enter();
                        stateInfo.active = true;
                    } 
                } 
            } 
        }
    
        /**
         * Pops and exits states innermost first until commonStateInfo is on top; with a null
         * common state every active state exits.
         */
        private void invokeExitMethods(StateInfo commonStateInfo) {
            while (this.stackTop >= 0 && this.stackTop < this.stateStack.length && this.stateStack[this.stackTop] != commonStateInfo) {
                State curState = this.stateStack[this.stackTop].state;
                curState.exit();
                this.stateStack[this.stackTop].active = false;
                this.stackTop--;
            } 
        }
    
        private boolean isQuitMessage(Message msg) {
            return (msg.what == -1 && msg.obj == quitSentinel);
        }
    
        /**
         * Walking backward and sending each message to the front keeps the original order ahead of
         * everything already queued. Example: deferred [m1, m2] sends m2 to the front, then m1 in
         * front of it.
         */
        private void sendDeferredMessages() {
            for (int i = this.deferredMessages.size() - 1; i >= 0; i--) {
                Message curMsg = this.deferredMessages.get(i);
                sendMessageAtFrontOfQueue(curMsg);
            } 
            this.deferredMessages.clear();
        }
    
        /**
         * Example: with A active at index 0 and tempStack holding C then B, stateDepth 2 places B
         * at index 1 and C at index 2, sets stackTop to 2 and returns 1, so B is entered before C.
         */
        private int moveTempStackToStack() {
            int startingIndex = this.stackTop + 1;
            int i = this.stateDepth - 1;
            int j = startingIndex;
            while (i >= 0 && j < this.stateStack.length && i < this.tempStack.length) {
                this.stateStack[j] = this.tempStack[i];
                j++;
                i--;
            } 
            this.stackTop = j - 1;
            return startingIndex;
        }
    
        private void performTransitions() {
            State destState = this.destState;
            if (destState != null) {
                while (true) {
                    StateInfo commonStateInfo = buildTempStack(destState);
                    invokeExitMethods(commonStateInfo);
                    int stateStackEnteringIndex = moveTempStackToStack();
                    invokeEnterMethods(stateStackEnteringIndex);
                    sendDeferredMessages();
                    // an entered state may have requested another transition
                    if (destState == this.destState)
                        break;
                    destState = this.destState;
                }
                this.destState = null;
            } 
            // The halting state is entered like any other state before the machine is destroyed.
            if (destState != null && destState == this.haltingState)
                destroy(); 
        }
    
        private void processMessage(Message msg) {
            int i = this.stackTop;
            StateInfo curStateInfo = null;
            if (i >= 0 && i < this.stateStack.length)
                curStateInfo = this.stateStack[i]; 
            // The quit message bypasses the states entirely.
            if (isQuitMessage(msg)) {
                transitionTo(this.haltingState);
                return;
            } 
            // offer the message to the current state, then to its ancestors until one handles it
            while (curStateInfo != null) {
                State state = curStateInfo.state;
                if (state == null || state.processMessage(msg))
                    return; 
                curStateInfo = curStateInfo.parent;
            } 
        }
    
        private void setInitialState(State initialState) {
            this.initialState = initialState;
        }
    
        /**
         * Places the initial chain on the empty stack without entering it. An unset or
         * unregistered initial state leaves the stack empty, so nothing is entered and messages
         * reach no state.
         */
        private void setupInitialStateStack() {
            StateInfo curStateInfo = this.stateInfoMap.get(this.initialState);
            int i = 0;
            while (curStateInfo != null) {
                if (i < this.tempStack.length)
                    this.tempStack[i] = curStateInfo;
                curStateInfo = curStateInfo.parent;
                i++;
            } 
            this.stateDepth = i;
            this.stackTop = -1;
            moveTempStackToStack();
        }
    
        /**
         * Collects destState and its inactive ancestors, and returns the first active ancestor, or
         * null, as the point to exit back to. destState must be registered, or the loop
         * dereferences null. Example: moving to the current state stops at its parent, so that
         * state exits and enters again.
         */
        private StateInfo buildTempStack(State destState) {
            this.stateDepth = 0;
            StateInfo curStateInfo = this.stateInfoMap.get(destState);
            do {
                this.tempStack[this.stateDepth++] = curStateInfo;
                curStateInfo = curStateInfo.parent;
            } while (curStateInfo != null && !curStateInfo.active);
            return curStateInfo;
        }
    
        private void transitionTo(SyncListener destState) {
            // Only State instances are accepted; any other SyncListener is ignored without notice.
            if (destState instanceof State)
                this.destState = (State)destState; 
        }
    
        @Override
        public final void handleMessage(Message msg) {
            if (this.destroyed)
                return; 
            if (msg == null)
                return; 
            this.currentMessage = msg;
            if (this.started) {
                processMessage(msg);
            } else if (msg.what == -2 && msg.obj == quitSentinel) {
                this.started = true;
                invokeEnterMethods(0);
            } else {
                // Messages handled before the start message are logged and dropped.
                ElneDorLog.logError("StateMachine", "handleMessage: The start method not called, received msg: " + msg);
            } 
            // Skipped once destroy has cleared the back-reference.
            if (this.stateMachine != null)
                performTransitions(); 
        }
    
        /**
         * DefaultState, which accepts every message, and HaltingState, which accepts none, are
         * registered as roots, so each counts in the depth that initialize computes.
         */
        private SmHandler(Looper looper, StateMachine sm) {
            super(looper);
            this.stateMachine = sm;
            addState(this.defaultState, null);
            addState(this.haltingState, null);
        }
    
        private static class DefaultState extends State {
            @Override
            public boolean processMessage(Message msg) {
                return true;
            }
        }
    
        private static class HaltingState extends State {
            @Override
            public boolean processMessage(Message msg) {
                return false;
            }
        }
    }

    protected StateMachine(String name) {
        name = (name == null) ? getClass().getName() : name;
        this.thread = new HandlerThread(name);
        this.thread.start();
        // HandlerThread.getLooper waits until the thread's looper is ready and returns null only
        // if the thread is not alive.
        Looper looper = this.thread.getLooper();
        if (looper != null)
            createHandler(looper); 
    }

    private void createHandler(Looper looper) {
        this.handler = new SmHandler(looper, this);
    }

    protected final void addState(State state) {
        this.handler.addState(state, null);
    }

    protected final void addStateWithParent(State state, State parent) {
        this.handler.addState(state, parent);
    }

    protected final void deferMessage(Message msg) {
        this.handler.deferMessage(msg);
    }

    public final SyncListener getCurrentState() {
        if (this.handler == null)
            return null; 
        return this.handler.getCurrentState();
    }

    protected final boolean hasMessages(int what) {
        if (this.handler == null)
            return false; 
        return this.handler.hasMessages(what);
    }

    /**
     * The handler is set as the message's target, so sendToTarget delivers the message to this
     * machine.
     */
    public final Message obtainMessage(int what) {
        return Message.obtain(this.handler, what);
    }

    public final Message obtainMessageWithArg(int what, int arg) {
        // The int travels boxed in obj rather than in arg1, so states must read it from msg.obj.
        return Message.obtain(this.handler, what, Integer.valueOf(arg));
    }

    protected final void removeMessages(int what) {
        if (this.handler == null)
            return; 
        this.handler.removeMessages(what);
    }

    public final void sendEmptyMessage(int what) {
        if (this.handler == null)
            return; 
        Message msg = obtainMessage(what);
        this.handler.sendMessage(msg);
    }

    public void sendMessageWithArg(int what, int arg) {
        if (this.handler == null)
            return; 
        Message msg = obtainMessageWithArg(what, arg);
        this.handler.sendMessage(msg);
    }

    public final void sendMessage(Message msg) {
        if (this.handler == null)
            return; 
        this.handler.sendMessage(msg);
    }

    public final void sendMessageDelayed(int what, long delayMillis) {
        if (this.handler == null)
            return; 
        this.handler.sendMessageDelayed(obtainMessage(what), delayMillis);
    }

    public final void sendMessageDelayedWithMsg(Message msg, long delayMillis) {
        if (this.handler == null)
            return; 
        this.handler.sendMessageDelayed(msg, delayMillis);
    }

    protected final void setInitialState(State initialState) {
        this.handler.setInitialState(initialState);
    }

    /**
     * Does nothing without a handler; otherwise it must follow all addState and setInitialState
     * calls.
     */
    public void start() {
        if (this.handler == null)
            return; 
        this.handler.initialize();
    }

    protected final void transitionTo(SyncListener destState) {
        this.handler.transitionTo(destState);
    }
}
