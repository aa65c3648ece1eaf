package app.floating;

import com.stardust.lormerex.execution.ExecutionConfig;
import com.stardust.lormerex.execution.ScriptExecution;
import com.stardust.lormerex.execution.ScriptExecutionListener;
import com.stardust.lormerex.execution.ScriptExecutionTask;
import com.stardust.lormerex.extension.RunState;
import com.stardust.lormerex.script.ScriptSource;

import i.Intrinsics;

import n4.CoroutineScope;
import n4.a1_2;
import n4.c1_2;
import n4.f1_2;
import n4.h0_2;
import n4.r_2;
import n4.s_2;
import n4.x0_2;
import n4.z_2;

import p4.MutableStateFlow;

import r4.l_2;

import w1.ScriptExecutor;

import x3.CoroutineContext;

/**
 * Runs one script source again and again with a fixed config and publishes its run state. It
 * listens to each execution it starts so it can move from RUNNING to STOPPED.
 */
public final class ScriptRunner implements ScriptExecutionListener, CoroutineScope {
   public final ExecutionConfig config;
   public ScriptExecution currentExecution;
   public final CoroutineScope scope;
   public final ScriptSource source;
   public final MutableStateFlow<RunState> state;

   public ScriptRunner(ScriptExecutionTask task) {
      Intrinsics.f(task, "task");
      ScriptSource source = task.getSource();
      ExecutionConfig config = task.getConfig();
      Intrinsics.f(source, "source");
      Intrinsics.f(config, "config");
      this.source = source;
      this.config = config;
      s_2 job = r_2.c(null, 1);
      z_2 dispatcher = h0_2.a;
      f1_2 mainDispatcher = l_2.a.n();
      CoroutineContext context = CoroutineContext.b_2.a_2.d((c1_2) job, mainDispatcher);
      this.scope = new r4.d_2(context.get(x0_2.b) == null ? context.plus(new a1_2(null)) : context);
      this.state = new p4.e_2<>(RunState.NONE);
   }

   public final void onExecutionEnded(ScriptExecution execution) {
      int id = execution.getId();
      ScriptExecution current = this.currentExecution;
      byte matches = 0;
      // Only the current execution may change the state. An older execution that ends late is
      // ignored here.
      if (current != null && id == current.getId()) {
         matches = 1;
      }

      if (matches != 0) {
         MutableStateFlow<RunState> stateFlow = this.state;
         // The state becomes STOPPED only while it is still RUNNING, so a value set elsewhere in
         // the meantime is kept.
         stateFlow.c(RunState.RUNNING, RunState.STOPPED);
      }

   }

   public CoroutineContext getCoroutineContext() {
      return this.scope.getCoroutineContext();
   }

   /**
    * A failed run ends the same way as a successful one; the error itself is not recorded.
    */
   public final void onException(ScriptExecution execution, Throwable error) {
      Intrinsics.f(execution, "execution");
      this.onExecutionEnded(execution);
   }

   public final void onStart(ScriptExecution execution) {
      Intrinsics.f(execution, "execution");
   }

   public final void onSuccess(ScriptExecution execution, Object result) {
      Intrinsics.f(execution, "execution");
      this.onExecutionEnded(execution);
   }

   public final void start() {
      // Starting is a no-op while running, so a second tap does not launch a parallel execution.
      if(this.state.getValue() != RunState.RUNNING) {
         ScriptExecution previous = this.currentExecution;
         RunState newState;
         MutableStateFlow<RunState> stateFlow;
         if(previous != null) {
            // Detaching the previous execution keeps its callbacks away from this runner once it
            // is replaced.
            previous.removeScriptExecutionListener(this);
         }

         ScriptExecutor executor = ScriptExecutor.INSTANCE;
         ScriptExecutionTask task = new ScriptExecutionTask(this.source, null, this.config);
         ScriptExecution execution = executor.execute(task);
         this.currentExecution = execution;
         // If the listener cannot be attached, no end callback will arrive, so the state is set to
         // STOPPED at once.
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
