/*
 * A named thread that, once started, runs a script against a file through the given engine,
 * handing the listener to the engine; a ScriptException ends the thread without any further call
 * to the listener from here.
 */
package app.thread;

import b5.Script;

import c5.ResultListener;

import z4.ScriptException;

import java.io.File;

public class FileScriptThread extends Thread {
   public final ResultListener listener;
   public final ThreadedScriptEngine runner;
   public final Script script;
   public final File file;

   public FileScriptThread(ThreadedScriptEngine runner, String name, Script script, File file, ResultListener listener) {
      super(name);
      this.runner = runner;
      this.script = script;
      this.file = file;
      this.listener = listener;
   }

   public void run() {
      try {
         this.runner.executeWithFile(this.script, this.file, this.listener);
      } catch (ScriptException ignored) {
         // errors are ignored here
      }
   }
}
