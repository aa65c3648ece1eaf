/*
 * A named thread that, once started, runs a script with its options through the given engine and
 * then reports completion to the listener.
 */
package app.thread;

import b5.ExecutionOptions;
import b5.Script;

import c5.ResultListener;

import z4.ScriptException;

public class ScriptThread extends Thread {
   public final ResultListener listener;
   public final ThreadedScriptEngine runner;
   public final Script script;
   public final ExecutionOptions options;

   public ScriptThread(ThreadedScriptEngine runner, String name, Script script, ExecutionOptions options, ResultListener listener) {
      super(name);
      this.runner = runner;
      this.script = script;
      this.options = options;
      this.listener = listener;
   }

   public void run() {
      try {
         this.runner.execute(this.script, this.options, this.listener);
         // onComplete is reached only when execute returns normally; a ScriptException skips it.
         this.listener.onComplete();
      } catch (ScriptException ignored) {
         // errors are ignored here
      }
   }
}
