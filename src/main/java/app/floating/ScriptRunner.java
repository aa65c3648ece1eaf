/*
 * Runs a single script source with a fixed config and publishes its progress through a state flow
 * that starts at NONE. start launches a fresh execution through the shared executor and registers
 * this runner as its listener. The success and exception callbacks then move the state from
 * RUNNING to STOPPED, but only for the most recently started execution.
 */
package app.floating;

import com.stardust.lormerex.execution.ExecutionConfig;
import com.stardust.lormerex.execution.ScriptExecution;
import com.stardust.lormerex.execution.ScriptExecutionListener;
import com.stardust.lormerex.execution.ScriptExecutionTask;
import com.stardust.lormerex.extension.RunState;
import com.stardust.lormerex.script.ScriptSource;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import executor.ScriptExecutor;

import kotlin.coroutines.CoroutineContext;

public final class ScriptRunner implements ScriptExecutionListener, CoroutineScope {
   public final ExecutionConfig config;
   public ScriptExecution currentExecution;
   public final CoroutineScope scope;
   public final ScriptSource source;
   public final MutableStateFlow<RunState> state;

   public ScriptRunner(ScriptExecutionTask task) {
      Intrinsics.checkNotNullParameter(task, "task");
      ScriptSource source = task.getSource();
      ExecutionConfig config = task.getConfig();
      Intrinsics.checkNotNullParameter(source, "source");
      Intrinsics.checkNotNullParameter(config, "config");
      this.source = source;
      this.config = config;
      // The supervisor job keeps one failing child coroutine from cancelling the scope or its
      // siblings, and the main dispatcher runs them on the main thread.
      this.scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));
      this.state = StateFlowKt.MutableStateFlow(RunState.NONE);
   }

   public final void onExecutionEnded(ScriptExecution execution) {
      int id = execution.getId();
      ScriptExecution current = this.currentExecution;
      byte matches = 0;
      // Matching by id ignores a late callback from an execution that a newer start has replaced:
      // if execution 3 ends after execution 4 has begun, the state is left alone.
      if (current != null && id == current.getId()) {
         matches = 1;
      }

      if (matches != 0) {
         MutableStateFlow<RunState> stateFlow = this.state;
         // compareAndSet only moves RUNNING; a state of NONE or STOPPED is kept as it is.
         stateFlow.compareAndSet(RunState.RUNNING, RunState.STOPPED);
      }

   }

   public CoroutineContext getCoroutineContext() {
      return this.scope.getCoroutineContext();
   }

   public final void onException(ScriptExecution execution, Throwable error) {
      Intrinsics.checkNotNullParameter(execution, "execution");
      this.onExecutionEnded(execution);
   }

   public final void onStart(ScriptExecution execution) {
      Intrinsics.checkNotNullParameter(execution, "execution");
   }

   public final void onSuccess(ScriptExecution execution, Object result) {
      Intrinsics.checkNotNullParameter(execution, "execution");
      this.onExecutionEnded(execution);
   }

   public final void start() {
      // A call while RUNNING does nothing; from NONE or STOPPED a new execution begins.
      if(this.state.getValue() != RunState.RUNNING) {
         ScriptExecution previous = this.currentExecution;
         RunState newState;
         MutableStateFlow<RunState> stateFlow;
         if(previous != null) {
            // Detaching the old execution stops its later callbacks from reaching this runner.
            previous.removeScriptExecutionListener(this);
         }

         ScriptExecutor executor = ScriptExecutor.instance;
         ScriptExecutionTask task = new ScriptExecutionTask(this.source, null, this.config);
         ScriptExecution execution = executor.execute(task);
         this.currentExecution = execution;
         // When the listener can't be added, the state goes straight to STOPPED instead of
         // RUNNING.
         if(execution.addScriptExecutionListener(this)) {
            stateFlow = this.state;
            newState = RunState.RUNNING;
         } else {
            stateFlow = this.state;
            newState = RunState.STOPPED;
         }

         stateFlow.setValue(newState);
      }
   }
}
